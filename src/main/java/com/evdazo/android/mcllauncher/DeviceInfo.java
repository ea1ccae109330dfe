/*
 * Builds a read-only, scrolling report of device identity, network state, account or license,
 * software versions, addons and warnings. onCreate fills one vertical LinearLayout in a fixed
 * order, using getHeader, getLabel, getValue and getDivider for every row. It wraps that layout in
 * a ScrollView placed below the title bar and stores it in the scroll field, which
 * dispatchKeyEvent then uses for D-pad scrolling. isAtLeast compares dotted version strings for
 * the companion-app flavor check.
 */
package com.evdazo.android.mcllauncher;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.commons.addon.util.AddonPackage;
import com.evdazo.gui.AppDimension;
import com.evdazo.gui.FontLibrary;
import com.evdazo.gui.MclToolBar1;
import com.evdazo.intent.Const;
import com.evdazo.util.Connectivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceInfo extends AppLauncherActivityWithMenu {

	/**
	 * Left and right margin of the thick section dividers, passed as raw pixels because getDivider
	 * converts only the height.
	 */
	private static final int MARGIN_MAIN_DIV    = 8;
	/**
	 * Left and right margin of the thin row dividers, also in raw pixels.
	 */
	private static final int MARGIN_SUB_DIV     = 15;

	/**
	 * Set only at the end of onCreate, so it is null before then, and dispatchKeyEvent checks for
	 * that.
	 */
	private ScrollView scroll;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);

		RelativeLayout top = (RelativeLayout) findViewById(R.id.launcherroot);
		MclToolBar1 toolBar = (MclToolBar1) findViewById(R.id.toolbar);
		TextView title = (TextView) findViewById(R.id.title);
		setupLayout(top, toolBar, title, getResources().getString(R.string.device_info));

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);

		// device information
		l.addView(getHeader(getResources().getString(R.string.device_identity), Color.WHITE));
		l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
		// The ESN row appears only when the value is non-null and non-empty, while the later
		// identity rows are always added.
		String esn = NamedVariableProvider.buildSYS_ESN(DeviceInfo.this);
		if (esn != null && !esn.isEmpty()) {
			l.addView(getLabel(getResources().getString(R.string.device_esn), Color.WHITE));
			l.addView(getValue(esn, Color.WHITE));
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		}
		l.addView(getLabel(getResources().getString(R.string.device_usn), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.buildSYS_USN(DeviceInfo.this), Color.WHITE));
		l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		l.addView(getLabel(getResources().getString(R.string.device_name), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.getSYS_ID_NAME(), Color.WHITE));
		l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		l.addView(getLabel(getResources().getString(R.string.device_model), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.buildModel(DeviceInfo.this), Color.WHITE));
		l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		l.addView(getLabel(getResources().getString(R.string.manufacturer), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.makeSysManufacturer(DeviceInfo.this), Color.WHITE));

		l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		l.addView(getLabel(getResources().getString(R.string.os_version), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.buildSYS_OS_VER(DeviceInfo.this), Color.WHITE));
		l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		l.addView(getLabel(getResources().getString(R.string.mcl_platform), Color.WHITE));
		l.addView(getValue(NamedVariableProvider.buildMCL_PLATFORM(DeviceInfo.this), Color.WHITE));

		// network status
		l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
		l.addView(getHeader(getResources().getString(R.string.network), Color.WHITE));
		l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
		// With null network info the type shows "no connection", and the SSID and IP rows are
		// skipped.
		NetworkInfo info = Connectivity.getNetworkInfo(DeviceInfo.this);
		l.addView(getLabel(getResources().getString(R.string.connection_type), Color.WHITE));
		l.addView(getValue(info == null ? "no connection" : Connectivity.getNetworkTypeName(info.getType()), Color.WHITE));
		// Fetched whether or not there is network info, because the remote access row below
		// depends on it too.
		String ip = Connectivity.getIPAddress(true);
		if (info != null) {
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				l.addView(getLabel(getResources().getString(R.string.wifi_ssid), Color.WHITE));
				l.addView(getValue(Connectivity.getWifiSSID(), Color.WHITE));
				l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			}
			l.addView(getLabel(getResources().getString(R.string.ip), Color.WHITE));
			l.addView(getValue(ip, Color.WHITE));
		}
		if (!ip.isEmpty() && RemoteScreenControlService.isRemoteScreenLanServerRunning()) {
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			l.addView(getLabel(getResources().getString(R.string.remote_access), Color.WHITE));
			l.addView(getValue("http://" + ip + ":" + RemoteScreenControlService.getRemoteScreenPort(), Color.WHITE));
		}

		// On Agent show Cloud Account Information
		if (Const.isAgentContext()) {
			l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			l.addView(getHeader(getResources().getString(R.string.account), Color.WHITE));
			l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			l.addView(getLabel(getResources().getString(R.string.account_id), Color.WHITE));
			l.addView(getValue(CloudUtils.getCurrentAccountCode(), Color.WHITE));
		} else if (Const.isClientContext()) {
			l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			l.addView(getHeader("Activation", Color.WHITE));
			l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			// Stays "NA" if reading or parsing the license file throws, and a null or empty SLN is
			// also shown as "NA".
			String sln = "NA";
			try (InputStream is = new FileInputStream(new File(MclEngineProxyHelper.resolvePathOrAlias("<MCL>/mcl.lic")))) {
				sln = new MclProperties(is).get("LICENSE", "SLN");
			} catch (Exception e) {
				// ignore
			}
			l.addView(getLabel("License", Color.WHITE));
			l.addView(getValue((sln != null && sln.length() != 0) ? sln : "NA", Color.WHITE));
		}


		// software information
		l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
		l.addView(getHeader(getResources().getString(R.string.software), Color.WHITE));
		l.addView(getDivider(2, Color.WHITE, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
		// Agent lists two versions, adding the runtime architecture only when the engine version
		// is non-null; otherwise one client version row is shown.
		if (Const.isAgentContext()) {
			l.addView(getLabel(getResources().getString(R.string.mcl_admin_version), Color.WHITE));
			String mcl = Const.getPackageVersionName(Const.getAgentPackageName());
			String arch = Const.getArchitecture(Const.getAgentPackageName());
			if (arch != null) {
				mcl = mcl + " (" + arch + ")";
			}
			l.addView(getValue(mcl, Color.WHITE));
			String engine = Const.getPackageVersionName(Const.getEnginePackageName());
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			l.addView(getLabel(getResources().getString(R.string.mcl_runtime_version), Color.WHITE));
			if (engine != null) {
				arch = Const.getArchitecture(Const.getEnginePackageName());
				if (arch != null) {
					engine = engine + " (" + arch + ")";
				}
			}
			l.addView(getValue(engine, Color.WHITE));
		} else {
			l.addView(getLabel(getResources().getString(R.string.mcl_client_version), Color.WHITE));
			String client = Const.getPackageVersionName(Const.getClientPackageName());
			String arch = Const.getArchitecture(Const.getAgentPackageName());
			if (arch != null) {
				client = client + " (" + arch + ")";
			}
			l.addView(getValue(client, Color.WHITE));
		}

		// Maps each function to its expected package; entries are removed as installed addons
		// cover them, so what remains is listed as missing.
		Map<String, String> allAddons = AbstractAppManager.getManager().getDefaultAddons(getApplicationContext());
		List<AddonPackage> installedAddons = AbstractAppManager.getManager().getInstalledAddons(getApplicationContext());
		for (AddonPackage addon: installedAddons) {
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			StringBuilder flag = new StringBuilder();
			// Joins the functions with ", ", e.g. ["a", "b"] gives "a, b", and an empty list gives
			// "".
			for (int i = 0; i < addon.getFunctions().size(); i++) {
				flag.append(addon.getFunctions().get(i));
				if (i != addon.getFunctions().size() - 1) {
					flag.append(", ");
				}
			}
			l.addView(getLabel(String.format(Locale.US, "Addon \"%s\" (%s)", addon.getShortName(), flag), Color.WHITE));
			l.addView(getValue(addon.getVersionName(), Color.WHITE));
			for (String f: addon.getFunctions()) {
				if (allAddons.containsKey(f)) {
					// A function counts as covered only when the installed addon's package equals
					// the expected one, so an addon from another package does not clear it.
					if (addon.getPackageName().equals(allAddons.get(f))) {
						allAddons.remove(f);
					}
				}
			}
		}
		for (String f: allAddons.keySet()) {
			// The label uses the package's last dotted part, e.g. "x.y.z" gives "z"; a name made
			// only of dots splits to an empty array, which gives "Unknown".
			String[] components = allAddons.get(f).split("\\.");
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			l.addView(getLabel(String.format(Locale.US, "Missing Addon \"%s\" (%s)",
					(components.length == 0? "Unknown":components[components.length-1]), f), Color.YELLOW));
			l.addView(getValue("????", Color.YELLOW));
		}

		// constructor's software
		String sdk = AbstractAppManager.getManager().getConstructorSoftwareLabel();
		// The constructor software row is added only when a label exists.
		if (sdk != null) {
			String version = AbstractAppManager.getManager().getConstructorSoftwareVersion();
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			l.addView(getLabel(sdk, Color.WHITE));
			l.addView(getValue(version, Color.WHITE));
		}

		//Compare versions of Proglove Connect and Addon
		try {
			// Throws NameNotFoundException when the companion app is absent, which the outer catch
			// turns into no rows at all for this section.
			PackageInfo progloveConnect = getPackageManager().getPackageInfo("de.proglove.connect", 0);
			if (progloveConnect!=null) {
				l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
				l.addView(getLabel(progloveConnect.applicationInfo.loadLabel(getPackageManager()).toString(), Color.WHITE));
				l.addView(getValue(progloveConnect.versionName, Color.WHITE));
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo("com.evdazo.android.addon.proglove",0);
					// The flavor warnings depend on this: at or above 1.4.0 the addon's version
					// name must contain "pgconnect", and below that it must not.
					boolean progloveConnect140orAbove = isAtLeast(progloveConnect.versionName, "1.4.0");
					if (progloveConnect140orAbove) {
						if (!packageInfo.versionName.contains("pgconnect")){
							l.addView(getLabel("Proglove addon", Color.YELLOW));
							l.addView(getValue("requires addon flavor 'PgConnect'", Color.YELLOW));
						}
					} else {
						if (packageInfo.versionName.contains("pgconnect")){
							l.addView(getLabel("Proglove addon", Color.YELLOW));
							l.addView(getValue("requires addon flavor 'InsightMobile'", Color.YELLOW));
						}
					}
				} catch (PackageManager.NameNotFoundException nameNotFound){
					l.addView(getLabel("Proglove addon", Color.YELLOW));
					l.addView(getValue("Not installed", Color.YELLOW));
				}
			}
		} catch (PackageManager.NameNotFoundException nameNotFound) {
			// ignore
		}


		// application / device warnings
		List<Pair<String, String>> warnings = AbstractAppManager.getManager().getWarnings();
		// Each warning ends with its own yellow divider; with no warnings a single grey divider
		// closes the list instead.
		if(warnings.size() != 0) {
			l.addView(getDivider(2, Color.YELLOW, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			l.addView(getHeader(getResources().getString(R.string.warnings), Color.YELLOW));
			l.addView(getDivider(2, Color.YELLOW, MARGIN_MAIN_DIV, 2, MARGIN_MAIN_DIV, 2));
			for (Pair<String, String> w : warnings) {
				l.addView(getLabel(w.first, Color.YELLOW));
				l.addView(getValue(w.second, Color.YELLOW));
				l.addView(getDivider(1, Color.YELLOW, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
			}
		} else {
			// add divider at the end
			l.addView(getDivider(1, Color.LTGRAY, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV, 1));
		}

		scroll = new ScrollView(this);
		scroll.addView(l);
		// Full width, with the height wrapping the content, anchored below the titleBar view of
		// the inflated layout.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.BELOW, R.id.titleBar);
		top.addView(scroll,layoutParam);
	}

	/**
	 * @return true when the dotted version is the minimum or above, e.g. "1.4.1" for "1.4.0"
	 */
	private static boolean isAtLeast(String version, String minimum) {
		// A null version counts as below any minimum.
		if (version == null) {
			return false;
		}
		// The version also splits on hyphens, so "1.4.0-x" gives [1,4,0,x]. Only as many parts as
		// the minimum has are compared, and a missing or non-numeric part counts as 0. For example
		// "1.3.9" against "1.4.0" stops at 3 vs 4 and returns false, and "1.4" against "1.4.0"
		// treats the third part as 0 and returns true. The minimum must be purely numeric, because
		// its parts go straight to parseInt.
		String[] v = version.split("[.-]");
		String[] m = minimum.split("\\.");
		for (int i = 0; i < m.length; i++) {
			int part = i < v.length && v[i].matches("\\d+") ? Integer.parseInt(v[i]) : 0;
			if (part != Integer.parseInt(m[i])) {
				return part > Integer.parseInt(m[i]);
			}
		}
		return true;
	}

	/**
	 * Takes a View so it can serve as a click handler, and it routes to onBackPressed.
	 */
	public void backButtonPressed(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Finishes directly without calling super.
		finish();
	}

	/**
	 * Section title: uppercased with Locale.US so the result does not depend on the device locale,
	 * left-aligned, 8 px left margin, text size from an integer resource applied through
	 * AppDimension.
	 */
	private View getHeader(String text, int color) {
		TextView tv = new TextView(this);
		int textSize = getResources().getInteger(R.integer.device_info_text_size_header);
		AppDimension.DEFAULT.applyMclTextSize(textSize, tv);
		tv.setText(text.toUpperCase(Locale.US));
		tv.setGravity(Gravity.LEFT);
		tv.setTypeface (FontLibrary.getTypeface(FontLibrary.TAHOMA));
		tv.setTextColor(color);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(8,2,0,2);
		tv.setLayoutParams(params);
		return tv;
	}

	/**
	 * Row label: left-aligned with a 15 px left margin, indented deeper than headers.
	 */
	private View getLabel(String text, int color) {
		TextView tv = new TextView(this);
		int textSize = getResources().getInteger(R.integer.device_info_text_size_label);
		AppDimension.DEFAULT.applyMclTextSize(textSize, tv);
		tv.setText(text);
		tv.setGravity(Gravity.LEFT);
		tv.setTypeface (FontLibrary.getTypeface(FontLibrary.TAHOMA));
		tv.setTextColor(color);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(15,2,0,2);
		tv.setLayoutParams(params);
		return tv;
	}

	/**
	 * Row value: right-aligned with a 15 px right margin, so it sits opposite its label.
	 */
	private View getValue(String text, int color) {
		TextView tv = new TextView(this);
		int textSize = getResources().getInteger(R.integer.device_info_text_size_value);
		AppDimension.DEFAULT.applyMclTextSize(textSize, tv);
		tv.setText(text);
		tv.setGravity(Gravity.RIGHT);
		tv.setTypeface (FontLibrary.getTypeface(FontLibrary.TAHOMA));
		tv.setTextColor(color);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,2,15,2);
		tv.setLayoutParams(params);
		return tv;
	}

	/**
	 * Only the height is converted through getPixelSize, while the margins are applied as given.
	 */
	private View getDivider(int height, int color,int left, int top, int right, int bottom) {
		ImageView div = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AppDimension.DEFAULT.getPixelSize(height));
		params.setMargins(left, top, right, bottom);
		div.setLayoutParams(params);
		div.setBackgroundColor(color);
		return div;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Both press and release of D-pad up or down are consumed, but only ACTION_DOWN scrolls,
		// by a fifth of the screen height, e.g. 384 px on a 1920 px display. Before scroll exists,
		// the keys go to super.
		if((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) && scroll != null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenHeight = dm.heightPixels;
			int scrollAmount = screenHeight / 5;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				scroll.smoothScrollBy(0,
						event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -scrollAmount : scrollAmount);
			}
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
}
