package com.evdazo.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.AbstractScanner;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.MclContext;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.R;
import com.evdazo.intent.Const;
import com.evdazo.util.CustomExceptionHandler;
import com.evdazo.util.Releasable;
import com.evdazo.util.ThreadTerminator;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class MclAndroidApplication extends MultiDexApplication {
    public static Context applicationContext;
    public static boolean APP_INITIALIZED = false;
    public static boolean AUTO_START_LOGIN_APP = false;

	public static boolean IS_VOICE = false;
	private static long startTime = -1;

	@Override
	public void onTerminate() {
		startTime = -1;
		super.onTerminate();
	}
	
	public static long getStartTime() {
		return startTime;
	}

    private static ComponentName preferredHomeKiosk;

	public static void setPreferredHomeKiosk(ComponentName preferredHomeKiosk) {
		MclAndroidApplication.preferredHomeKiosk = preferredHomeKiosk;
	}

	public static ComponentName getPreferredHomeKiosk() {
		// With no preferred kiosk set, a fixed activity in the launcher package is returned.
		if (null == preferredHomeKiosk) return new ComponentName(Const.getLauncherPackageName(), "com.evdazo.android.mcllauncher.LoadingAlias");
		return preferredHomeKiosk;
	}

    public static boolean JUST_START = true;

	public static boolean appDesktopRunning = false;

	/* The targeting information is needed as early as possible during start-up. */
	private static boolean targetMP13 = false; 
	public static boolean isTargetMP13() { return targetMP13; }

    @Override
    public void onCreate() {
        super.onCreate();


		try {
			// True only when the package name contains ".agent" and versionName starts with one of
			// the listed prefixes.
			targetMP13 = getPackageName().contains(".agent")
					&& ((getPackageManager().getPackageInfo(getPackageName(), 0)).versionName.startsWith("4.7")
					|| (getPackageManager().getPackageInfo(getPackageName(), 0)).versionName.startsWith("7777.7777")
					|| (getPackageManager().getPackageInfo(getPackageName(), 0)).versionName.startsWith("0.7"));
		} catch (PackageManager.NameNotFoundException ex) {
			// Our own package is always installed, so this checked exception is rethrown
			// unchecked.
			throw new RuntimeException("Impossible");
		}

        ACCOUNT_TYPE = getResources().getString(R.string.android_account_type);
		CloudUtils.DEFAULT_ENTERPRISE_ADMIN_DOMAIN = getResources().getString(R.string.default_enterprise_admin_domain);
		CloudUtils.DEFAULT_ACCOUNT_DOMAIN = getResources().getString(R.string.default_account_admin_domain);

		// Static helpers such as hasHardKeyboard and getDeviceDefaultOrientation rely on this
		// being set.
		applicationContext = getApplicationContext();
		FileUtils.USE_INTERNAL_STORAGE_FOR_APP_DATA = NamedVariableProvider.buildMCL_PLATFORM(applicationContext).contains("MOT_MC67");
		// When external storage is not mounted, onCreate skips callbackSdCardReady, so startTime
		// stays -1 and no crash handler is installed here.
		if (!FileUtils.USE_INTERNAL_STORAGE_FOR_APP_DATA) {
			// app data lives on external storage, so it must be mounted first
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				callbackSdCardReady();
			}
		} else {
			// app data lives on internal storage
			callbackSdCardReady();
		}
		
		// listen for PIN reset
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resetPinValidityTimeout();
			}
		}, new IntentFilter(PIN_EXPIRED_ACTION), RECEIVER_EXPORTED);

		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as 0 connected observers, which sets "N".
				int nConnected = intent.getIntExtra("nConnected", 0);

				if(nConnected > 0) {
					MclEngineProxy.SetNamedVariable("MCL_REMOTE_SESSION", "Y");
				} else {
					MclEngineProxy.SetNamedVariable("MCL_REMOTE_SESSION", "N");
				}
			}
		}, new IntentFilter("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED"), RECEIVER_EXPORTED);

		// If not in the Engine process remove the last broadcast intent so that we don't miss an update.
        if(!Const.isEngineProcess()) {
            removeStickyBroadcast(new Intent("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED"));
        }
    }

	public static boolean hasHardKeyboard() {
		if (applicationContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY) {
			return true;
		} else {
			return false;
		}
	}

	private static int DEVICE_DEFAULT_ORIENTATION_CACHE = -1;

	/**
	 * Determines the natural orientation of the device.
	 * @return either Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
	 */
	public static int getDeviceDefaultOrientation() {
		// -1 means not computed yet; the result is cached for the life of the process, so later
		// rotations don't change it.
		if (DEVICE_DEFAULT_ORIENTATION_CACHE < 0) {
			WindowManager windowManager = (WindowManager) applicationContext
					.getSystemService(Context.WINDOW_SERVICE);

			Configuration config = applicationContext.getResources().getConfiguration();

			int rotation = windowManager.getDefaultDisplay().getRotation();

			// if the device's natural orientation is landscape:
			if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
					config.orientation == Configuration.ORIENTATION_LANDSCAPE)
					|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
					config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
				DEVICE_DEFAULT_ORIENTATION_CACHE = Configuration.ORIENTATION_LANDSCAPE;// "Natural orientation is Landscape";
			} else {
				DEVICE_DEFAULT_ORIENTATION_CACHE = Configuration.ORIENTATION_PORTRAIT;// "Natural orientation is Portrait or Square";
			}
		}

		return DEVICE_DEFAULT_ORIENTATION_CACHE;
	}

	protected boolean postSdCardReadyInitDone = false;
    
    /**
     * Also sets startTime, so getStartTime returns -1 until this runs and again after onTerminate.
     */
    public void callbackSdCardReady() {
		startTime = System.currentTimeMillis(); 

		// install the crash handler only once
		if( !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) )
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		
	}
	
    
    public static Context getAppContext() {
    	return applicationContext;
    }
    
    public static String ACCOUNT_TYPE;

    /*
     * If this value is set, it will be called when the JobEngine is finished.
     *   The callback can be used to perform cleanup functions.
     */
    public static Runnable onJobEngineDone;

	/*
	 * If this value is set, it will be called when the process is torn down
	 */
	public static Runnable finishActivityRunnable;

	/*
	 * Call OnJobEngineDone() when the JobEngine is done.  This is intended to
	 *  be an override from any subclasses to do any cleanup.
	 */
    public void OnJobEngineDone(){
        if (MclAndroidApplication.onJobEngineDone != null) MclAndroidApplication.onJobEngineDone.run();
    }

    private void OnProcessDone() {
	if (Const.isJobEngineProcess(Const.getProcessName())){
	    OnJobEngineDone();
	}else{
	   // Terminating "non-job" Process transitions to Main
	   terminateMclApp();
	}
    }

    public boolean OnStartInterpreterThread(final long interpreterID, final long jobEngineInstanceId, String currentTag) {
		// Always launch a new thread
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// give the thread the class loader of the application
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				Log.d("MclDroidJava", "Start Interpreter " + Thread.currentThread().getName());
				MclEngineProxy.DispatchInterpreter(interpreterID);
				// Terminators live in a ThreadLocal, so they must run here on the interpreter
				// thread; ones registered from any other thread are not run.
				MclAndroidApplication.this.executeTerminators();
				Log.d("MclDroidJava", "Interpreter " + Thread.currentThread().getName() + " done");
				// Only the interpreter started with instance id 0 ends the process; interpreters
				// with other ids just finish their thread.
				if (jobEngineInstanceId == 0) {
					MclAndroidApplication.this.OnProcessDone();
				}
			}
		});

		// Example: tag "main", instance 3 in the engine gives "Engine-main-3"; instance 0 gets no
		// suffix.
		String name = (Const.isAgentContext() ? "Agent-" : "Engine-") + currentTag;
	    if (jobEngineInstanceId != 0)
		name += "-"+jobEngineInstanceId;
		t.setName(name);
		// Replaces the process-wide default handler on every call, not just for this thread.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		t.start();
	    return true;
    }

    /**
     * Each thread has its own set; HashSet ignores duplicate registrations, and the run order is
     * not defined.
     */
    private static ThreadLocal<Set<ThreadTerminator>> terminators = new ThreadLocal<Set<ThreadTerminator>>();
    public static void registerThreadTerminator(ThreadTerminator terminator) {
    	Set<ThreadTerminator> set = terminators.get();
    	if (set == null) {
    		set = new HashSet<ThreadTerminator>();
    		terminators.set(set);
    	}
    	set.add(terminator);
    }
    private void executeTerminators() {
    	Set<ThreadTerminator> set = terminators.get();
    	if (set != null) {
			for (ThreadTerminator terminator : set) {
				try {
					terminator.terminate();
				} catch (Throwable e) {
					Log.w("MclDroidJava", "Got an exception when executing terminator in Interpreter thread", e);
				}
			}
		}
    	// Cleared after running, so the next registration on this thread starts an empty set.
    	terminators.remove();
	}
    
    /**
     * The MCLApp is ending.
     *  Let notify interested apps about that, they may want to reset their state
     *  for next time they start.
     */
    public static void terminateMclApp() {
        Intent i = new Intent("com.evdazo.android.mclapp.action.ACTION_MCLAPP_TERMINATE");
        i.putExtra("com.evdazo.mclapp.name", MclContext.getAppName());
        i.putExtra("com.evdazo.mclapp.autoLogoutOnExit", MclContext.isForceLogoffOnExit());
		i.putExtra("APP_PID", android.os.Process.myPid());
		Log.d("MclDroidJava", Thread.currentThread().getName() + " is ending");
		if (Const.isEngineProcess()) {
			Log.d("MclDroidJava", "Let's release the scanner before dying");
			AbstractScanner scanner = AbstractScanner.getScanner();
			if (scanner != null) {
				scanner.syncRelease();
			}
			AbstractAppManager.getManager().release();
			// Releasables are released in HashSet iteration order, which is not defined.
			for (Releasable releasable : releasables) {
				releasable.release();
			}
			Log.i("MclDroidJava","Killing runtime process on app exits");
		} else {
			Log.wtf("MclDroidJava","Agent is ending ???");
		}
		// The callback is posted to the main looper and waited for at most 3 seconds, so it runs
		// before the termination broadcast unless it takes longer.
		if (finishActivityRunnable != null) {
			// Execute the Activity callback on the main UI thread BEFORE the termination is broadcast
			final CountDownLatch latch = new CountDownLatch(1);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				try {
					finishActivityRunnable.run();
					// The runnable is cleared only if it returns normally; the finally still
					// releases the latch when it throws.
					finishActivityRunnable = null;
				} finally {
					latch.countDown();
				}
			});
			try {
				// Let the app quit even if the callback does not finish in time.
				latch.await(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				// Just ignore
			}
		}
        Log.d("MclDroidJava", "Broadcasting termination intent... for anyone interested in com.evdazo.android.mclapp.action.ACTION_MCLAPP_TERMINATE");
        getAppContext().sendBroadcast(i);
		Log.d("MclDroidJava", "This is my last words");
		boolean killYourself = true;
		try {
			PackageManager packageManager = getAppContext().getPackageManager();
			ApplicationInfo ai = packageManager.getApplicationInfo(Const.getLauncherPackageName(),
					PackageManager.GET_META_DATA);
			// the launcher may declare that it kills the app itself
			if (null != ai.metaData && "yes".equals(ai.metaData.get("LauncherKillApp"))) {
				killYourself = false;
			}
		}
		catch (PackageManager.NameNotFoundException nnfEx) {
			// We'll try to kill ourself
		}
		if (killYourself) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }

	private static Set<Releasable> releasables = new HashSet<Releasable>();
	/**
	 * Returns false when the same releasable is already registered.
	 */
	public static boolean register(Releasable releasable) {
		return releasables.add(releasable);
	}
	public static boolean unregister(Releasable releasable) {
		return releasables.remove(releasable);
	}

    public static void deployApplicationBootLoader() {
    	// nothing in base class
    }

    /**
     * Depth-first walk of the assets tree; a path with no children is added as a leaf. Example:
     * "fonts" holding "a.ttf" adds "fonts/a.ttf".
     */
    public static boolean listAssetFiles(String path, List list) throws IOException {

		String [] files = getAppContext().getAssets().list(path);

		if (files.length > 0) {
			for (String file : files)
				if (!listAssetFiles(path + "/" + file, list))
					return false;
		} else {
			list.add(path);
		}
		
		return true;
	}

    private static long lastPinSuccessTime = -1;  // use this to keep track of PIN screen timeout
    private static Timer timer;
    
	/**
	 * Only the latest success's timer can fire; after 5 minutes it broadcasts PIN_EXPIRED_ACTION,
	 * whose receiver from onCreate resets the time to -1.
	 */
	public static void setLastPinSuccessTime()
	{
		lastPinSuccessTime = System.currentTimeMillis();
		// the timer of an earlier success would expire this newer PIN
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(PIN_EXPIRED_ACTION);
                
                applicationContext.sendBroadcast(intent);
                // Clears the field even if a newer call has already replaced it with another
                // timer.
                timer = null; // allow this to be garbage-collected
            }
        }, 1000L * 60L * 5L); // 5 minutes
	}


	/** 
	 * Checks if the PIN was timed out since the
	 * user last successfully entered it
	 * @return true if the last successful PIN entry is less than 5 minutes old
	 */
	public static boolean isLastPinSuccessStillValid()
	{
		long msTolerance = 1000L*60L*5L; // 5 minutes
		
		// With the reset value -1 this compares 299999 with the current time, so it returns false.
		return (lastPinSuccessTime + msTolerance) > System.currentTimeMillis();	
	}
	
	public static void resetPinValidityTimeout()
	{
		lastPinSuccessTime = -1;
	}


	public static final String PIN_EXPIRED_ACTION = "com.evdazo.android.PIN_EXPIRED_ACTION";

	public final static String USER_DATA_PKC_KEY = "com.evdazo.pkc";
    public static final String NOTIFICATION_PREFS = "NOTIFICATION_PREFS";

	public static void notify(String text, int icon, int targetIntentFlag, String targetActivityClassName) {
		SharedPreferences notificationPrefs = applicationContext.getSharedPreferences(
				NOTIFICATION_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = notificationPrefs.edit();
		editor.putString("contentText", text);
		editor.putString("targetIntentActivityClassname", targetActivityClassName);			        		// class name
		editor.putInt("icon", icon);
		editor.putInt("targetIntentFlag", targetIntentFlag);
        // commit writes synchronously on the calling thread.
        editor.commit();
	}
    
	public static void clearNotify() {
		SharedPreferences notificationPrefs = applicationContext.getSharedPreferences(
				NOTIFICATION_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = notificationPrefs.edit();
		editor.clear();		
		// A new random value means this commit always changes at least one key, so change
		// listeners on these preferences see an update even when clear() alone would report
		// nothing.
		editor.putInt("random",new Random().nextInt());
		editor.commit();
	}

	/**
	 * Start the Co-Pilot app
	 */
	public void StartCoPilot(){
		Intent coPilotApp = new Intent(Intent.ACTION_MAIN);
		coPilotApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		coPilotApp.setClassName("com.alk.copilot.generic_enterprise",
				"com.alk.copilot.Copilot");
		startActivity(coPilotApp);

	}
}
