package com.evdazo.android.mcllauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.ApplicationInfoFactory;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.common.util.device.permission.PermissionManager;
import com.evdazo.android.mcllauncher.databinding.AppllistItemBinding;
import com.evdazo.android.mcllauncher.databinding.LauncherBinding;
import com.evdazo.android.mcllauncher.pairing.LoaderIniWatcher;
import com.evdazo.android.mcllauncher.observer.ConfigFileObserver;
import com.evdazo.android.mcllauncher.observer.MclInstallDirObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher home: the grid of the installed MCL applications. It starts the background engine.
 */
public class DesktopActivity extends AppLauncherActivityWithMenu {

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
				AppllistItemBinding item = convertView == null
						? AppllistItemBinding.inflate(getLayoutInflater(), parent, false)
						: AppllistItemBinding.bind(convertView);
				IApplicationInfo app = getItem(position);
				item.appName.setText(app.getName());
				item.appIcon.setImageBitmap(app.getIcon(iconSize));
				return item.getRoot();
			}
		};
		binding.gridview.setAdapter(adapter);
		populateListModel();

		MclApplicationsManager.getInstance();
		installDirObserver = new MclInstallDirObserver(FileUtils.getMCLInstallDirectory());
		installDirObserver.setContext(this);
		installDirObserver.startWatching();
		configFileObserver = new ConfigFileObserver(this);
		configFileObserver.start();

		// an install (SXA) or a configuration file changed the applications
		registerReceiver(refreshReceiver, new IntentFilter("APPDESKTOP_NEED_REFRESH"), RECEIVER_EXPORTED);

		startForegroundService(new Intent(this, BackgroundEngineService.class));
		PermissionManager.getInstance().requestRequiredPermissions(this);
		new LoaderIniWatcher(this).start();
	}

	/**
	 * Fills the grid with the applications installed in the apps directory, by folder name.
	 */
	public void populateListModel() {
		final List<IApplicationInfo> apps = new ArrayList<>();
		File[] dirs = FileUtils.getMclAppsDirectory().listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				IApplicationInfo app = ApplicationInfoFactory.build(dir);
				if (app != null) {
					apps.add(app);
				}
			}
		}
		runOnUiThread(() -> {
			adapter.clear();
			adapter.addAll(apps);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		configFileObserver.wakeUp();
	}

	@Override
	protected void onPause() {
		configFileObserver.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		super.onDestroy();
	}
}
