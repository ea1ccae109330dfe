package com.evdazo.android.mcllauncher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.ApplicationInfoFactory;
import com.evdazo.android.common.util.ExternalApplicationInfo;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.common.util.WebApplicationInfo;
import com.evdazo.android.common.util.device.permission.PermissionManager;
import com.evdazo.android.mcllauncher.databinding.AppllistItemBinding;
import com.evdazo.android.mcllauncher.databinding.LauncherBinding;
import com.evdazo.android.mcllauncher.pairing.LoaderIniWatcher;
import com.evdazo.android.mcllauncher.observer.ConfigFileObserver;
import com.evdazo.android.mcllauncher.observer.MclInstallDirObserver;
import com.evdazo.intent.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher home: the grid of the installed MCL applications, a tap starts one. It starts the
 * background engine.
 */
public class DesktopActivity extends AppLauncherActivityWithMenu {

	/**
	 * Set in onCreate. onDestroy clears it only while it still points at this activity, so a newer
	 * instance is not wiped.
	 */
	public static DesktopActivity INSTANCE;

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			populateListModel();
		}
	};

	private LauncherBinding binding;
	private ArrayAdapter<IApplicationInfo> adapter;
	MclInstallDirObserver installDirObserver;
	private ConfigFileObserver configFileObserver;

	/**
	 * The grid of application tiles.
	 */
	public static class CustomGridView extends GridView {
		public CustomGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		binding = LauncherBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setupLayout(binding.launcherroot, binding.toolbar, binding.title, getString(R.string.launcher_title));

		final int iconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
		adapter = new ArrayAdapter<IApplicationInfo>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled tile's view rather than inflating a new one.
				AppllistItemBinding item = convertView == null
						? AppllistItemBinding.inflate(getLayoutInflater(), parent, false)
						: AppllistItemBinding.bind(convertView);
				IApplicationInfo app = getItem(position);
				item.appName.setText(app.getName());
				// Icons are asked for at app_icon_size, converted to pixels.
				item.appIcon.setImageBitmap(app.getIcon(iconSize));
				return item.getRoot();
			}
		};
		binding.gridview.setAdapter(adapter);
		binding.gridview.setOnItemClickListener((parent, view, position, id) -> startApplication(adapter.getItem(position)));
		// The grid is filled once here. After that, the refresh broadcast refills it.
		populateListModel();

		MclApplicationsManager.getInstance();
		installDirObserver = new MclInstallDirObserver(FileUtils.getMCLInstallDirectory());
		installDirObserver.setContext(this);
		installDirObserver.startWatching();
		configFileObserver = new ConfigFileObserver(this);
		configFileObserver.start();

		// an install (SXA) or a configuration file changed the applications
		registerReceiver(refreshReceiver, new IntentFilter("APPDESKTOP_NEED_REFRESH"), RECEIVER_EXPORTED);

		// A foreground start: the service must call startForeground shortly after starting, or the
		// system stops it.
		startForegroundService(new Intent(this, BackgroundEngineService.class));
		new LoaderIniWatcher(this).start();
	}

	/**
	 * Fills the grid with the applications installed in the apps directory, by folder name.
	 */
	public void populateListModel() {
		final List<IApplicationInfo> apps = new ArrayList<>();
		// listFiles returns null when the directory is missing or unreadable, and the grid then
		// empties.
		File[] dirs = FileUtils.getMclAppsDirectory().listFiles(File::isDirectory);
		if (dirs != null) {
			// Sorted so the tiles follow the folder names.
			Arrays.sort(dirs);
			for (File dir : dirs) {
				// Folders the factory returns null for get no tile.
				IApplicationInfo app = ApplicationInfoFactory.build(dir);
				if (app != null) {
					apps.add(app);
				}
			}
		}
		// The folders are read on the calling thread, and the adapter is only changed on the UI
		// thread.
		runOnUiThread(() -> {
			adapter.clear();
			adapter.addAll(apps);
		});
	}

	/**
	 * Starts the tapped application: an MCL application in the engine's runtime activity, an
	 * external application by its package, a web application on its Url.
	 */
	private void startApplication(IApplicationInfo app) {
		Intent intent;
		if (app instanceof ExternalApplicationInfo) {
			intent = getPackageManager().getLaunchIntentForPackage(((ExternalApplicationInfo) app).getPackageName());
		} else if (app instanceof WebApplicationInfo) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((WebApplicationInfo) app).getUrl()));
		} else {
			intent = new Intent().setClassName(Const.getEnginePackageName(), Const.JDM_MAINACTIVITY_CLASSNAME)
					.putExtra(Const.MCL_APP_NAME_ATTRIBUTE, app.getName());
		}
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launchable activity.
		if (intent == null) {
			Log.e("MclDroidJava", "Application '" + app.getName() + "' is not installed");
			return;
		}
		AbstractAppManager.getManager().onBeforeStartExternalApp(intent, this);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("MclDroidJava", "No activity for " + intent, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AbstractAppManager.getManager().onDesktopResume(this);
		// the permissions that the parameters ask for, once the engine has read them
		if (MclEngineProxy.GetParameterService() != null) {
			PermissionManager.getInstance().requestRequiredPermissions(this);
		}
		// Resumes the watcher that onPause paused.
		configFileObserver.wakeUp();
	}

	@Override
	protected void onPause() {
		// Paused while the desktop is hidden, and woken up again in onResume.
		configFileObserver.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistered here to match the registration in onCreate.
		unregisterReceiver(refreshReceiver);
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		super.onDestroy();
	}
}
