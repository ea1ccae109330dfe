package com.evdazo.android.mcllauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.gui.AppDimension;
import com.evdazo.gui.MclToolBar1;
import com.evdazo.intent.Const;
import com.evdazo.remotescreen.ScreenshotUtils;

/**
 * Base of the launcher's screens: the toolbar, a title bar with the screen's title and a menu
 * button opening the launcher's other screens (pairing once the engine runs, while the device is
 * unpaired and pairing is allowed). The current screen is handed to the remote screen.
 */
public abstract class AppLauncherActivityWithMenu extends AppCompatActivity {

	private static final String PERMISSIONS_INFO = "com.evdazo.android.mcllauncher.PermissionsInfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The toolbar reads the device metrics when it is inflated.
		AppDimension.setDeviceMetrics(getResources().getDisplayMetrics());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the title and wires the menu button of the root's title bar.
	 */
	protected void setupLayout(RelativeLayout root, MclToolBar1 toolbar, TextView title, String titleText) {
		title.setText(titleText);
		View menuButton = root.findViewById(R.id.menubutton);
		// Layouts without a menu button are accepted; that screen just has no menu.
		if (menuButton != null) {
			menuButton.setOnClickListener(this::showMenu);
		}
	}

	private void showMenu(View anchor) {
		PopupMenu menu = new PopupMenu(this, anchor);
		menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.device_info);
		menu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.title_activity_permission);
		// Pairing is offered only when the cloud is enabled, the engine is initialized, pairing is
		// allowed and the device is not yet paired.
		if (CloudUtils.isCloudEnabled() && MclEngineProxy.isInitialized() && CloudUtils.isPairingEnabled() && !CloudUtils.isPaired()) {
			menu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.pairing_title);
		}
		menu.setOnMenuItemClickListener(item -> {
			// Ids 1 and 2 open their own screens. Any other id, which can only be 3 here, opens
			// pairing.
			String screen = item.getItemId() == 1 ? Const.DEVICE_INFO : item.getItemId() == 2 ? PERMISSIONS_INFO : Const.PAIRING_ACTIVITY;
			startActivity(new Intent().setComponent(new ComponentName(this, screen)));
			return true;
		});
		menu.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The remote screen captures this activity only while it is resumed; onPause clears it
		// before the superclass pauses.
		ScreenshotUtils.setActivity(this);
	}

	@Override
	protected void onPause() {
		ScreenshotUtils.setActivity(null);
		super.onPause();
	}
}
