package com.evdazo.android.rpc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps one binding to a service of another MCL package and hands out its binder once connected.
 */
class ServiceConnector implements ServiceConnection {

	private static final long CONNECT_WAIT_MS = 3000;

	private final String action;
	private final String className;
	private IBinder binder;
	/**
	 * Stays true after a disconnect, as the system reconnects an existing binding without a new
	 * bind.
	 */
	private boolean binding;

	ServiceConnector(String action, String className) {
		this.action = action;
		this.className = className;
	}

	/**
	 * Binds on the first call; off the main thread it waits a little for the connection.
	 *
	 * @return the service's binder, or null while it is not connected.
	 */
	synchronized IBinder getBinder(Context context, String packageName) {
		// A new bind is tried only after a refused bind or after onBindingDied cleared binding.
		if (binder == null && !binding) {
			final Intent intent = new Intent(action).setClassName(packageName, className);
			try {
				// The application context keeps the binding beyond the caller's lifetime.
				binding = context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.e("MclDroidJava", "Cannot bind " + className, e);
			}
		}
		// The main thread never waits: onServiceConnected is delivered on it, so waiting there
		// could only time out.
		if (binder == null && binding && Looper.myLooper() != Looper.getMainLooper()) {
			try {
				// wait releases the lock so onServiceConnected can set the binder; after 3 s the
				// binder, possibly still null, is returned.
				wait(CONNECT_WAIT_MS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and the current binder, possibly
				// null, is returned.
				Thread.currentThread().interrupt();
			}
		}
		return binder;
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		binder = service;
		notifyAll();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		binder = null;
	}

	@Override
	public synchronized void onBindingDied(ComponentName name) {
		binder = null;
		binding = false;
	}
}
