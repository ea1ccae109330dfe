/*
 * Foreground service that starts and stops a separate remote-screen service in one of two modes:
 * "SERVER", compared ignoring case, for the LAN server, and any other value for the broker client.
 * Each onStartCommand builds the target intent with setupRemoteScreenIntent and cancels any
 * pending timed stop for that mode. A start action then copies its extras, binds through the
 * mode's static ServiceConnection, starts the target and may schedule a stop; any other action
 * unbinds and stops it. The static connections, handlers and randomPassword are shared across the
 * process, so static methods like isServerModeRunning and getRemoteScreenPassword report the
 * current session. Bound clients call isHealthy to wait up to about two seconds for the target to
 * report running.
 */
package com.evdazo.android.mcllauncher;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.remotescreen.IRemoteScreenBrokerClientService;
import com.evdazo.android.remotescreen.IRemoteScreenLANServerService;
import com.evdazo.android.remotescreen.RemoteScreenUtils;
import com.evdazo.intent.Const;

import java.security.SecureRandom;
import java.util.List;

public class RemoteScreenControlService extends Service
{
	/**
	 * One main-looper handler per mode, so cancelling one mode's timed stop leaves the other's in
	 * place.
	 */
	private static Handler stopRemoteScreenHandlerServerMode = new Handler(Looper.getMainLooper());
	private static Handler stopRemoteScreenHandlerBrokerMode = new Handler(Looper.getMainLooper());
	/**
	 * A single connection per mode, reused for bind and unbind; its service field is non-null
	 * while connected.
	 */
	private static RemoteScreenLANServerServiceConnection remoteScreenLANServerServiceConnection =
			new RemoteScreenLANServerServiceConnection();
	private static RemoteScreenBrokerClientServiceConnection remoteScreenBrokerClientServiceConnection =
			new RemoteScreenBrokerClientServiceConnection();

	/**
	 * PIN of the current session, set in onStartCommand; null when no password was given and
	 * authentication is not required.
	 */
	private static String randomPassword = null;

	private static final int NOTIFICATION_ID = 654474;

	private final IRemoteControlService.Stub _binder = new IRemoteControlService.Stub()
	{
		@Override
		public boolean isHealthy(final Intent workIntent)
		{
			// Polls up to 100 times with 20 ms waits, about two seconds, then checks once more; an
			// interrupt is logged and still counts as one attempt.
			int i = 0;
			// Local lock that no other thread can reach, used only for a timed wait, so each wait
			// lasts its full 20 ms unless interrupted.
			final Object threadLocker = new Object[]{};
			while (i < 100 && !isRemoteScreenRunning(workIntent))
			{
				synchronized (threadLocker)
				{
					try
					{
						threadLocker.wait(20);
					}
					catch (InterruptedException e)
					{
						Log.e("MclDroidJava",
								"Interrupted while checking healthy remote screen");
					}
					i++;
				}
			}
			return isRemoteScreenRunning(workIntent);
		}
	};

	@Override
	public IBinder onBind(final Intent intent)
	{
		return _binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Start in foreground
		final Notification.Builder notifBuilder = RemoteScreenUtils.remoteScreenNotificationBuilder(
				getApplicationContext(), 0, "Server running...");
		final Notification notification;

		// From Android 10 the three-argument startForeground with the special-use service type is
		// called; earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			notification = notifBuilder.build();
			startForeground(
					RemoteScreenUtils.OBSERVED_NOTIFICATION_ID,
					notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		}
		else
		{
			notification = notifBuilder.build();
			startForeground(
					RemoteScreenUtils.OBSERVED_NOTIFICATION_ID,
					notification);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A missing or empty mode means SERVER.
		String mode = intent.getStringExtra("mode");
		if (mode == null || mode.length() == 0) mode = "SERVER";
		final String action = intent.getAction();
		Log.d("MclRemote",
				"RemoteScreenControlService receive onStartCommand : " + action + "/" + mode);

		final Intent remoteScreenIntent = setupRemoteScreenIntent("SERVER".equalsIgnoreCase(mode));
		// Cancelled before either branch, so a new start restarts the timer and a stop leaves no
		// pending stop behind.
		cancelServiceStopIntent(mode);
		if ("com.evdazo.android.ACQUISITION_START".equals(action))
		{
			// -1 marks an absent extra; populateIntentParameters leaves -1 values out of the
			// target intent.
			Integer maxDuration = intent.getIntExtra("maxduration", -1);
			Integer rate = intent.getIntExtra("rate", -1);
			// check of property has been set
			Integer remoteScreenQuality = AppLauncherConfig.getConfig().getRemoteScreenQuality();
			Integer remoteScreenRatio = AppLauncherConfig.getConfig().getRemoteScreenRatio();
			// Null config values become -1 (absent); an intent extra of the same name overrides
			// the config value.
			if (remoteScreenRatio == null) remoteScreenRatio = -1;
			Integer ratio = intent.getIntExtra("ratio", remoteScreenRatio);
			if (remoteScreenQuality == null) remoteScreenQuality = -1;
			Integer screenCaptureQuality = intent.getIntExtra("quality", remoteScreenQuality);
			String mime = intent.getStringExtra("mime");
			// A null or "Y" secure value sends the password; any other value sends secure=false
			// and no password.
			String secure = intent.getStringExtra("secure");
			String password  = intent.getStringExtra("password");
			String headers = intent.getStringExtra("headers");
			// With no password extra, a fresh random PIN is made, or null when the config does not
			// require authentication; a given password becomes the session's PIN.
			if (password == null)
			{
				setPinCodeIfRequired(null);
				password = randomPassword;
			}
			else
			{
				randomPassword = password;
			}
			String url = intent.getStringExtra("url");
			String acquisitionMode = intent.getStringExtra("acquisitionMode");
			String auth = intent.getStringExtra("auth");
			// Control is enabled only for "Y", ignoring case.
			String control = intent.getStringExtra("control");
			Integer port = intent.getIntExtra("port", -1);
			Double minFpm = intent.getDoubleExtra("minFpm", -1.0);
			Double minFps = intent.getDoubleExtra("minFps", -1.0);
			Double maxFps = intent.getDoubleExtra("maxFps", -1.0);
			Double maxFpm = intent.getDoubleExtra("maxFpm", -1.0);
			
			populateIntentParameters(remoteScreenIntent, maxDuration, rate, ratio, screenCaptureQuality, mime, password,
					port, url,
					auth, control != null && control.equalsIgnoreCase("Y"),
					(secure == null || secure.equalsIgnoreCase("Y")),
					acquisitionMode, headers, minFpm, minFps, maxFps, maxFpm);

			// The bind uses BIND_AUTO_CREATE and is undone in the stop branch with the same
			// connection object.
			MclAndroidApplication.getAppContext().bindService(remoteScreenIntent,
					"SERVER".equalsIgnoreCase(mode) ?
							remoteScreenLANServerServiceConnection :
							remoteScreenBrokerClientServiceConnection,
					Context.BIND_AUTO_CREATE);
			List<ResolveInfo> services = getPackageManager().queryIntentServices(remoteScreenIntent, 0);
			// The target is started, and its auto-stop scheduled, only when the intent resolves to
			// an installed service; otherwise only a log line is written.
			if (services.size() > 0)
			{
				MclAndroidApplication.getAppContext().startService(remoteScreenIntent);
				if (maxDuration != null && maxDuration > 0)
				{
					scheduleServiceStop(mode, maxDuration);
				}
			}
			else
			{
				Log.i("MclDroidJava", "RemoteScreen.apk not installed");
			}
		}
		else
		{
			// Any action other than ACQUISITION_START, including a null action, is handled as a
			// stop.
			try
			{
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound; that case is only logged.
				MclAndroidApplication.getAppContext().unbindService(
						"SERVER".equalsIgnoreCase(mode)
								? remoteScreenLANServerServiceConnection
								: remoteScreenBrokerClientServiceConnection);
			}
			catch (IllegalArgumentException ex)
			{
				Log.w("MclDroidJava", "Cannot stop service: it is not started (" + action + ")");
			}
			if ("SERVER".equalsIgnoreCase(mode))
			{
				// Cleared by hand because Android does not call onServiceDisconnected after
				// unbindService, so isServerModeRunning turns false at once.
				remoteScreenLANServerServiceConnection.service = null;
			}
			else
			{
				remoteScreenBrokerClientServiceConnection.service = null;
			}
			MclAndroidApplication.getAppContext().stopService(remoteScreenIntent);
		}
		// If the process is killed, Android restarts the service and redelivers the last intent.
		return START_REDELIVER_INTENT;
	}

	/**
	 * True while the LAN connection holds a binder, whether or not the server reports running;
	 * isRemoteScreenLanServerRunning asks the server itself.
	 */
	public static boolean isServerModeRunning()
	{
		return (remoteScreenLANServerServiceConnection.service != null);
	}

	public static String getRemoteScreenPort()
	{
		try
		{
			// Asks the bound LAN server for its port; a RemoteException gives "!".
			return "" + remoteScreenLANServerServiceConnection.service.getPort();
		}
		catch (RemoteException e)
		{
			return "!";
		}
	}

	/**
	 * @return the PIN a viewer of the current session must give (the desktop service checks it).
	 */
	static String getRemoteScreenPassword()
	{
		return randomPassword;
	}

	/**
	 * Builds an explicit intent to one of the two target classes in the launcher package, carrying
	 * package names, engine display options, operator and device identity.
	 */
	public static Intent setupRemoteScreenIntent(final boolean isRemoteScreenServer)
	{
		final Intent i = new Intent();

		i.putExtra("mclLauncherPackageName", Const.getLauncherPackageName());
		i.putExtra("mclEnginePackageName", Const.getEnginePackageName());
		// Autofit and MJPEG options are added only when the engine parameter service is available,
		// each defaulting to false.
		if (MclEngineProxy.GetParameterService() != null)
		{
			i.putExtra("defaultAutoFit",
					MclEngineProxy.GetParameterService().GetAsBool("remote.autofit", false));
			i.putExtra("useMjpegStream",
					MclEngineProxy.GetParameterService().GetAsBool("remote.mjpeg", false));
		}

		i.setComponent(new ComponentName(Const.getLauncherPackageName(),
				isRemoteScreenServer ?
						"com.evdazo.android.remotescreen.RemoteScreenLANServerService" :
						"com.evdazo.android.remotescreen.RemoteScreenBrokerClientService"));

		final boolean isLogged =
				NamedVariableProvider.isLogged();

		if (isLogged)
		{
			final String operatorName = NamedVariableProvider.getInstance()
					.getOperatorVariableValue("USR_NAME");
			final String operatorId = NamedVariableProvider.getInstance()
					.getOperatorVariableValue("USR_ID");

			// With both values, "op1" and "42" give "op1 (42)"; with one, that one alone; with
			// neither, "?". When no one is logged in, no operator extra is set.
			if ((operatorName == null || operatorName.length() == 0) &&
					(operatorId == null || operatorId.length() == 0))
			{
				i.putExtra("operator", "?");
			}
			else if (operatorName == null || operatorName.length() == 0)
			{
				i.putExtra("operator", operatorId);
			}
			else if (operatorId == null || operatorId.length() == 0)
			{
				i.putExtra("operator", operatorName);
			}
			else
			{
				i.putExtra("operator", operatorName + " (" + operatorId + ")");
			}
		}

		NamedVariableProvider.getInstance();
		i.putExtra("deviceName", NamedVariableProvider.getSYS_ID_NAME());
		i.putExtra("platformCode",
				NamedVariableProvider.getInstance().MCL_PLATFORM);
		return i;
	}

	/**
	 * When the config requires authentication, randomPassword becomes pinCode, or a random PIN
	 * when pinCode is null; otherwise it becomes null.
	 */
	private static void setPinCodeIfRequired(final String pinCode)
	{
		if (AppLauncherConfig.getConfig().isRemoteScreenAuthenticationRequired())
		{
			// generated random six-digit password
			int min = 100000;
			int max = 900000;

			// nextInt(900000) gives 0 to 899999; adding 100000 gives 100000 to 999999, always six
			// digits.
			int pinValue = new SecureRandom().nextInt(max) + min;

			randomPassword = "" + (pinCode == null ? pinValue : pinCode);
		}
		else
		{
			randomPassword = null;
		}
	}

	/**
	 * Posts a delayed task that sends an ACQUISITION_STOP intent with the same mode back to this
	 * service, so the stop passes through the stop branch of onStartCommand.
	 */
	private static void scheduleServiceStop(final String mode, final Integer maxDuration)
	{
		// Minutes to milliseconds, for example 5 gives 300000.
		long delayMillis = maxDuration * 60000; // one minute
		if (delayMillis == 0) return;
		final Intent stopIntent = new Intent("com.evdazo.android.ACQUISITION_STOP");
		stopIntent.setComponent(new ComponentName(
				MclAndroidApplication.applicationContext.getPackageName(),

				RemoteScreenControlService.class.getName()));
		stopIntent.putExtra("mode", mode);
		final Runnable stopServiceAction = new Runnable()
		{
			@Override
			public void run()
			{
				MclAndroidApplication.getAppContext().startService(stopIntent);
			}
		};
		if ("SERVER".equalsIgnoreCase(mode))
		{
			stopRemoteScreenHandlerServerMode.postDelayed(stopServiceAction, delayMillis);
		}
		else
		{
			stopRemoteScreenHandlerBrokerMode.postDelayed(stopServiceAction, delayMillis);
		}
	}

	/**
	 * Removes every pending task of that mode's handler, which only holds timed stops.
	 */
	private static void cancelServiceStopIntent(final String mode)
	{
		if ("SERVER".equalsIgnoreCase(mode))
		{
			stopRemoteScreenHandlerServerMode.removeCallbacksAndMessages(null);
		}
		else
		{
			stopRemoteScreenHandlerBrokerMode.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Copies only the set values: numbers equal to -1 and null strings are skipped, auth is sent
	 * as "token", password goes only when keyNeeded is true, and "secure" is always written.
	 */
	private static void populateIntentParameters(final Intent intent, final Integer maxDuration,
			final Integer rate,
			final Integer ratio, final Integer quality, final String mime, final String password,
			final Integer port,
			final String url,
			final String auth, final Boolean isControlActive, final Boolean keyNeeded,
			final String acquisitionMode, final String headers, final Double minFpm, final Double minFps,
			final Double maxFps, final Double maxFpm)
	{
		if (maxDuration != null && maxDuration != -1) intent.putExtra("maxduration", maxDuration);
		if (rate != null && rate != -1) intent.putExtra("rate", rate);
		if (ratio != null && ratio != -1) intent.putExtra("ratio", ratio);
		if (minFpm != null && minFpm != -1) intent.putExtra("minFpm", minFpm);
		if (minFps != null && minFps != -1) intent.putExtra("minFps", minFps);
		if (maxFps != null && maxFps != -1) intent.putExtra("maxFps", maxFps);
		if (maxFpm != null && maxFpm != -1) intent.putExtra("maxFpm", maxFpm);
		if (quality != null && quality != -1) intent.putExtra("quality", quality);
		if (port != null && port != -1) intent.putExtra("port", port);
		if (mime != null) intent.putExtra("mime", mime);
		if (url != null) intent.putExtra("url", url);
		if (auth != null) intent.putExtra("token", auth);
		if (headers != null) intent.putExtra("headers", headers);
		if (keyNeeded)
		{
			if (password != null) intent.putExtra("password", password);
		}
		intent.putExtra("secure", keyNeeded);
		if (acquisitionMode != null) intent.putExtra("acquisitionMode", acquisitionMode);
		if (isControlActive != null) intent.putExtra("controlEnabled", isControlActive.booleanValue());
	}

	/**
	 * Asks the bound server itself, unlike isServerModeRunning, which only checks for a binder.
	 */
	public static boolean isRemoteScreenLanServerRunning()
	{
		return remoteScreenLANServerServiceConnection.isAlive();
	}

	/**
	 * Clears, unbinds and stops the LAN server regardless of which intent started it.
	 */
	public static void stopRemoteScreenServer()
	{
		if (remoteScreenLANServerServiceConnection != null)
		{
			remoteScreenLANServerServiceConnection.service = null;
		}
		MclAndroidApplication.getAppContext().unbindService(remoteScreenLANServerServiceConnection);
		MclAndroidApplication.getAppContext().stopService(setupRemoteScreenIntent(true));
	}

	public static boolean isRemoteScreenRunning(final Intent workIntent)
	{
		// Without a mode extra, the request is treated as a LAN server check.
		String mode = workIntent.getStringExtra("mode");
		// As at start: no mode or SERVER, ignoring case, checks the LAN server; any other mode
		// checks the broker client.
		return (mode == null || mode.length() == 0 || "SERVER".equalsIgnoreCase(mode)) ?
				remoteScreenLANServerServiceConnection.isAlive() :
				remoteScreenBrokerClientServiceConnection.isAlive();
	}

	/**
	 * Holds the LAN server binder: set on connect, cleared on disconnect or by the outer class
	 * when stopping.
	 */
	private static class RemoteScreenLANServerServiceConnection implements ServiceConnection
	{
		private IRemoteScreenLANServerService service;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			this.service = IRemoteScreenLANServerService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			this.service = null;
		}

		public boolean isAlive()
		{
			try
			{
				// Read once into a local so that a disconnect between the null check and the call
				// cannot null it midway.
				final IRemoteScreenLANServerService currentService = service;
				return (currentService != null) && currentService.isRunning();
			}
			catch (RemoteException e)
			{
				// A failed remote call counts as not running.
				Log.e("MclDroidJava", "Fail to check LANServer is Running.",
						e);
			}
			return false;
		}
	}

	/**
	 * Same scheme as the LAN connection, for the broker client service.
	 */
	private static class RemoteScreenBrokerClientServiceConnection implements ServiceConnection
	{
		private IRemoteScreenBrokerClientService service;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			this.service = IRemoteScreenBrokerClientService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			this.service = null;
		}

		public boolean isAlive()
		{
			try
			{
				final IRemoteScreenBrokerClientService currentService = service;
				return (currentService != null) && currentService.isRunning();
			}
			catch (RemoteException e)
			{
				Log.e("MclDroidJava", "Fail to check BrokerClient is Running.",
						e);
				return false;
			}
		}
	}
}
