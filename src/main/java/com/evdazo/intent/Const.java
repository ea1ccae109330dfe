/*
 * Holds string constants for MCL activity, service and intent names, plus static helpers that read
 * the running app's package name, version and process. Most helpers reach the app through
 * MclAndroidApplication.getAppContext(), so that context must be available before they are called.
 * The package-name helpers derive related package names by swapping the markers ".engine",
 * ".agent", ".client" and ".staging" in the current package name, so their results depend on which
 * marker the current package carries. The user agent is built on the first request and kept in a
 * static field. The admin script directory is a static slot that stays null until it is set.
 */
package com.evdazo.intent;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;

import java.io.File;
import java.util.List;

/**
 * Helper class with a set of constants and utility methods
 *
 */
public class Const {

    /*
     * MCL intent actions
     */
    public static final String MCL_ADMIN_SERVICE_CLASSNAME = "com.evdazo.android.agent.BackgroundEngineService";
    public static final String MCL_ENGINE_SERVICE_CLASSNAME = "com.evdazo.android.engine.AppLauncherService";
    public static final String JDM_MAINACTIVITY_CLASSNAME = "com.evdazo.android.displaymanager.JdmMainActivity";
    public static final String ADMIN_ENABLED = "com.evdazo.android.mcllauncher.AdminEnabled";
    public static final String ADMIN_DISABLED = "com.evdazo.android.mcllauncher.AdminDisabled";
    public static final String DEFAULT_HOME_ACTIVITY = "com.evdazo.android.mcllauncher.LoadingAlias";
    public static final String PAIRING_ACTIVITY = "com.evdazo.android.mcllauncher.PairingActivity";
    public static final String MCLAPP_START = "com.evdazo.android.mclapp.action.ACTION_MCLAPP_START";
    public static final String MCLAPP_TERMINATE = "com.evdazo.android.mclapp.action.ACTION_MCLAPP_TERMINATE";
    // MCL app attributes
    public static final String MCL_APP_NAME_ATTRIBUTE = "com.evdazo.mclapp.name";
    public static final String MCL_APP_LAUNCH_TYPE = "com.evdazo.mclapp.launchtype";
    public static final String MCL_APP_SPLASH = "com.evdazo.mclapp.splash";
    public static final String MCL_APP_SPLASH_PORTRAIT = "com.evdazo.mclapp.splash_portrait";
    public static final String MCL_APP_SPLASH_LANDSCAPE = "com.evdazo.mclapp.splash_landscape";
    public static final String KEEP_SCREEN_ON = "com.evdazo.mclapp.keepscreenon";
    public static final String AUTOLOGOUT_ON_EXIT = "com.evdazo.mclapp.autoLogoutOnExit";
    public static final String FORCE_EXIT_ON_IDLE_TIMEOUT = "com.evdazo.mclapp.forceexitonidletimeout";
    public static final String IS_SYSTEM_APP_ATTRIBUTE = "com.evdazo.mclapp.issystemapp";

    public static final String DESKTOP_ACTIVITY = "com.evdazo.android.mcllauncher.DesktopActivity";
    public static final String DEVICE_INFO = "com.evdazo.android.mcllauncher.DeviceInfo";

    /**
     * Cached result of initUserAgent; null until getUserAgent is first called.
     */
    private static String userAgent;


    /*
     * Service action constants
     */
    public static final String BG_ENGINE_SERVICE_ACTION = "com.evdazo.android.BACKGROUNDENGINE";
    public static final String APPLAUNCHER_SERVICE_ACTION = "com.evdazo.android.APPLAUNCHER";

    public static final String CAMERA_X_STAGING="com.evdazo.android.mcllauncher.configure.CameraXStagingActivity";
    public static final String STAGING="com.evdazo.android.mcllauncher.configure.StagingActivity";
    public static final String UNPAIRING_ACTIVITY = "com.evdazo.android.mcllauncher.UnpairingActivity";


    /**
     * Reads the boolean parameter camera.usecamerax from the engine's parameter service, passing
     * true as the default argument.
     */
    public static boolean useCameraX(){
        return MclEngineProxy.GetParameterService().GetAsBool("camera.usecamerax",true);
    }

    /**
     * Determine if the device model is RK25
     */
    private static boolean isRK25() {
        return (Build.MODEL.equals("RK25"));
    }

    private static boolean isTrunk(){
        try {
            String versionName = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(MclAndroidApplication.getAppContext().getPackageName(), 0).versionName;
               return versionName.startsWith("9999");


        }catch (PackageManager.NameNotFoundException nnf){
            nnf.printStackTrace();
            return false;
        }
    }


    /**
     * Builds the string on the first call and returns the cached value afterwards, so a later
     * change of package version within the same process is not reflected.
     */
    public static String getUserAgent() {
        if (Const.userAgent == null) {
            initUserAgent();
        }
        return Const.userAgent;
    }

    /**
     * Picks a product prefix from the package name: ".engine" or ".client" gives MclClient,
     * ".agent" gives MclAgent, and anything else uses the package name itself. The version name is
     * appended after a slash when the package lookup succeeds, and the Android release in
     * parentheses is always appended. For example, package a.b.agent at version 4.2 on Android 13
     * yields "MclAgent/4.2 (Android 13)"; if the lookup throws NameNotFoundException, the result
     * is "MclAgent (Android 13)".
     */
    private static String initUserAgent() {

        String postfix = " (Android " + Build.VERSION.RELEASE + ")";

        String localName = MclAndroidApplication.getAppContext().getPackageName();

        // A name that contains both an engine/client marker and ".agent" takes this first branch.
        if (localName.contains(".engine") || localName.contains(".client")) {
            try {
                String versionName = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(MclAndroidApplication.getAppContext().getPackageName(), 0).versionName;
                Const.userAgent = "MclClient/" + versionName + postfix;
            } catch (PackageManager.NameNotFoundException nnfex) {

                Const.userAgent = "MclClient" + postfix;
            }
        } else {
            if (localName.contains(".agent")) {
                try {
                    String versionName = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(MclAndroidApplication.getAppContext().getPackageName(), 0).versionName;
                    Const.userAgent = "MclAgent/" + versionName + postfix;

                } catch (PackageManager.NameNotFoundException nnfex) {

                    Const.userAgent = "MclAgent" + postfix;
                }
            } else {

                try {
                    String versionName = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(MclAndroidApplication.getAppContext().getPackageName(), 0).versionName;
                    Const.userAgent = localName + "/" + versionName + postfix;

                } catch (PackageManager.NameNotFoundException nnfex) {

                    Const.userAgent = localName + postfix;
                }
            }
        }

        return Const.userAgent;
    }

    /**
     * Set from outside through setAdminScriptDirectory; getAdminScriptDirectory returns null until
     * then.
     */
    private static File adminScriptDirectory;

    public static File getAdminScriptDirectory() {
        return adminScriptDirectory;
    }

    public static void setAdminScriptDirectory(File adminScriptDirectory) {
        Const.adminScriptDirectory = adminScriptDirectory;
    }

    /**
     * Keeps the name when ".engine" appears past index 0; otherwise every ".agent" is replaced
     * with ".engine", so a.b.agent becomes a.b.engine. A ".client" package has no ".agent" and
     * comes back unchanged.
     */
    public static String getEnginePackageName() {
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        String actual = localName;
        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".engine") > 0) {
            // Do nothing
        } else {
            actual = actual.replace(".agent", ".engine");
        }
        return actual;
    }

    /**
     * Maps an engine package to its agent counterpart, so a.b.engine becomes a.b.agent; any other
     * name, client packages included, is returned as is.
     */
    public static String getLauncherPackageName() {
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        String actual = localName;
        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".engine") > 0) {
            actual = actual.replace(".engine", ".agent");
        } else {
            // Do nothing
        }
        return actual;
    }

    /**
     * Checks the markers in the order ".engine", ".client", ".agent" and replaces the first one
     * found with ".staging", so a.b.client becomes a.b.staging. A name with none of these markers
     * is returned unchanged. String.replace changes every occurrence of the marker, not only the
     * last segment.
     */
    public static String getMicroAgentPackageName() {
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        String actual = localName;
        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".engine") > 0) {
            actual = actual.replace(".engine", ".staging");
        }
        else if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".client") > 0){
            actual = actual.replace(".client",".staging");
        }
        else if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".agent") > 0){
            actual = actual.replace(".agent",".staging");
        }

        return actual;
    }

    /**
     * Unlike the other package getters, this one does no mapping and reports the current package
     * whatever marker it carries.
     */
    public static String getClientPackageName() {

        return MclAndroidApplication.getAppContext().getPackageName();

    }

    /**
     * Agent packages are returned as they are; otherwise ".engine" is replaced with ".agent". A
     * ".client" package comes back unchanged here, whereas getAgentName maps it to ".agent".
     */
    public static String getAgentPackageName() {
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        String actual = localName;
        if (localName.indexOf(".agent") > 0) {
            // Do nothing
        } else {
            actual = actual.replace(".engine", ".agent");
        }
        return actual;
    }

    /**
     * If not part of the context then return the name of the engine for the plugin
     */
    public static String getEngineName() {
        // Checks ".engine", then ".agent", then ".client", and maps the first match to ".engine".
        // A name with no marker gives the empty string, while getEnginePackageName would return
        // the name unchanged.
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        if (localName.contains(".engine")) {
            return localName;
        } else {
            if (localName.contains(".agent")) {
                return localName.replace(".agent", ".engine");
            } else {
                if (localName.contains(".client"))
                    return localName.replace(".client", ".engine");
            }
        }
        return "";
    }

    /**
     * If not part of the context then return the name of the client for the plugin
     */
    public static String getClientName() {
        // Same scheme as getEngineName with ".client" as the target: a.b.agent and a.b.engine both
        // become a.b.client, and a name with no marker gives "".
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        if (localName.contains(".client")) {
            return localName;
        } else {
            if (localName.contains(".agent")) {
                return localName.replace(".agent", ".client");
            } else {
                if (localName.contains(".engine"))
                    return localName.replace(".engine", ".client");
            }
        }
        return "";
    }

    /**
     * If not part of the context then return the name of the agent for the plugin
     */
    public static String getAgentName() {
        // Same scheme with ".agent" as the target, checking ".agent", ".client" and ".engine" in
        // that order; a name with no marker gives "".
        String localName = MclAndroidApplication.getAppContext().getPackageName();
        if (localName.contains(".agent")) {
            return localName;
        } else {
            if (localName.contains(".client")) {
                return localName.replace(".client", ".agent");
            } else {
                if (localName.contains(".engine"))
                    return localName.replace(".engine", ".agent");
            }
        }
        return "";
    }

    /**
     * The three context checks use indexOf > 0, so a marker at index 0 does not count; a name
     * carrying two markers makes two of the checks true.
     */
    public static boolean isAgentContext() {

        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".agent") > 0) {
            return true;
        }
        return false;
    }

    public static boolean isClientContext() {

        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".client") > 0) {
            return true;
        }
        return false;
    }

    public static boolean isEngineContext() {

        if (MclAndroidApplication.getAppContext().getPackageName().indexOf(".engine") > 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks for "999" anywhere in the version name, not only as a prefix, so 1.999.0 and 9999.1
     * both return true. A package that cannot be found gives false.
     */
    public static boolean is9999Version() {

        try {
            String currentBuild = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(MclAndroidApplication.getAppContext().getPackageName(), 0).versionName;
            if (currentBuild.indexOf("999") > -1) {
                return true;
            }

        } catch (PackageManager.NameNotFoundException nnf) {

        }

        return false;
    }


    /**
     * Above O_MR1, that is API 28 and later, the framework's Application.getProcessName() answers
     * directly. Older devices scan the running processes for the entry with this pid. The method
     * returns null when the ActivityManager, its process list or a matching pid is missing.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
            return Application.getProcessName();

        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) MclAndroidApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (null != manager) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
            if (null != runningAppProcessInfoList) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns false whenever getProcessName yields null.
     */
    public static boolean isEngineProcess() {
        String processName = getProcessName();

        return isEngineProcess(processName);
    }

    public static boolean isEngineProcess(String processName) {
        // Matches process names ending in ":engineProcess", such as a.b.engine:engineProcess.
        return null != processName && processName.endsWith(":engineProcess");
    }

    public static boolean isJobEngineProcess(String processName) {
        return null != processName && processName.endsWith(":jobEngineProcess");
    }


    /**
     * Returns null, instead of throwing, when the package is not installed.
     */
    public static String getPackageVersionName(String packageName) {
        String versionName = null;
        try {
            versionName = MclAndroidApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException nnf) {

        }
        return versionName;
    }

    /**
     * Obtains the architecture for the supplied package name
     */
    public static String getArchitecture(String packageName) {

        try {
            PackageManager pm = MclAndroidApplication.getAppContext().getPackageManager();
            String architecture = pm.getPackageInfo(packageName, 0).applicationInfo.nativeLibraryDir;
            // Keeps the text after the last "/lib/" of the package's native library directory, so
            // /data/app/x/lib/arm64 gives arm64, which the switch turns into ARM64. Folder names
            // other than arm64 and arm, such as x86_64, are returned as they are. A package that
            // cannot be found gives null.
            architecture = architecture.substring(architecture.lastIndexOf("/lib/")+5);
            switch (architecture) {
                case "arm64": {
                    architecture = "ARM64";
                    break;
                }
                case "arm": {
                    architecture = "ARM";
                    break;
                }
            }

            return architecture;
        } catch (PackageManager.NameNotFoundException nnf) {

        }

        return null;
    }

}
