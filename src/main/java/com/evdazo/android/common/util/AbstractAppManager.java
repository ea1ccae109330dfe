package com.evdazo.android.common.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.evdazo.IMclAudioHelper;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterService;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.device.permission.PermissionManager;
import com.evdazo.android.commons.addon.util.AddonPackage;
import com.evdazo.android.commons.addon.util.AddonPackagesKt;
import com.evdazo.android.voice.MclAudioHelper;
import com.evdazo.intent.Const;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for loading a custom application manager to manage the behavior of Android devices.
 */
public abstract class AbstractAppManager {

    public static final String EXTRA_PRIVILEGE_GRANTED_ACTION = "EXTRA_PRIVILEGE_GRANTED";

    /**
     * Logger tag.
     */
    private static final String TAG = AbstractAppManager.class.getSimpleName();

    /**
     * Logger tag for the KIOSK behaviour.
     */
    private static final String TAG_K = "MCL-AutoKiosk";

    /**
     * Single instance.
     */
    protected static AbstractAppManager INSTANCE;

    public Context context;
    public DevicePolicyManager devicePolicyManager;

    private Handler bootCompleteHandler = new Handler(Looper.getMainLooper());

    /**
     * Install or upgrade an application.
     *
     * @param apkPath   the complete absolute path of the APK file.
     * @param isOpAgent true if it is called by the Operational agent.
     * @return 0 if the operation was successful or an error code on failure.
     */
    public abstract int installApp(String apkPath, boolean isOpAgent);

    /**
     * Install or upgrade an application.
     *
     * @param apkPath   the complete absolute path of the APK file.
     * @param isOpAgent true if it is called by the Operational agent.
     * @return 0 if the operation was successful or an error code on failure.
     */
    public int upgradeApp(String apkPath, boolean isOpAgent) {
        // Defaults to a plain install, so subclasses that don't override this treat an upgrade the
        // same as a first install and return its code unchanged.
        return this.installApp(apkPath, isOpAgent);
    }

    /**
     * Uninstall an application.
     *
     * @param packageName the package name of the app to uninstall.
     * @return 0 if the operation was successful or an error code on failure.
     */
    public abstract int uninstallApp(String packageName);

    /**
     * Force a device reboot.
     *
     */
    public void reboot() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null reason asks PowerManager for a normal reboot; any failure, including missing
            // reboot permission, is only logged and the method returns normally.
            pm.reboot(null);
        } catch (Exception e) {
            Log.d("MclDroidJava", "Fail to reboot. Cause:" + e.getMessage());
        }
    }

    public void configureDateTime() {
        final MclParameterService paramService = MclEngineProxy.GetParameterService();
        if (paramService == null) {
            Log.e(TAG, "Cannot retrieve the parameter service.");
            return;
        }
        try {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AutoTime is written only when the parameter is present at all, so an absent key
            // leaves the device settings untouched rather than forcing the default of true.
            if (paramService.Get("DateTime.AutoTime", null) != null) {
                boolean automaticTime = paramService.GetAsBool("DateTime.AutoTime", true);
                // The automatic time zone and automatic time settings are always switched together
                // from the single AutoTime flag.
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.AUTO_TIME_ZONE, automaticTime ? 1 : 0);
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.AUTO_TIME, automaticTime ? 1 : 0);
            }
            final String timezone = paramService.Get("DateTime.TimeZone", null);
            // An empty TimeZone is treated like an absent one, so the current zone is kept.
            if (timezone != null && !"".equals(timezone)) {
                alarmMgr.setTimeZone(timezone);
            }
        } catch (SecurityException se) {
            Log.d(TAG, "Insufficient rights for settings Time Zone options");
        }
    }

    /**
     * Get the IMclAudioHelper instance corresponding to this OS.
     *
     * @return A reference to an IMclAudioHelper instance.
     */
    public IMclAudioHelper getAudioHelper() {
        return new MclAudioHelper(context);
    }

    /**
     * Lazy singleton without synchronization: concurrent first calls can each create and
     * initialize their own instance, and only the last assignment is kept.
     */
    public static AbstractAppManager getManager() {

        if (INSTANCE == null) {
            try {
                // The concrete manager is found by name at runtime, so the class must exist in the
                // build and have a public no-argument constructor.
                INSTANCE = (AbstractAppManager) Class.forName("com.evdazo.manager.AppManager").newInstance();
            } catch (InstantiationException e) {
                Log.e("APP MANAGER", "Cannot instantiate app manager implementation : instantiation exception", e);
            } catch (IllegalAccessException e) {
                Log.e("APP MANAGER", "Cannot instantiate app manager implementation : illegal access exception", e);
            } catch (ClassNotFoundException e) {
                Log.e("APP MANAGER", "Cannot instantiate app manager implementation : class not found exception", e);
            }

            // initialize runs only once, right after creation, and always with the application
            // context.
            INSTANCE.initialize(MclAndroidApplication.applicationContext);
        }
        return INSTANCE;
    }

    /**
     * Allows the dynamic loading of APPManager implementations
     *
     * @param context Context
     */
    public void initialize(Context context) {

        this.context = context;

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Apply the Kiosk mode requested by the "Kiosk.enabled" parameter of _.dpf.
     * Retried every second until the parameter service is available.
     *
     * @param context Context
     */
    public void setupKioskFromDPF(final Context context) {
        // Kiosk setup is skipped in the engine process; only the other process applies it.
        if (Const.isEngineProcess()) {
            Log.d(TAG_K, "setupKioskFromDPF in EngineProcess --> ignoring");
            return;
        }
        final MclParameterService paramService = MclEngineProxy.GetParameterService();
        if (paramService == null) {
            Log.d(TAG_K, "ParameterService not ready yet. Automatic Kiosk setup is delayed.");
            // Polls once per second on the main looper until the parameter service exists, with no
            // retry limit.
            bootCompleteHandler.postDelayed(() -> setupKioskFromDPF(context), 1000L);
        } else if (isKioskModeAvailable()) {
            // Kiosk.enabled defaults to "D", so a missing value falls into the "unspecified"
            // branch and changes nothing; only "Y" or "N", in any case, act.
            final String kioskEnabled = paramService.Get("Kiosk.enabled", "D");
            if ("Y".equalsIgnoreCase(kioskEnabled)) {
                Log.d(TAG_K, "Automatic Kiosk required from _.dpf.");
                // Enabling or disabling happens only on a state change, so repeated calls leave
                // the device as it is.
                if (!isKioskMode(context)) {
                    Log.d(TAG_K, "Automatic Kiosk  : enable it.");
                    enableKioskMode(context, MclAndroidApplication.getPreferredHomeKiosk());
                } else {
                    Log.d(TAG_K, "Automatic Kiosk  : already in KioskMode (do nothing).");
                }
            } else if ("N".equalsIgnoreCase(kioskEnabled)) {
                Log.d(TAG_K, "Automatic Kiosk forbidden from _.dpf.");
                if (isKioskMode(context)) {
                    Log.d(TAG_K, "Automatic Kiosk  : disabling it.");
                    disableKioskMode(context);
                } else {
                    Log.d(TAG_K, "Automatic Kiosk  : already disabled.");
                }
            } else {
                Log.d(TAG_K, "Automatic Kiosk unspecified : nothing to do");
            }
        } else {
            Log.d(TAG_K, "KioskMode not available on this device : nothing to do");
        }
    }

    public boolean isDeviceAdminEnabled() {
        return devicePolicyManager.isAdminActive(getDeviceAdminReceiver(context));
    }

    public ComponentName getDeviceAdminReceiver(Context context) {
        // The admin receiver always belongs to the launcher package, whatever package this code
        // runs in; the context argument is not used.
        return new ComponentName(Const.getLauncherPackageName(),
                "com.evdazo.android.common.util.admin.MclDeviceAdminReceiver");
    }

    /**
     * Disable the Kiosk Mode by clearing the preferred activities of this package.
     *
     * @param context Context
     */
    public void disableKioskMode(Context context) {
        // This clears only the preferred activities held by the calling package, which is how
        // kiosk mode is lifted by default.
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
    }

    /**
     * Release the manager instance.
     */
    public void release() {
        // do nothing by default
    }

    /**
     * Enable/disable the Home button.
     *
     * @param enable requested state
     * @return true if the operation was applied
     */
    public boolean enableHomeButton(boolean enable) {
        // The "enable" state is ignored by default.
        return false;
    }

    /**
     * Allow the Home button action even if forbidden by _.dpf.
     *
     * @return true if the application has forcing rights for home button action.
     */
    public boolean forceEnableHomeButton(boolean forceEnable) {
        // By default forcing makes no difference and behaves like a normal enableHomeButton call.
        return enableHomeButton(forceEnable);
    }

    /**
     * update the device time
     *
     * @param date : new device date
     * @return : state of the operation
     */
    public boolean setDeviceTime(Date date) {

        boolean status = false;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            // setTime takes milliseconds since the epoch; without the needed permission it throws
            // SecurityException and false is returned.
            am.setTime(date.getTime());
            status = true;
        } catch (SecurityException e) {
            Log.e("MclDroidJava", "SetTime failed due to insuffisant permission");
        } catch (Exception e) {
            Log.e("MclDroidJava", "SetTime failed due to :" + e.getMessage(), e);
        }

        return status;
    }

    /**
     * Central point to reinforce the kiosk mode after an application was started over a BackGround Activity.
     *
     * @param activity the resumed activity
     */
    public void onEngineResume(Activity activity) {
        // Kiosk mode is reapplied only when the Android kiosk is both in use and currently active,
        // so an app launched over the engine cannot leave it.
        if (this.isUsingAndroidKioskMode(activity) && this.isKioskMode(activity)) {
            ComponentName launcher = MclAndroidApplication.getPreferredHomeKiosk();
            this.enableKioskMode(activity, launcher);
        }
    }

    /**
     * @return a message to display when the user is blocked, or null by default.
     */
    public String getUserBlockedMessage() {
        return null;
    }

    /**
     * Allow the display of specific vendor warnings during AppManager initialization.
     *
     * @return A list of Warnings (empty list by default)
     */
    public List<Pair<String, String>> getWarnings() {
        return new ArrayList<Pair<String, String>>();
    }

    /**
     * Returns a map of addon id and versions which should not be deleted on startup
     */
    public Map<String, String> getDefaultAddons(Context context) {
        return new HashMap<String, String>();
    }

    /**
     * Returns list of all installed and valid add-ons on an engine
     */
    public List<AddonPackage> getInstalledAddons(Context context) {
        return AddonPackagesKt.getInstalledAddons(context);
    }

    public void onDesktopResume(Activity activity) {
        // nothing
    }

    /**
     * Result of an asynchronous or device operation: success is a Boolean, so it may also be null,
     * and retry is separate from it.
     */
    public static class OperationResult {
        private final boolean retry;
        private final String message;
        private final Boolean success;

        public OperationResult(boolean retry, String message, Boolean success) {
            this.retry = retry;
            this.message = message;
            this.success = success;
        }

        public boolean isRetry() {
            return retry;
        }

        public String getMessage() {
            return message;
        }

        public Boolean getSuccess() {
            return success;
        }
    }


    /**
     * Default action to process configuration profiles: not implemented.
     */
    public OperationResult applyConfigurationProfile(File mbn) {
        // The default rejects the profile without asking for a retry.
        return new OperationResult(false, "ZCG not implemented on this device",
                false);
    }

    public void setKioskMode(Context context, boolean enabled) {
        // nothing by default
    }

    public boolean grantPermission(final Context context, final String permissionPackage, final String permissionName) {
        // Without GRANT_RUNTIME_PERMISSIONS the call fails early and the reflective path is never
        // tried.
        if (!PermissionManager.checkPermission(context, "android.permission.GRANT_RUNTIME_PERMISSIONS")) {
            return false;
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            // Hidden API, reached through reflection
            final Method grantRuntimePermission =
                    packageManager.getClass().getMethod("grantRuntimePermission", String.class, String.class, UserHandle.class);
            // Grants for the current user only; any reflection or security failure is logged and
            // reported as false.
            grantRuntimePermission.invoke(packageManager, permissionPackage, permissionName, android.os.Process.myUserHandle());
            return true;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public boolean pinScreen(final Activity activity) {
        return false;
    }

    public boolean unpinScreen(final Activity activity) {
        return false;
    }

    public void cleanupInstallSessions(final Context context) {
        final PackageManager pm = context.getPackageManager();
        final PackageInstaller packageInstaller = pm.getPackageInstaller();
        // getMySessions returns only the sessions created by this installer.
        final List<PackageInstaller.SessionInfo> sessions = packageInstaller.getMySessions();
        for (final PackageInstaller.SessionInfo session : sessions) {
            final int sessionId = session.getSessionId();
            final String appPackageName = session.getAppPackageName();
            // A session for another package is logged as leaked, yet every session, ours or not,
            // is abandoned.
            if (!context.getPackageName().equals(appPackageName)) {
                Log.e(TAG, "PackageInstaller session " + sessionId + " for " + appPackageName + " leaked");
            }
            packageInstaller.abandonSession(sessionId);
        }
    }

    /**
     * Pre-process a hardware key event before it is dispatched.
     *
     * @param keyEvent hardware event
     * @return the event to dispatch (unchanged by default)
     */
    public KeyEvent PreTranslate(KeyEvent keyEvent) {

        return keyEvent;
    }

    /**
     * Translate a hardware key event to a button code.
     *
     * @param keyEvent hardware event
     * @return keyCode defined at: http://developer.android.com/reference
     * @see KeyEvent
     */
    public int TranslateToMBButton(KeyEvent keyEvent) {

        return 0;
    }

    /**
     * Allows to invoke the exit hook.
     *
     * @param activity MclFormActivity
     * @return true if a hook is executed
     */
    public boolean executeExitHook(Activity activity) {
        // Default is to do nothing and return false.
        return false;
    }

    /**
     * Set the default launcher (global, i.e. for all users).
     *
     * @param className The full class name of the target activity in the launcher.
     */
    public abstract void setDefaultLauncher(String className);

    /**
     * Enable the Kiosk Mode for the given launcher.
     *
     * @param context   The context of the native launcher (DesktopActivity).
     * @param launcher  Details of the launcher flagged as a custom HOME
     */
    public void enableKioskMode(Context context, ComponentName launcher) {
        /* To be overloaded in the Engine */
    }

    /**
     * Check if the Kiosk Mode enabled for the given launcher.
     *
     * @param context The context of the native launcher (DesktopActivity).
     */
    public boolean isKioskMode(Context context) {
        /* To be overloaded in the Engine */
        return false;
    }

    /**
     * Query the OS to find out whether the Kiosk mode is available on this configuration.
     */
    public boolean isKioskModeAvailable() {
        /* To be overloaded in the Engine */
        return false;
    }

    /**
     * Tell whether the Android kiosk mode is used.
     */
    public boolean isUsingAndroidKioskMode(Context context) {
        /* To be overloaded in the Engine */
        return false;
    }

    /**
     * Remove all applications from the "Recents" panel whenever the desktop is displayed.
     *
     * @param context reference to the currently running application
     * @return true if the operation was successful.
     */
    public boolean clearRecentApps(Context context) {
        return false;
    }

    /**
     * Clear the recent applications only when in Kiosk mode.
     *
     */
    public boolean clearRecentAppsIfRequired(Context context) {
        // Recent apps are cleared only in kiosk mode; otherwise false is returned without trying.
        if (isKioskMode(context))
            return clearRecentApps(context);
        return false;
    }

    /**
     * Returns whether the standard (old) Desktop is the default one.
     *
     * @param ctx Context
     * @return true if this package is the default launcher
     */
    public static boolean isDesktopActivityDefaultLauncher(Context ctx) {
        return isDefaultLauncher(ctx, ctx.getPackageName());
    }

    public static boolean isDefaultLauncher(Context context, String pkgToCheck) {
        // The returned list is discarded; this call has no effect on the result.
        getAllLaunchers(context);
        List<ComponentName> prefActivities = new ArrayList<ComponentName>();
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_HOME);
        launcherFilter.addCategory(Intent.CATEGORY_DEFAULT);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(launcherFilter);
        // Only preferred HOME activities registered by pkgToCheck are collected.
        context.getPackageManager().getPreferredActivities(filters, prefActivities, pkgToCheck);

        // The package counts as default only if it holds exactly one preferred HOME activity;
        // contains rather than equals also accepts package names that include pkgToCheck.
        return prefActivities.size() == 1 && prefActivities.get(0).getPackageName().contains(pkgToCheck);
    }

    public static ArrayList<android.content.pm.ApplicationInfo> getAllLaunchers(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ArrayList<android.content.pm.ApplicationInfo> appLaunchers = new ArrayList<android.content.pm.ApplicationInfo>();
        // Lists every activity able to handle HOME, whether or not it is the default; one entry
        // per activity, so a package can appear more than once.
        for (ResolveInfo resolveInfo : (ArrayList<ResolveInfo>) context.getPackageManager()
            .queryIntentActivities(intent, 0)) {
            appLaunchers.add(resolveInfo.activityInfo.applicationInfo);
        }
        return appLaunchers;
    }

    public String getESN() {
        return "";
    }

    public String getIMEI() {
        return "";
    }

    public String getKnoxVersion() {
        return "NONE";
    }

    /**
     * Fetches the named variable from the device itself
     */
    public String getNamedVariableValue(String name) {
        return "?";
    }

    /**
     * Callback called when the engine runtime is available.
     */
    public void onRuntimeInitialized() {
        // nothing
    }

    public void onBeforeStartExternalApp(final Intent intent, final Activity caller) {
        // nothing
    }

    /**
     * Fetch the date of the device's system clock.
     *
     * @return the formatted date, "N/A" by default.
     */
    public String getSysDeviceDate() {
        return "N/A";
    }

    /**
     * Fetch the battery's serial number
     *
     * @return string
     */
    public String getBatterySerialNumber() {
        return "N/A";
    }

    /**
     * Fetch the year of manufacturing
     *
     * @return string
     */
    public String getBatteryManufacturingDate() {
        return "N/A";
    }

    /**
     * Fetch the number of charge cycle
     *
     * @return string
     */
    public String getBatteryChargeCycles() {
        return "N/A";
    }

    /**
     * Computes the battery's health
     *
     * @return an int between [0 - 100]
     */
    public int getBatteryHealth() {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        final Intent batt = MclAndroidApplication.getAppContext().registerReceiver(null, ifilter,
            Context.RECEIVER_EXPORTED);
        final int health = batt.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

        // Health is reduced to two values: GOOD gives 100, every other state, including unknown,
        // gives 0.
        return health == BatteryManager.BATTERY_HEALTH_GOOD ? 100 : 0;
    }

    /**
     * Fetch the constructor's software version.
     * @return a string with the software version delivered by the manufacturer or null if not implemented
     */
    public String getConstructorSoftwareVersion() {
        return null;
    }

    /**
     * Fetch the constructor's software label.
     * @return a string with the software label delivered by the manufacturer or null if not implemented
     */
    public String getConstructorSoftwareLabel() {
        return null;
    }

    /**
     * @return true if activation of extra privileges is needed.
     */
    public boolean activationOfExtraPrivilegeNeeded() {
        return false;
    }

    /**
     * Request the activation of needed extra privileges.
     *
     * @param activity The currently active Android activity
     */
    public void requestExtraPrivileges(final Activity activity) {
        // Do nothing;
    }

    /**
     * Request the activation of needed extra privileges unconditionally.
     *
     * @param activity The currently active Android activity
     */
    public void requestExtraPrivilegesUnconditionnaly(final Activity activity) {
        // Do nothing;
    }

    /**
     * React when a PDK builder is about to install a PDP at boot time.
     * @param existingPkg full reference of the already installed PDK (takes the split APK approach into account)
     *                    null if nothing installed yet
     * @param newPkg full reference of the PDK that will be installed
     */
    public void preInstallHook(PackageInfo existingPkg, PackageInfo newPkg) {
        // nothing by default
    }

    /**
     * Tell whether the engine can really give up its responsibility in the SetTime feature
     */
    public boolean engineCanSetTime() {
        return true;
    }

	/**
     * Tell whether the given system configuration needs to set the Time Zone on the system,
     * because it was not configured.
     * @return false if a <code>DateTime.TimeZone</code> must be set
     */
    public boolean isTimeZoneCorrect() {
        return true;
    }

    /**
     * Tell whether proxy authentication is supported.
     */
    public boolean hasProxyAuthSupport() {
        return false;
    }

    /**
     * Configure the global proxy.
     *
     * @return true if configuration accepted, false otherwise.
     */
    public boolean configureGlobalProxy(String host, int port, String user, String pwd, String exc, String pac) {
        return false;
    }

    /**
     * Use a device specific procedure of WiFi access configuration.
     *
     * @return 0 if OK, -1 for no API, a positive integer for any other error.
     */
    public int setupWifi(String ssid, String WPA_PSK, String key_mgmt, String secretKeyWep, int wepINdex,
                         String idChooser, String certAlias, String privateKeyCertAlias,
                         String anonymousIdentity) {
        // -1 means no device-specific Wi-Fi API; subclasses return 0 for success.
        return -1;
    }
}
