package com.evdazo.android.mcllauncher;

import android.app.admin.DeviceAdminReceiver;

/**
 * The launcher's device administrator (AbstractScreenPinAppManager.getDeviceAdminReceiver): it
 * lets the agent lock the device, and, as device owner, pin the screen in kiosk mode.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
