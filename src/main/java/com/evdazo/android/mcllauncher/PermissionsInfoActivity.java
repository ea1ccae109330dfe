/*
 * Shows a scrolling list of the permissions that both appear in Permission.getAllPermissions and
 * are declared by this package, one inflated row each with label, description, white-tinted icon
 * and a status switch. onCreate builds the rows once and records them in permissionViewMap.
 * onResume walks that map each time the screen returns, so grants made elsewhere, such as in
 * system settings, update the switches and the background-location button. Tapping an off switch
 * asks PermissionManager for that permission, and onRequestPermissionsResult hands the system's
 * answer back to it. D-pad up and down keys scroll the list by a fifth of the screen height.
 */
package com.evdazo.android.mcllauncher;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.evdazo.android.common.util.device.permission.Permission;
import com.evdazo.android.common.util.device.permission.PermissionManager;
import com.evdazo.gui.AppDimension;
import com.evdazo.gui.MclToolBar1;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsInfoActivity extends AppLauncherActivityWithMenu
{

	/**
	 * Permission names this package declares; isRequested reads it, so it is filled before the row
	 * loop runs.
	 */
	List<String> requestedPermissionList ;
	/**
	 * One row per requested permission, filled in onCreate and refreshed in onResume; permissions
	 * not requested get no entry.
	 */
	private final Map<Permission, View> permissionViewMap = new HashMap<>();
	/**
	 * Null until the end of onCreate, which is why dispatchKeyEvent checks it before scrolling.
	 */
	private ScrollView scroll;
	private static final int MARGIN_MAIN_DIV = 8;
	/**
	 * Left and right margin, in pixels, of the divider added under each row.
	 */
	private static final int MARGIN_SUB_DIV = 15;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_info);
		RelativeLayout mainContainer = findViewById(R.id.launcherroot);
		MclToolBar1 toolBar = findViewById(R.id.toolbar);
		TextView titleTextView = findViewById(R.id.title);

		setupLayout(mainContainer, toolBar, titleTextView, getResources().getString(R.string.title_activity_permission));

		final LinearLayout mainPermissionsLayout = new LinearLayout(this);
		mainPermissionsLayout.setOrientation(LinearLayout.VERTICAL);

		// Empty default, so a failed package lookup yields no rows instead of stopping the screen.
		String[] perms = {};
		try
		{
			final PackageManager pm = getPackageManager();
			final PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			perms = pi.requestedPermissions;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// nothing to do
		}

		// Wrapped as a list so isRequested can use contains.
		requestedPermissionList = Arrays.asList(perms);

		for (final Permission p : Permission.getAllPermissions())
		{
			// A Permission can map to several manifest names; one declared name is enough to show
			// its row.
			if (isRequested(p.getPermissionUris()))
			{
				// Inflated with the parent for layout params but not attached; the row is added
				// explicitly further down.
				final View permissionView = getLayoutInflater()
						.inflate(R.layout.permission_meta_data, mainPermissionsLayout, false);
				final TextView permissionName = permissionView.findViewById(R.id.textViewPermissionName);
				permissionName.setText(p.getLabelRes(this));
				final TextView permissionDescription = permissionView.findViewById(R.id.textViewPermissionDescription);
				permissionDescription.setText(p.getDescription(this));
				final ImageView permissionIcon = permissionView.findViewById(R.id.imageViewPermissionIcon);
				permissionIcon.setImageResource(p.getIconRes(this));
				permissionIcon.setColorFilter(Color.WHITE);

				// Kept so onResume can set the switch and button state on every return to the
				// screen.
				permissionViewMap.put(p, permissionView);
				boolean isLocationHasPermission = (ActivityCompat.checkSelfPermission(
						this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean isCoarseLocationPermission = (ActivityCompat.checkSelfPermission(
						this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED);
				boolean isLocationHasBackgroundPermission = (ActivityCompat.checkSelfPermission(
						this,  Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);

				// From Android 10 (above API 28), the GPS row offers a background-location request
				// when fine or coarse location is granted but background location is not; onResume
				// repeats this test and also hides the button otherwise.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ! isLocationHasBackgroundPermission &&
						Permission.GPS.equals(p) && (isLocationHasPermission || isCoarseLocationPermission)){
					final Button goToSettingsButton = permissionView.findViewById(R.id.buttonGoToSettings);
					goToSettingsButton.setVisibility(View.VISIBLE);
					goToSettingsButton.setOnClickListener(goToSettingsView -> {
						// The answer arrives in onRequestPermissionsResult and goes on to
						// PermissionManager.
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1221);
					});
				}

				mainPermissionsLayout.addView(permissionView);

				// Divider of height 1 converted by AppDimension, with 15 px side margins and 1 px
				// above and below.
				mainPermissionsLayout.addView(
						getDivider(1, Color.WHITE, MARGIN_SUB_DIV, 1, MARGIN_SUB_DIV,
								1));
			}
		}
		scroll = new ScrollView(this);
		scroll.addView(mainPermissionsLayout);
		// Full width, wrapping its height, placed under the title bar.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.titleBar);

		mainContainer.addView(scroll, params);
	}

	/**
	 * True when any of the given names is declared, for example {"A","B"} with only "B" declared;
	 * a null or empty array counts as not requested.
	 */
	private boolean isRequested(final String[] permissionUris)
	{
		if (permissionUris == null || permissionUris.length == 0) return false;

		for (final String permUri : permissionUris)
			if (requestedPermissionList.contains(permUri)) return true;

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		for (final Map.Entry<Permission, View> e : permissionViewMap.entrySet())
		{
			final Permission p = e.getKey();
			final View view = e.getValue();
			final Switch permissionSwitch = view.findViewById(R.id.switchPermissionStatus);
			final boolean isPermissionGranted = p.isGranted(this);
			// Listener removed first so that the programmatic setChecked below does not fire a
			// permission request.
			permissionSwitch.setOnCheckedChangeListener(null);
			permissionSwitch.setChecked(isPermissionGranted);
			// A granted permission locks its switch on; revoking is not offered here.
			if (isPermissionGranted) permissionSwitch.setClickable(false);
			else
			{
				permissionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// The switch is pushed back off at once; this re-enters the listener with
					// isChecked false, which does nothing. Only the grant callback turns it on, so
					// a refused request leaves it off.
					buttonView.setChecked(false);
					if (isChecked)
					{
						PermissionManager.getInstance()
								.requestPermissionsAndRun(PermissionsInfoActivity.this, Collections.singleton(p), () -> {
									// On grant the switch is locked and its listener dropped
									// before checking it, so setChecked(true) does not start
									// another request.
									buttonView.setClickable(false);
									buttonView.setOnCheckedChangeListener(null);
									buttonView.setChecked(true);
								});
					}
				});
			}

			final Button goToSettingsButton = view.findViewById(R.id.buttonGoToSettings);
			// Rechecked on every resume because location grants can change while the screen is
			// away.
			if(Permission.GPS.equals(p)){
				boolean isLocationHasBackgroundPermission = (ActivityCompat.checkSelfPermission(
						this,  Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean isLocationHasPermission = (ActivityCompat.checkSelfPermission(
						this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean isCoarseLocationPermission = (ActivityCompat.checkSelfPermission(
						this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ! isLocationHasBackgroundPermission &&
						(isLocationHasPermission || isCoarseLocationPermission)){
					goToSettingsButton.setVisibility(View.VISIBLE);
					goToSettingsButton.setOnClickListener(goToSettingsView -> {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1221);
					});
				} else {
					goToSettingsButton.setVisibility(View.GONE);
				}
			} else {
				goToSettingsButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Closes the screen the same way as the back key.
	 */
	public void backButtonPressed(final View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Ends the activity directly rather than running the default back handling.
		finish();
	}

	/**
	 * Height goes through AppDimension.DEFAULT.getPixelSize, while the margins are used as raw
	 * pixels.
	 */
	private View getDivider(final int height, final int color, final int leftMargin, final int topMargin,
			final int rightMargin, final int bottomMargin)
	{
		final ImageView divider = new ImageView(this);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				AppDimension.DEFAULT.getPixelSize(height));

		params2.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

		divider.setLayoutParams(params2);
		divider.setBackgroundColor(color);
		return divider;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		// Only vertical D-pad keys are taken, and only once the scroll view exists; others go to
		// the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
				&& scroll != null)
		{
			final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int screenHeight = metrics.heightPixels;
			// A fifth of the display height per press, for example 1920 px gives 384 px.
			final int movement = screenHeight / 5;

			final int step = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -movement : movement;

			// The key's release is consumed too, without scrolling again.
			if (event.getAction() == KeyEvent.ACTION_DOWN) scroll.smoothScrollBy(0, step);
			return true;
		}
		else return super.dispatchKeyEvent(event);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Every result is passed on, including the one from the background-location button.
		PermissionManager.getInstance().onRequestPermissionResults(requestCode, permissions, grantResults);
	}
}
