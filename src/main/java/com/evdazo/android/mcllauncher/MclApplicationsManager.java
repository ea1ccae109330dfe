package com.evdazo.android.mcllauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.intent.Const;
import com.evdazo.listener.MclAppLifecycleListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows which MCL applications are running, from the start and terminate broadcasts that the
 * engine sends for each application, and tells its listeners about them on its own thread.
 */
public class MclApplicationsManager {

	private static MclApplicationsManager instance;

	/**
	 * Synchronized because the receiver writes on its own thread while the getters read from any
	 * thread. As a set, a repeated start for one name keeps one entry, and a single terminate
	 * removes it.
	 */
	private final Set<String> startedApps = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Copy-on-write so listeners can be added or removed while the receiver iterates a snapshot.
	 */
	private final List<MclAppLifecycleListener> listeners = new CopyOnWriteArrayList<>();

	private MclApplicationsManager(Context context) {
		// The receiver runs on this thread, so listeners are called off the main thread.
		HandlerThread thread = new HandlerThread("MclApplicationsManager");
		thread.start();
		IntentFilter filter = new IntentFilter(Const.MCLAPP_START);
		filter.addAction(Const.MCLAPP_TERMINATE);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getStringExtra(Const.MCL_APP_NAME_ATTRIBUTE);
				if (Const.MCLAPP_START.equals(intent.getAction())) {
					startedApps.add(name);
					for (MclAppLifecycleListener listener : listeners) {
						listener.onStart();
					}
				} else {
					// The filter admits only the two actions, so anything but a start is a
					// terminate.
					startedApps.remove(name);
					for (MclAppLifecycleListener listener : listeners) {
						listener.onTerminate();
					}
				}
			}
		}, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
	}

	/**
	 * Synchronized so that concurrent first calls create one instance and register one receiver.
	 */
	public static synchronized MclApplicationsManager getInstance() {
		if (instance == null) {
			instance = new MclApplicationsManager(MclAndroidApplication.getAppContext());
		}
		return instance;
	}

	public boolean isAnyAppStarted() {
		return !startedApps.isEmpty();
	}

	public boolean isAppStarted(String name) {
		return startedApps.contains(name);
	}

	public void addMclAppLifecycleListener(MclAppLifecycleListener listener) {
		listeners.add(listener);
	}

	public void removeMclAppLifecycleListener(MclAppLifecycleListener listener) {
		listeners.remove(listener);
	}
}
