/*
 * Runs kiosk mode on Android's lock task (screen pinning) through DevicePolicyManager, keeping the
 * kiosk flag and the lock task allow list in a preference file that lives in the launcher package.
 * enableKioskMode and disableKioskMode pin or unpin an Activity, then store the flag and set or
 * clear the persistent Home activity. Before an external app starts in kiosk mode, the packages
 * that resolve its intent are added to the allow list and remembered. They are taken out again on
 * the next desktop or engine resume. The first desktop resume of an instance also calls
 * setupKioskFromDPF before anything else.
 */
package com.evdazo.android.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterService;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.commons.addon.util.AddonPackage;
import com.evdazo.intent.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractScreenPinAppManager extends AbstractAppManager {

    private static final String TAG = AbstractScreenPinAppManager.class.getSimpleName();

    /**
     * Packages added to the lock task list for an external app being started. They are
     * removed again when the desktop or the engine resumes.
     */
    private List<String> temporaryAllowedPackage;
    /**
     * Opened through the launcher package's context, so the kiosk flag and the stored lock task
     * list sit in that package's storage whatever app calls in.
     */
    private static final String SHARED_PREFERENCES = "appManager_shared_preferences";
    private static final String IS_KIOSK_MODE_PREF_KEY = "isKioskMode";
    /**
     * Starts true and is cleared on the first onDesktopResume, so setupKioskFromDPF runs once per
     * instance.
     */
    private boolean justBoot;

    public AbstractScreenPinAppManager() {
        temporaryAllowedPackage = new ArrayList<>();
        justBoot = true;
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Only in the agent context, and only when the stored flag is already on, the kiosk Home
        // is applied again as the persistent preferred Home.
        if (Const.isAgentContext()) {
            if (isKioskMode(context)) {
                setDefaultHomeActivity(context, MclAndroidApplication.getPreferredHomeKiosk());
            }
        }
    }


    /**
     * createPackageContext throws NameNotFoundException when the launcher package is missing;
     * every caller here catches it and falls back to false, an empty list or a log line.
     */
    protected SharedPreferences getAppManagerSharedPref(Context context) throws PackageManager.NameNotFoundException {
        String launcherPackage = Const.getLauncherPackageName();
        Context launcherContext = context.createPackageContext(launcherPackage, 0);
        return launcherContext.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

    }

    @Override
    public boolean isKioskMode(Context context) {
        try {
            SharedPreferences sharedPreferences = getAppManagerSharedPref(context);
            return sharedPreferences.getBoolean(getPrefKey(), false);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot retrieve isKioskMode from shared preferences, wrong package name:" + Const.getLauncherPackageName());
            return false;
        }
    }

    @Override
    public void setKioskMode(Context context, boolean isKioskOn) {
        setKioskModePref(context, isKioskOn);
    }

    /**
     * commit() writes synchronously, so a following isKioskMode sees the new value; if the
     * launcher package is missing, only a log line is written and the stored flag is unchanged.
     */
    protected void setKioskModePref(Context context, boolean isKioskOn) {
        try {
            SharedPreferences sharedPreferences = getAppManagerSharedPref(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getPrefKey(), isKioskOn);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot retrieve isKioskMode from shared preferences, wrong package name");
        }
    }

    @Override
    public boolean isUsingAndroidKioskMode(Context context) {
        return true;
    }

    @Override
    public boolean isKioskModeAvailable() {
        // True only when the launcher package is the device owner.
        return isDeviceOwner();
    }

    @Override
    public void enableKioskMode(Context context, ComponentName preferredHomeKiosk) {
        // An Activity is required because pinScreen calls startLockTask on it; the flag and Home
        // are changed only if pinScreen returns true, and any other context logs and changes
        // nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (pinScreen(activity)) {
                setKioskModePref(context, true);
                setDefaultHomeActivity(context, preferredHomeKiosk);
            }
        } else {
            Log.wtf("Kiosk failure", "Cannot enable kiosk. Activity is required",new RuntimeException("Trace me"));
        }
    }

    /**
     * Checks the launcher package name, whereas pinScreen and setDefaultHomeActivity check the
     * package of the context they are given.
     */
    private boolean isDeviceOwner() {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDPM != null && mDPM.isDeviceOwnerApp(Const.getLauncherPackageName());
    }

    @Override
    public void disableKioskMode(Context context) {
        // unpinScreen always returns true, so for an Activity the flag is always cleared and the
        // persistent Home removed; a non-Activity context does nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (unpinScreen(activity)) {
                setKioskModePref(context, false);
                clearDefaultHomeActivity(context, MclAndroidApplication.getPreferredHomeKiosk());
            }
        }
    }

    /**
     * Returns the name of the Device Administrator used by this AppManager.
     */
    @Override
    public ComponentName getDeviceAdminReceiver(Context context) {
        return new ComponentName(Const.getLauncherPackageName(), "com.evdazo.android.mcllauncher.AdminReceiver");
    }

    @Override
    public void onBeforeStartExternalApp(Intent intent, Activity activity) {
        // Packages are only added when the stored kiosk flag is on and the launcher is device
        // owner.
        super.onBeforeStartExternalApp(intent, activity);
        /**
         * With the launcher app, perform this only if we have device owner permission
         */
        if (isKioskMode(context)) {
            if (isDeviceOwner()) {
                addTemporaryAllowedPackage(intent);
            }
        }
    }

    @Override
    public void onDesktopResume(Activity activity) {
        // Done before the superclass call, and only on the first desktop resume.
        if (justBoot) {
            justBoot = false;
            setupKioskFromDPF(activity);
        }
        super.onDesktopResume(activity);
        /**
         * With the launcher app, perform this only if we have device owner permission
         */
        if (isDeviceOwner()) {
            // Drops the packages added for the last external app launch, so returning to the
            // desktop shrinks the allow list again.
            removeTemporaryAllowedPackage();
        }
        if (isKioskMode(activity)) {
            // pinScreen returns at once if lock task mode is already active, so repeated resumes
            // are cheap.
            pinScreen(activity);
        }
    }

    @Override
    public void onEngineResume(Activity activity) {
        super.onEngineResume(activity);
        // Unlike onDesktopResume, this cleans up the allow list but does not pin again.
        if(isDeviceOwner()) {
            removeTemporaryAllowedPackage();
        }
    }

    /**
     * If no activity resolves the intent, the stored list is left untouched.
     */
    private void addTemporaryAllowedPackage(Intent intent) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDPM != null) {
                ComponentName adminName = AbstractAppManager.getManager().getDeviceAdminReceiver(context);
                // The previous temporary set is forgotten here, before the new one is built.
                temporaryAllowedPackage.clear();
                String[] currentAllowedPackageArray = getLockTaskPackages();
                List<String> allowedPackages = new ArrayList<>(Arrays.asList(currentAllowedPackageArray));

                for (ResolveInfo resolveInfo : activities) {
                    // Only packages not already stored are recorded as temporary, so later removal
                    // never drops a package that was allowed before. Example: stored [a, b],
                    // intent resolves to b and c, giving allowed [a, b, c] and temporary [c].
                    if (resolveInfo.activityInfo != null && !allowedPackages.contains(resolveInfo.activityInfo.packageName)) {
                        allowedPackages.add(resolveInfo.activityInfo.packageName);
                        temporaryAllowedPackage.add(resolveInfo.activityInfo.packageName);
                    }
                }
                // setLockTaskPackages also appends the permanently allowed packages before saving.
                setLockTaskPackages(allowedPackages, mDPM, adminName);
            }
        }
    }

    /**
     * Nothing happens when no temporary packages are recorded, and the record is cleared only when
     * DevicePolicyManager is available.
     */
    private void removeTemporaryAllowedPackage() {
        if (temporaryAllowedPackage.size() > 0) {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminName = AbstractAppManager.getManager().getDeviceAdminReceiver(context);

            if (mDPM != null) {
                String[] currentAllowedPackageArray = getLockTaskPackages();
                List<String> allowedPackages = new ArrayList<>(Arrays.asList(currentAllowedPackageArray));
                for (String packageName : temporaryAllowedPackage) {


                    if (allowedPackages.contains(packageName)) {
                        allowedPackages.remove(packageName);
                    }
                }
                // The permanent packages are added back inside setLockTaskPackages, so a temporary
                // package that is also permanent stays allowed.
                setLockTaskPackages(allowedPackages, mDPM, adminName);
                temporaryAllowedPackage.clear();
            }
        }
    }

    private String[] getLockTaskPackages() {
        try {
            // Read from the stored set, so the array order follows the set, not the order the
            // packages were added.
            Set<String> stringSet = getAppManagerSharedPref(context).getStringSet("lock_task_packages", Collections.EMPTY_SET);
            return stringSet.toArray(new String[0]);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return new String[0];
        }
    }

    /**
     * Mutates the list passed in by appending missing permanent packages; the device policy is
     * updated only after commit() succeeds, keeping the stored list and the applied list in step.
     */
    private boolean setLockTaskPackages(List<String> newAllowedPackages, DevicePolicyManager mDPM, ComponentName adminName) {
        List<String> kioskPackages = getPermanentlyAllowedPackages();
        for (String kioskPackage : kioskPackages) {
            if (!newAllowedPackages.contains(kioskPackage)) {
                newAllowedPackages.add(kioskPackage);
            }
        }

        // The list is stored in shared preferences and applied only once it has been saved.
        try {
            SharedPreferences.Editor editor = getAppManagerSharedPref(context).edit();
            editor.putStringSet("lock_task_packages", new HashSet<>(newAllowedPackages));
            boolean setVal = editor.commit();
            if (setVal) {
                // The stored copy is a HashSet, but the array given to the device policy comes
                // from the list and may keep duplicates it already held.
                mDPM.setLockTaskPackages(adminName, newAllowedPackages.toArray(new String[0]));
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }


    }

    @Override
    public boolean pinScreen(Activity context) {
        // Already locked returns true straight away, without reapplying the allow list or the lock
        // task features.
        if (isAppInLockTaskMode(context)) {
            return true;
        }

        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminName = AbstractAppManager.getManager().getDeviceAdminReceiver(context);
        if (mDPM != null) {
            if (mDPM.isDeviceOwnerApp(context.getPackageName())) {
                List<String> allowedPackages = getPermanentlyAllowedPackages();
                // Replaces the stored list with the permanent packages alone, dropping any
                // temporary ones still stored.
                setLockTaskPackages(allowedPackages, mDPM, adminName);

                //set lock task features if android 9.0++
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    MclParameterService parameterService = MclEngineProxy.GetParameterService();
                    // On API 28 and later: Kiosk.AllowNotifications (default false) gives Home,
                    // global actions and notifications; otherwise Kiosk.DisableHome set to false
                    // (default true) gives Home and global actions; otherwise only global actions.
                    // With no parameter service, the last case applies.
                    if (parameterService != null && parameterService.GetAsBool("Kiosk.AllowNotifications", false)) {
                        mDPM.setLockTaskFeatures(adminName, DevicePolicyManager.LOCK_TASK_FEATURE_HOME |
                                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS |
                                DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS);

                    } else //allow home if not restricted
                        if (parameterService != null && !parameterService.GetAsBool("Kiosk.DisableHome", true)) {
                            mDPM.setLockTaskFeatures(adminName, DevicePolicyManager.LOCK_TASK_FEATURE_HOME |
                                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);

                        } else {
                            mDPM.setLockTaskFeatures(adminName, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
                        }


                }
            } else {
                Log.d(TAG, "This app is not the device owner!");
            }
        }

        // Retry with a 1000 ms delay between attempts
        try {
            if (mDPM != null) {
                // Lock task is attempted only if this package is on the permitted list applied
                // above.
                if (mDPM.isLockTaskPermitted(context.getPackageName())) {
                    try {
                        // getAndDecrement is checked against 0, so attempts run while the counter
                        // reads 5, 4, 3, 2, 1, 0: at most six startLockTask calls, shared by the
                        // exception retries and the delayed post below.
                        final AtomicInteger retriesLeft = new AtomicInteger(5);
                        // Posts to the Looper of the calling thread, so the caller needs one
                        // (normally the main thread).
                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (retriesLeft.getAndDecrement() >= 0) {
                                        context.startLockTask();
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "", e);
                                    // A retry is scheduled only when startLockTask throws.
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        };

                        runnable.run();
                        if (!isAppInLockTaskMode(context)) {
                            // One more delayed attempt if the first call neither threw nor left
                            // the app locked.
                            handler.postDelayed(runnable, 1000);
                        }

                        // True means lock task was permitted and attempted, not that it is active
                        // yet.
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }

        // Reached when DevicePolicyManager is missing, lock task is not permitted or setup threw.
        return false;
    }

    /**
     * Combines the installed addon packages, the phone and dialer packages when Kiosk.PhoneEnabled
     * is true (default), the comma-separated entries of Kiosk.AllowedApps after trimming (for
     * example "a, b" gives a and b), and the app's own packages: the client package in the client
     * context, otherwise the agent and engine packages.
     */
    private List<String> getPermanentlyAllowedPackages() {
        List<AddonPackage> addons = getInstalledAddons(context);
        List<String> kioskApps = new ArrayList<>();

        for (AddonPackage addonPackage : addons) {
            kioskApps.add(addonPackage.getPackageName());
        }
        MclParameterService parameterService = MclEngineProxy.GetParameterService();
        if (parameterService != null) {
            if (parameterService.GetAsBool("Kiosk.PhoneEnabled", true)) {
                kioskApps.add("com.android.phone");
                kioskApps.add("com.android.dialer");
            }
            String str = parameterService.Get("Kiosk.AllowedApps", null);
            if (str != null && str.trim().length() > 0) {
                String[] appArr = str.split(",");
                for (String ap : appArr) {
                    ap = ap.trim();

                    kioskApps.add(ap);

                }
            }
        }
        if (Const.isClientContext()) {
            kioskApps.add(Const.getClientPackageName());
        } else {
            kioskApps.add(Const.getAgentPackageName());
            kioskApps.add(Const.getEnginePackageName());
        }
        return kioskApps;
    }

    @Override
    public boolean unpinScreen(Activity context) {
        // Returns true whether or not lock task mode was active, so callers always treat unpinning
        // as successful.
        if (isAppInLockTaskMode(context)) {
            context.stopLockTask();

        } else {
            Log.e(TAG, "Cannot disable is lock is already not enabled.");
        }

        return true;
    }


    /**
     * Requires an active admin and the calling package as device owner; clears the persistent
     * preferred activities of both the launcher and the target package, then makes the target the
     * persistent handler of MAIN with DEFAULT and HOME. True only when all of this runs.
     */
    protected static boolean setDefaultHomeActivity(Context context, ComponentName preferredHomeActivity) {

        ComponentName mAdminName = getManager().getDeviceAdminReceiver(context);
        // mAdminName identifies the device administrator
        DevicePolicyManager mDPM = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM != null && mDPM.isAdminActive(mAdminName)) {
            if (mDPM.isDeviceOwnerApp(context.getPackageName())) {
                final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
                homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
                homeFilter.addCategory(Intent.CATEGORY_HOME);

                try {
                    if (preferredHomeActivity != null) {
                        //set the preferred activity as default Home
                        mDPM.clearPackagePersistentPreferredActivities(mAdminName,
                                Const.getLauncherPackageName());

                        mDPM.clearPackagePersistentPreferredActivities(mAdminName,
                                preferredHomeActivity.getPackageName());

                        mDPM.addPersistentPreferredActivity(mAdminName, homeFilter, preferredHomeActivity);
                        return true;
                    } else {
                        Log.e(TAG, "Fail to set default Home: preferred home was not given");
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "Fail to set default Home: the Agent is probably not device-owner", e);
                }
                return false;
            } else {
                Log.e(TAG, "This app is not the device owner!");
                return false;
            }
        } else {
            Log.e(TAG, "This app is not a device admin!");
            return false;
        }
    }


    /**
     * Makes the same admin and owner checks, then clears the persistent preferred activities of
     * the launcher and of the given package, leaving Home selection to the system;
     * preferredHomeActivity must be non-null.
     */
    protected static boolean clearDefaultHomeActivity(Context context, ComponentName preferredHomeActivity) {
        ComponentName mAdminName = getManager().getDeviceAdminReceiver(context);
        // mAdminName identifies the device administrator
        DevicePolicyManager mDPM = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!mDPM.isAdminActive(mAdminName)) {
            Log.e(TAG, "This app is not a device admin!");
            return false;
        }

        if (!mDPM.isDeviceOwnerApp(context.getPackageName())) {
            Log.e(TAG, "This app is not the device owner!");
            return false;
        }

        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        homeFilter.addCategory(Intent.CATEGORY_HOME);

        try {
            //clear the persistent default Home
            mDPM.clearPackagePersistentPreferredActivities(mAdminName,
                    Const.getLauncherPackageName());

            mDPM.clearPackagePersistentPreferredActivities(mAdminName,
                    preferredHomeActivity.getPackageName());
            return true;


        } catch (SecurityException e) {
            Log.e(TAG, "Fail to remove default Home : the Agent is probably not device-owner", e);
        }
        return false;
    }

    private boolean isAppInLockTaskMode(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Any state other than NONE counts, so both locked and pinned states count as being in
        // lock task mode.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Subclasses can override this to keep their kiosk flag under another key in the same
     * preference file.
     */
    protected String getPrefKey() {
        return IS_KIOSK_MODE_PREF_KEY;
    }

}
