/*
 * Deploys the bundled admin scripts under the MCL base directory and starts them as the engine's
 * admin project, at most once per process. startBackgroundEngine first copies assets when the
 * scripts are missing or a reinstall is forced. It then makes one project context current for both
 * the static MclContext and the calling MclAppContext, and finally starts startup.mcl from the
 * canonical admin/scripts path. The copying itself is done by BackgroundEngineService's static
 * deploy methods.
 */
package com.evdazo.android.agent;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.MclContext;
import com.evdazo.android.common.util.MclProjectContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * Utility class to control the background engine lifecycle
 */
public class BackgroundEngineHelper {
	public static final String ADMIN_SCRIPT_PACKAGE_NAME = "AdminScript";

	public static final String ADMIN_SCRIPT_PROJECT_NAME = "scripts";

	/**
	 * Directory under the MCL base directory holding the scripts project, giving the project path
	 * admin/scripts.
	 */
	public static final String ADMIN_SCRIPT_INSTALL_DIR = "admin";
	
	/**
	 * Flipped to true by the first start attempt and never reset, whatever that attempt returned.
	 */
	private static final AtomicBoolean ENGINE_STARTED = new AtomicBoolean( false );

    /**
     * BackgroundEngineService passes forceInstall true when the installed script version differs
     * from the packaged one. The context must implement MclAppContext or the cast below fails.
     * Only the first call does work; later calls return true even if the first start failed.
     */
    public synchronized static boolean startBackgroundEngine(Context context, boolean forceInstall) {
		if (!ENGINE_STARTED.getAndSet( true )) {
			storeEngineScriptOnDevice( context , forceInstall);
			// AdminScript is started as a global project rooted at admin/scripts
			MclProjectContext projectContext = new MclProjectContext( ADMIN_SCRIPT_PROJECT_NAME );
			MclContext.setContext( projectContext );
			((MclAppContext)context).setMclProjectContext( projectContext );

			String adminProject;
			try {
				File adminProjectFile = new File( getAdminScriptInstallDir(), ADMIN_SCRIPT_PROJECT_NAME );
				// The canonical path with a trailing slash is the project root handed to the
				// engine; an IOException here becomes an unchecked exception.
				adminProject = adminProjectFile.getCanonicalPath() + '/';
			} catch( IOException ioe ) {
				throw new RuntimeException( ioe );
			}
			// A false result also shows a long toast, and is returned unchanged to the service.
			boolean projectStarted = MclEngineProxyHelper.getInstance().startProject(adminProject, context, "startup.mcl", "AUTO");
			if( ! projectStarted ){ Toast.makeText(context, "Admin Script didn't start !!!", Toast.LENGTH_LONG).show(); }
			return projectStarted;
		}
		return true;
	}

	private static File getAdminScriptInstallDir() {
		File mclDir = FileUtils.getMclBaseDirectory();

		return new File( mclDir, ADMIN_SCRIPT_INSTALL_DIR );
	}

    /**
     * The context argument is not used; the path depends only on the MCL base directory.
     */
    public static File getAdminScriptDir(Context context){
        return new File( getAdminScriptInstallDir(), ADMIN_SCRIPT_PROJECT_NAME ); 
    }

	private static void storeEngineScriptOnDevice( Context context, boolean forceInstall ) {
		File adminInstallDir = getAdminScriptInstallDir();
		try {
			File content = new File( adminInstallDir, ADMIN_SCRIPT_PROJECT_NAME );
			// An existing scripts directory is kept unless forceInstall is set; a plain file at
			// that path does not count as installed.
			if( content.exists() && content.isDirectory() && !forceInstall ){
				Log.d("INSTALL","Skipping install of AdminScript : it is already there.");
			} else {
				String appName = ADMIN_SCRIPT_PACKAGE_NAME;
				Log.d("INSTALL","appName is " + appName);
				AssetManager assets = context.getAssets();
				String baseAssetDir = (MclAndroidApplication.isTargetMP13() ? BackgroundEngineService.FLAT_ADMIN_SCRIPT_DIR13 : BackgroundEngineService.FLAT_ADMIN_SCRIPT_DIR );
				String infPath = baseAssetDir + "/" + "_.inf";
				// Opening _.inf doubles as an existence check: AssetManager.open throws when the
				// asset is missing, which lands in the catch and deploys nothing.
				InputStream inf = assets.open(infPath);
				if( inf != null ){
					BackgroundEngineService.deployFlatAdminScript(context, baseAssetDir);
					// Profiles are deployed only when isTargetMP13() is false.
					if ( ! MclAndroidApplication.isTargetMP13() ) {
						BackgroundEngineService.deployAdminScriptProfiles(context);
					}
					IOUtils.closeQuietly( inf );
				}
			}
		} catch( IOException ioe ) {
			// Errors are logged, not thrown, so startBackgroundEngine goes on to start whatever is
			// already on disk.
			Log.e( "INSTALL","Unexpected exception while installing apps:" + ioe.getMessage(), ioe );
		}
	}

}
