/*
 * A boot-time broadcast receiver whose onReceive performs no work with the context or intent it
 * receives.
 */
package com.evdazo.android.mcllauncher.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeLockOnBoot extends BroadcastReceiver {
    public WakeLockOnBoot() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
