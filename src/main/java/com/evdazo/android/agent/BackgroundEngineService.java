/*
 * Foreground service that waits for storage, triggers the application's engine setup and then
 * starts the admin script project, the APK watcher and the job scheduler. It also serves a binder
 * whose calls forward to the engine, device admin and app manager. As the process Notifier, it
 * keeps a single status notification up to date. A main-thread Handler polls storage every 200 ms;
 * once storage is ready it calls the application's callbackSdCardReady, checks that the engine
 * initialized, and starts the engine at once or after an EXTRA_PRIVILEGE_GRANTED broadcast.
 * Whether the bundled admin scripts are reinstalled depends on comparing the versions in the
 * installed and packaged _.inf files.
 */
package com.evdazo.android.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.agent.dev.R;
import com.evdazo.android.comm.instruction.SXAInstruction;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.MclProjectContext;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.common.util.Notifier;
import com.evdazo.android.common.util.admin.DeviceAdminUtil;
import com.evdazo.android.mcllauncher.ApkInstallDirObserver;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.jobscheduler.MclJobScheduler;
import com.evdazo.android.rpc.IAppLauncherProvider;
import com.evdazo.intent.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * Service hosting the background engine and exposing its binder interface
 *
 */
public class BackgroundEngineService extends Service implements MclAppContext, Notifier {
	private final static String TAG = "BackgroundEngineService";
	/**
	 * Fourteen digits, year down to seconds with no separators; setDeviceDateTime applies the UTC
	 * zone before each parse.
	 */
	private SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Binder returned by onBind; each method performs the request on this service's behalf and
	 * returns the result to the remote caller.
	 */
	private final  IBackgroundEngine.Stub binder = new IBackgroundEngine.Stub(){

		@Override
		public void logIt(String logMessage) {
			logItImpl(logMessage);
		}

		@Override
		public void writeSharedVariable(long key, String value) {
			Log.d("MclDroidJava", "SHARED_MEM - Admin Side | BackgroundEngineService.writeSharedVariable:" + key + "=" + value );
			MclEngineProxy.SetSharedVariableValue(key, value );
		}

		@Override
		public void lockDevice() throws RemoteException {
			DeviceAdminUtil.lockDevice(BackgroundEngineService.this);
		}

		@Override
		public void reboot() {
			AbstractAppManager.getManager().reboot();
		}

		@Override
		public boolean setDeviceDateTime(String newDateTime) {
			// The input is read as UTC; text that does not match the pattern returns false without
			// touching the clock.
			FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date utcDate = FORMAT.parse(newDateTime);
				return AbstractAppManager.getManager().setDeviceTime(utcDate);
			} catch(ParseException pe) {
				return false;
			}
		}

		@Override
		public int executeSilentInstall(String apkPath, long timeout, boolean waitSuccess) {
			// Returns SXAInstruction's result code unchanged; the uninstall call below does the
			// same.
			return SXAInstruction.executeSilentInstall(BackgroundEngineService.this, apkPath, timeout, waitSuccess);
		}

        @Override
        public int executeSilentUninstall(String packageName, long timeout) {
            return SXAInstruction.executeSilentUninstall(BackgroundEngineService.this, packageName, timeout);
        }

        // Both identifier reads delegate to the app manager and return its value unchanged.
        @Override
        public String readESNFromManufacturerApi() {
            return AbstractAppManager.getManager().getESN();
        }

        @Override
        public String readIMEIFromManufacturerApi() {
            return AbstractAppManager.getManager().getIMEI();
        }

        @Override
        public Uri getSharableUri(String filePath) {
            File fileToShare = new File(filePath);
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app; getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths.
            Uri contentUri = FileProvider.getUriForFile(BackgroundEngineService.this.getApplicationContext(),
                    BackgroundEngineService.this.getApplicationContext().getPackageName() + ".provider", fileToShare);
            return contentUri;
        }
	};
    /**
     * Stops the service on device shutdown and unregisters itself, so it handles a single
     * broadcast.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MclDroidJava", "Shutdown...let's stop");
            unregisterReceiver(this);
            BackgroundEngineService.this.stopSelf();
        }
    };
	
    /**
     * Asset folders holding the flat admin script; the 13 variant is chosen when
     * MclAndroidApplication.isTargetMP13() is true, both in the version check and in the deploy.
     */
    public static final String FLAT_ADMIN_SCRIPT_DIR = "mclApps/AdminScript";
    
    public static final String FLAT_ADMIN_SCRIPT_DIR13 = "mclApps/AdminScript13";
	
	/**
	 * Asset folder whose files deployAdminScriptProfiles copies to system/prf.
	 */
	public static final String FLAT_ADMIN_SCRIPT_PRF = "mclApps/AdminProfiles";

	/**
	 * Set by BackgroundEngineHelper.startBackgroundEngine through the MclAppContext interface;
	 * null until then.
	 */
	private MclProjectContext mclProjectContext;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("MCLSERVICE:BgEngineSvc", "onBind:" + intent);
		return binder;
	}

	public void onCreate() {
        super.onCreate();

        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        // Makes this service the Notifier that refreshEngineInstalledStatus reaches through
        // NotifierHolder.
        Notifier.NotifierHolder.registerNotifier(this);
        // The first storage check runs 200 ms after creation; the runnable reposts itself while
        // storage is missing.
        handler.postDelayed(sdCardTester , 200);

        // Create the NotificationChannel
        final NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_VISIBLE_NAME, NotificationManager.IMPORTANCE_LOW);

        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Without a manager the channel is not created, yet the foreground notification below is
        // still built for that channel id.
        if (notificationManager != null) {
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            Log.wtf(TAG, "Could not get an instance of NotificationManager.");
        }

        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Intent notificationIntent = new Intent(this, DesktopActivity.class);
        Notification notification = builder.setContentTitle(getText(R.string.app_notification_title))
                .setContentText("Installed")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        com.evdazo.samsung.R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_launcher_notif)
                .setContentInfo("Started")
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                .build();

        // From Android Q on, startForeground is given a service type; older releases use the
        // two-argument form. NOTIFICATION_ID is also the id refreshNotification posts to, so later
        // status updates replace this notification's content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else {
            startForeground(NOTIFICATION_ID, notification);
        }
	}

	/**
	 * Counts failed storage checks; only sdCardTester reads or changes it.
	 */
	int count = 0;
    /**
     * Bound to the main looper, so sdCardTester, its toast and its receiver registrations run on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Polls until the storage is available, then starts the engine
    private Runnable sdCardTester = new Runnable () {
		public void run() {
			// Storage counts as ready when app data lives in internal storage, or when the MCL
			// base directory exists.
			if( ! FileUtils.USE_INTERNAL_STORAGE_FOR_APP_DATA &&  ( FileUtils.getMclBaseDirectory() == null || !FileUtils.getMclBaseDirectory().exists() )  ){
				count++;
				// Gives up on the 61st failed check, about 12 seconds at 200 ms per retry, showing
				// a toast instead of reposting; nothing polls after that.
				if( count > 60 ){
					Toast.makeText(MclAndroidApplication.getAppContext(), "Fail to start agent. Please check sd-card sanity", Toast.LENGTH_SHORT).show();
				} else {

					handler.postDelayed(this, 200);
				} 
				
			} else {
				// storage that was not mounted when the application started is ready now
				((MclAndroidApplication) getApplication()).callbackSdCardReady();
				if (!MclEngineProxy.isInitialized()) {
					// the application skipped the engine's start: the device is shutting down
					return;
				}
            	IAppLauncherProvider.getIAppLauncher();
            	synchronized ( AbstractAppManager.getManager() ) {
	            	
	            	// When extra privilege is needed, the engine starts when an
	            	// EXTRA_PRIVILEGE_GRANTED broadcast reaches a non-exported receiver; otherwise
	            	// it starts right away.
	            	if( AbstractAppManager.getManager().activationOfExtraPrivilegeNeeded() ){
						BroadcastReceiver brOnGranted = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								startBackgroundEngine();
							}
						};
						registerReceiver(brOnGranted,new IntentFilter("EXTRA_PRIVILEGE_GRANTED"), Context.RECEIVER_NOT_EXPORTED);
					} else {
						startBackgroundEngine();
					}
	                	
            	}
            }
		}
    };

	private void startBackgroundEngine() {
		// forceInstall comes from the version comparison; the start result only decides the
		// failure notification at the end.
		boolean started = BackgroundEngineHelper.startBackgroundEngine(this, shouldInstallPackagedScript());
		// APK_INSTALL_DIR was set during callbackSdCardReady, which sdCardTester runs before this
		// method can be reached.
		ApkInstallDirObserver.createAndStart(BackgroundEngineApp.APK_INSTALL_DIR).startWatching();
		MclJobScheduler.init(this).loadJobs(false);
		// Package added and replaced broadcasts with the package scheme go to the job scheduler's
		// upgrade receiver.
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addDataScheme("package");
		registerReceiver(new MclJobScheduler.PackageUpgradeReceiver(), packageFilter, Context.RECEIVER_NOT_EXPORTED);
        // Null makes refreshEngineInstalledStatus ask the launcher provider whether the engine is
        // installed.
        refreshEngineInstalledStatus(null);
        // Posted after the status refresh and under the same notification id, so this failure
        // message replaces that status.
        if (!started) {
			Intent notificationIntent = new Intent(this, DesktopActivity.class);
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 454566, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    refreshNotification("Script didn't start !", R.drawable.ic_launcher_ko, contentIntent, INSTALL_NOTIFICATION_ID);
		}
	}

	/**
	 * Returns true when the installed _.inf is missing, its version cannot be read, the packaged
	 * _.inf cannot be read, or the two versions differ; only equal versions return false. For
	 * example, installed 3 and packaged 3 give false, while 3 and 4, or 4 and 3, give true.
	 */
	private boolean shouldInstallPackagedScript() {
		boolean needToInstall = true;

		int curVersion = -1;
		int packagedVersion = -1;
		InputStream instream = null;
		try {
			File mclDir = Const.getAdminScriptDirectory();	
			File infFile = new File( mclDir, "_.inf");
			instream = new FileInputStream( infFile );
			curVersion = extractVersion( instream );
		} catch(FileNotFoundException fne) {
			return true;
		} finally {
			if( instream != null ){
				try{ instream.close(); }catch(IOException ioe){ ioe.printStackTrace(); } 
			}
		}
		// An installed version that is absent or not an integer forces a reinstall without reading
		// the asset.
		if( curVersion == -1 ){
			return true;
		}
		try {
			AssetManager assets  = getAssets();
			String assetDir = MclAndroidApplication.isTargetMP13() ? FLAT_ADMIN_SCRIPT_DIR13 : FLAT_ADMIN_SCRIPT_DIR;
			String infPath = assetDir+"/"+"_.inf";
			instream = assets.open( infPath );
			if( instream != null ){
				packagedVersion = extractVersion( instream );
			}
		} catch(IOException ioe){
			// After an IOException packagedVersion stays -1, which cannot equal the valid
			// curVersion, so the result is true.
			ioe.printStackTrace();
		} catch (NullPointerException npe) {
			Log.e("MclDroidJava", "_.inf seems missing in AdminScript.apk", npe);
			return true;
		} finally {
			IOUtils.closeQuietly( instream );
		}

		if( packagedVersion ==  curVersion ){
			needToInstall = false;
		}
		
		return needToInstall;
	}
	
	/**
	 * Reads key version from section INFO. Returns -1 when the key is absent, empty or not a
	 * decimal integer; for example "12" gives 12 and "1.2" gives -1.
	 */
	private int extractVersion( InputStream is ){
		int ver = -1;
		MclProperties info = new MclProperties( is );
		String prop = info.get( "INFO", "version" );
		if( prop != null && prop.length() != 0 ){
			try {
				ver = Integer.valueOf( prop );
			}catch(NumberFormatException nfe){
				;
			}
		}
		return ver;
	}
	
	/**
	 * Copies every asset under baseDir into admin/scripts below the MCL root directory, keeping
	 * subfolders, lowercasing each relative path and overwriting existing files. For example,
	 * baseDir/Startup.MCL becomes admin/scripts/startup.mcl.
	 */
	public static void deployFlatAdminScript(Context context, String baseDir ){
		ArrayList<String> list = new ArrayList<String>();
		try{
			MclAndroidApplication.listAssetFiles(baseDir, list );
			
			File mclDir = FileUtils.getMCLRootDirectory();
			File installDir = new File( mclDir, BackgroundEngineHelper.ADMIN_SCRIPT_INSTALL_DIR+"/"+BackgroundEngineHelper.ADMIN_SCRIPT_PROJECT_NAME);
			
			Iterator<String> iter = list.iterator();
			while( iter.hasNext() ){
				String path = iter.next();
				// Drops baseDir and the slash after it; each listed path is expected to start with
				// baseDir.
				String relative = path.substring( baseDir.length() + 1) ;
				relative = relative.toLowerCase();
				InputStream instream = context.getAssets().open(path);
				File content;
				content = new File(installDir, relative);
				org.apache.commons.io.FileUtils.copyInputStreamToFile(instream, content );
			}
		}catch(IOException ioe){
			// Reached on the first failing file; files after it are skipped and the caller is not
			// told.
			Log.e("MclDroidJava","Fail to deploy AdminScript", ioe);
		}
	}

	
	/**
	 * Same copy as deployFlatAdminScript, from the profiles asset folder into system/prf under the
	 * MCL root directory.
	 */
	public static void deployAdminScriptProfiles( Context context ){
		ArrayList<String> list = new ArrayList<String>();
		try{
			MclAndroidApplication.listAssetFiles(FLAT_ADMIN_SCRIPT_PRF, list );
			
			File mclDir = FileUtils.getMCLRootDirectory();
			File installDir = new File( mclDir, "system/prf" );
			
			Iterator<String> iter = list.iterator();
			while( iter.hasNext() ){
				String path = iter.next();
				// 22 is the length of "mclApps/AdminProfiles/" (21 characters plus the slash), so
				// only the path inside that folder remains.
				String relative = path.substring( 22 ) ;
				relative = relative.toLowerCase();
				InputStream instream = context.getAssets().open(path);
				File content = new File(installDir, relative);
				org.apache.commons.io.FileUtils.copyInputStreamToFile(instream, content );
			}
		}catch(IOException ioe){
			Log.e("MclDroidJava","Fail to deploy AdminScript", ioe);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.d("MCLSERVICE:BgEngineSvc", "onDestroy");
	}

	/**
	 * Target of the binder's logIt; writes at info level under TAG.
	 */
	public void logItImpl( String logMessage ) {
		Log.i(TAG, logMessage);
	}

	@Override
	public boolean isEngineApkReadyToInstall() {
		
		boolean installReady = false;
		
		// Expects APK_INSTALL_DIR to have been set by the application's callbackSdCardReady.
		// Returns true at the first file that is an engine APK needing install; a missing
		// directory gives false.
		if( ! BackgroundEngineApp.APK_INSTALL_DIR.exists() ){
			return installReady;
		}
		
		File[] files = BackgroundEngineApp.APK_INSTALL_DIR.listFiles();
		// listFiles returns null on an I/O error or when the path is not a directory.
		if( files == null ){
			return installReady;
		}
		
		for( int i=0; i < files.length; i++ ){
			File file = files[i];
			if( ApkInstallDirObserver.isEngine(this, file) ){
				if( ApkInstallDirObserver.needInstall( file ) ){
					installReady = true;
					break;
				}
			}
		}

        return installReady;
	}

	@Override
	public void launchInstallEngineActivity( String prompt ) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
        // than from an activity.
        Intent notificationIntent = new Intent(this, InstallReadyNotificationReceiverActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("PROMPT", prompt );
        startActivity(notificationIntent);
	}

	@Override
	public void refreshEngineInstalledStatus(Boolean isEngineInstalled) {
        
        // Pending installations take priority: they show the update notification whatever the
        // engine state is.
        boolean notify = InstallReadyNotificationReceiverActivity.havePendingInstallations(this);
        // Callers that already know the engine state pass it and skip this lookup.
        if( isEngineInstalled == null ){
           IAppLauncherProvider.getIAppLauncher();
           isEngineInstalled = IAppLauncherProvider.isEngineInstalled();
        }
        
        if( notify ){
            Intent notificationIntent = new Intent(this, InstallReadyNotificationReceiverActivity.class);
            notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            // This request code differs from the one used for the desktop intent, so the two
            // PendingIntents are kept apart rather than matched as one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 45454566, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
            
            Notifier.NotifierHolder.getInstance().refreshNotification(getString(R.string.new_app_available), R.drawable.ic_launcher_update, contentIntent, INSTALL_NOTIFICATION_ID );
            MclAndroidApplication.notify( getString(R.string.new_app_available), R.drawable.ic_launcher_update, Intent.FLAG_ACTIVITY_NEW_TASK, InstallReadyNotificationReceiverActivity.class.getName() );
        } else {
	        // Clears the application-level notification raised in the branch above, then shows the
	        // running or not-installed state.
	        MclAndroidApplication.clearNotify();
	        Intent notificationIntent = new Intent(this, DesktopActivity.class);
	        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 454566, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE );
	        int drawId = 0;
	        String sign = null;
	        if (isEngineInstalled) {
	        	drawId = R.drawable.ic_launcher_ok;
	        	sign = "Running...";
	        } else {
	        	drawId = R.drawable.ic_launcher_ko;
	        	sign = getString(R.string.mcl_engine_not_installed);
	        }
	        refreshNotification( sign, drawId, contentIntent, INSTALL_NOTIFICATION_ID );
        }
    }

	private static final String NOTIFICATION_CHANNEL_ID = "EngineNotificationChannel";
    private static final String NOTIFICATION_CHANNEL_VISIBLE_NAME = "MCL Runtime";
    /**
     * Shared with the foreground notification and with INSTALL_NOTIFICATION_ID, so every refresh
     * updates that single notification.
     */
    private static final int NOTIFICATION_ID = 4;

	@Override
	public void refreshNotification(String status, int imageId) {
		refreshNotification( status, imageId, NOTIFICATION_ID );
	}

    /**
     * Equal to NOTIFICATION_ID, so install status and general status share one notification slot.
     */
    int INSTALL_NOTIFICATION_ID = NOTIFICATION_ID;

	@Override
	public void refreshNotification(String status, int imageId, int notificationId) {
		Intent notificationIntent = new Intent(this, DesktopActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
		refreshNotification(status, imageId,contentIntent, notificationId  );
	}

	@Override
	public void refreshNotification(final String status, final int imageId,final PendingIntent contentIntent, int notificationId ) {
        // Without the POST_NOTIFICATIONS permission nothing is posted and no error is raised. The
        // manager is fetched on the first permitted call and reused afterwards.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            if (mManager == null) {
                mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(getText(R.string.app_notification_title))
                    .setContentText(status)
                    .setSmallIcon(R.drawable.ic_launcher_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            imageId))
                    .setContentIntent(contentIntent);
            Notification notification = builder.build();
            mManager.notify(notificationId, notification);
        }
	}
	
	/**
	 * Cached by refreshNotification; onCreate looks the manager up separately.
	 */
	NotificationManager mManager;

	@Override
	public MclProjectContext getMclProjectContext() {
		return mclProjectContext;
	}

	@Override
	public void setMclProjectContext(MclProjectContext context) {
		this.mclProjectContext = context;
	}
}
