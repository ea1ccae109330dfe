/*
 * Application that loads native libraries, watches for device shutdown and, once storage is ready,
 * runs a one-time setup of the native engine. The storage callback sets the admin script directory
 * and initializes the engine with a terminal service. It then migrates the keychain, exposes a
 * cloud account variable on one target, moves engine files to internal storage and publishes
 * APK_INSTALL_DIR. BackgroundEngineService calls that callback from its storage poll and then
 * checks whether the engine came up. A shutdown broadcast received before the callback makes it
 * return without initializing.
 */
package com.evdazo.android.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclKeyChainHelper;
import com.evdazo.MclVariant;
import com.evdazo.NativeLibLoader;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.SharedMemoryManager;
import com.evdazo.android.mcllauncher.ftpserver.FtpServerHelper;
import com.evdazo.android.service.MclTerminalService;
import com.evdazo.intent.Const;
import com.evdazo.util.SignatureUtil;

import java.io.File;

/**
 * Background engine application. Once the sd-card is ready, it prepares the working directories
 *    and initializes the MCL native engine.
 */
public class BackgroundEngineApp extends MclAndroidApplication {
	/**
	 * Set only by callbackSdCardReady; BackgroundEngineService reads it to start the APK watcher
	 * and to look for installable engine APKs, so those paths expect the callback to have run
	 * first.
	 */
	public static File APK_INSTALL_DIR;

    private String accountV13;
    private boolean isShutdown = false;
	/**
	 * Handles one broadcast: the flag it sets makes callbackSdCardReady skip setup, and it
	 * unregisters itself right after.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            isShutdown = true;
            Log.d("MclDroidJava", "Shutdown...let's stop");
            unregisterReceiver(this);
	    }
	};

	/* (non-Javadoc)
	 * @see com.evdazo.android.MclAndroidApplication#onCreate()
	 */
	@Override
	public void onCreate() {
		// Native libraries are loaded before super.onCreate(), so anything the base startup does
		// already finds them in place.
		NativeLibLoader.loadNativeLibs(this);
		super.onCreate();

		registerReceiver(shutdownReceiver, new IntentFilter(new IntentFilter(Intent.ACTION_SHUTDOWN)));
        AbstractAppManager.getManager().cleanupInstallSessions(this);
	}

	/* (non-Javadoc)
	 * @see com.evdazo.android.MclAndroidApplication#callbackSdCardReady()
	 */
	@Override
	public void callbackSdCardReady() {
		// Setup runs at most once per process; every later call returns here.
		if (postSdCardReadyInitDone) {
			return;
		}
		
		// Device is shutting down: skip initialization
		if( isShutdown ){
		    // Returning before the flag is set leaves postSdCardReadyInitDone false; the service
		    // detects this skip through MclEngineProxy.isInitialized().
		    return;
		}

		// Set before any work, so a failure further down, such as the engine exception below, is
		// not retried by a later call.
		postSdCardReadyInitDone = true;
		
		super.callbackSdCardReady();

		// Must precede the engine start: BackgroundEngineService.shouldInstallPackagedScript reads
		// this directory to find the installed _.inf.
		Const.setAdminScriptDirectory( BackgroundEngineHelper.getAdminScriptDir(this) );
        // Initialize platform provider
        NamedVariableProvider.init(this.getApplicationContext());

        SignatureUtil.init(this);

        // Terminal service handed over to the native engine
		MclTerminalService terminal = new MclTerminalService(this);
		
        NamedVariableProvider.getInstance();
		boolean initialized = MclEngineProxyHelper.Initialize(this, terminal, getAssets()
                , FileUtils.getMCLRootDirectory().getAbsolutePath()
                , FileUtils.getMCLInternalDirectory().getAbsolutePath()
                , 27045
				, true 
                , NamedVariableProvider.buildMCL_PLATFORM(this), getApplicationContext());
        // A false result ends setup with an exception, so the keychain migration, APK_INSTALL_DIR
        // and the later steps are never reached.
        if (!initialized) {
            throw new RuntimeException( "Unexpected response from native engine initialize" );
        }

        // A negative count means the migration failed, a positive one is the number of keys moved,
        // and zero logs nothing.
        int numberOfMigratedKeys = MclKeyChainHelper.migrateIfRequired(terminal);
        if (numberOfMigratedKeys < 0) {
            Log.e("MclDroidJava", "Fail to migrate keychain");
        } else if (numberOfMigratedKeys > 0) {
            Log.i("MclDroidJava", "Keychain migration completed");
        }
        // Expose the cloud account to the engine
        if( isTargetMP13() ){
            // The two strings name the accessor methods declared at the end of this class; keep
            // them in step if those methods are renamed.
            MclEngineProxy.RegisterNamedVariable("SYS_MCL_ACCOUNT_ID", this, "getSYS_MCL_ACCOUNT_ID", "setSYS_MCL_ACCOUNT_ID");
            MclEngineProxy.SetNamedVariable("SYS_MCL_ACCOUNT_ID", CloudUtils.getCurrentAccountCode());
        }

        MclEngineProxy.MigrateMclToInternal(FileUtils.getMCLRootDirectory(), FileUtils.getMCLInternalDirectory());

        File keystoreFile = new File(MclEngineProxy.GetFileLocation("<SYS>keystore.p12"));
        // Only an empty keystore file is removed; a non-empty file or a directory at that path is
        // kept.
        if( keystoreFile.exists() && keystoreFile.isFile() && keystoreFile.length() == 0){
            keystoreFile.delete();
        }
		APK_INSTALL_DIR = new File(MclEngineProxy.GetFileLocation("<APKINSTALL>"));
		if( ! APK_INSTALL_DIR.exists() ){
			APK_INSTALL_DIR.mkdirs();
		}
        FtpServerHelper.getInstance().init(this);

        Log.d("MclDroidJava", "SHARED_MEM - AdminSide | SharedMemoryManager.init(this)");
        SharedMemoryManager.init(this);
	}

    /**
     * Engine read of SYS_MCL_ACCOUNT_ID: copies the stored account into the variant and returns
     * whatever Set reports.
     */
    public boolean getSYS_MCL_ACCOUNT_ID(MclVariant variant) {
        return variant.Set(accountV13);
    }

    /**
     * Engine write of SYS_MCL_ACCOUNT_ID: stores the variant's string value and always reports
     * success.
     */
    public boolean setSYS_MCL_ACCOUNT_ID(MclVariant variant) {
        accountV13 = variant.GetAsIMclString();
        return true;
    }
}
