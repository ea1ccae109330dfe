/*
 * Builds periodic JobScheduler jobs from parameter-service settings and schedules them against one
 * service component in the engine package, with one job for each comma-separated entry of
 * TASK.appCode. A single shared instance is created by init(), whose constructor runs
 * loadJobs(true); get() only returns an instance that already exists. loadJobs returns early when
 * the service is absent. Otherwise it builds every JobInfo, folds a hash of each one's parceled
 * bytes into a fingerprint, and cancels and reschedules only when forced or when the fingerprint
 * changed. PackageUpgradeReceiver forces a reload when a broadcast names the engine package.
 */
package com.evdazo.android.mcllauncher.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclParameterService;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.intent.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class allows to schedule jobs that are run by the JobScheduler.
 * Jobs are read from MCL
 */
public class MclJobScheduler {
    final String TAG = MclJobScheduler.class.getSimpleName();
    /**
     * Set once by init() and never cleared here, so every later init() or get() returns the same
     * object.
     */
    private static MclJobScheduler mclJobScheduler = null;
    private Context applicationContext;
    /**
     * Fingerprint of the last job set that was fully scheduled; -1 never equals the 0 an empty job
     * set produces, so a non-forced call still reschedules after a reset.
     */
    private int hashCode = -1;
    /**
     * Passed to getChangedPackages so that each call reports only package changes made since the
     * previous call.
     */
    private int changedPackagesSequenceNumber = 0;

    private MclJobScheduler(Context context) {
        // Only the application context is kept, so a short-lived context passed to init() is not
        // retained by the singleton.
        applicationContext = context.getApplicationContext();
        loadJobs(true);
    }

    /**
     * Not synchronized; once an instance exists, the context argument is ignored.
     */
    public static MclJobScheduler init(Context context) {
        if (mclJobScheduler != null) {
            return mclJobScheduler;
        }
        mclJobScheduler = new MclJobScheduler(context);
        return mclJobScheduler;
    }

    public static MclJobScheduler get() {
        if (mclJobScheduler == null) throw new IllegalStateException("MclJobScheduler.init() was not called");
        return mclJobScheduler;
    }

    /**
     * Loads a new set of scheduling jobs.
     * @param force When true, indicates to force the jobscheduler to be restarted
     */
    public void loadJobs(boolean force) {
        Log.d(TAG, "loadJobs(" + force + ")");
        ComponentName component = new ComponentName(Const.getEnginePackageName(), "com.evdazo.android.jobscheduler.MclJobEngineService");
        PackageManager packageManager = applicationContext.getPackageManager();

        // check if the job engine is installed
        ChangedPackages changedPackages = packageManager.getChangedPackages(changedPackagesSequenceNumber);
        if (changedPackages != null) {
            // A reinstalled or updated engine invalidates the fingerprint, so the next comparison
            // differs even when the settings are unchanged.
            if (changedPackages.getPackageNames().contains(component.getPackageName())) {
               hashCode = -1;
            }
            changedPackagesSequenceNumber = changedPackages.getSequenceNumber();
        }
        try {
            // Throws when the job service is not installed; the early return then leaves any jobs
            // already scheduled untouched.
            packageManager.getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // job service is installed, load jobs
        List<JobInfo> jobs = new ArrayList<>();
        MclParameterService parameterService = MclEngineProxy.GetParameterService();
        // For example "A, B" gives app codes "A" and "B" after trimming, with job ids 0 and 1; an
        // empty entry such as in "A,,B" still yields a job.
        String taskAppCode = parameterService.Get("TASK.appCode",null);
        int newHashCode = 0;
        if (taskAppCode != null && !taskAppCode.isEmpty()) {
            String[] taskAppCodes = taskAppCode.split(",");
            int taskId = 0;
            for (String appCode : taskAppCodes) {
                appCode = appCode.trim();

                // The job id is the entry's position in the list, so reordering the codes changes
                // which id each code gets.
                JobInfo.Builder builder = new JobInfo.Builder(taskId++, component);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("app_code", appCode);
                String taskParameterKey = "TASKPARAM." + appCode;
                String appsDir = parameterService.Get(taskParameterKey + ".appsdir", null);
                // A configured appsdir is resolved with the "<MCL>" prefix; otherwise the default
                // MCL apps directory path is used.
                bundle.putString("apps_dir", appsDir != null ? MclEngineProxyHelper.resolvePathOrAlias("<MCL>" + appsDir) : FileUtils.getMclAppsDirectory().getAbsolutePath());
                String skipTaskWhenAppRunning = parameterService.Get(taskParameterKey + ".SkipTaskWhenAppRunning", "");
                bundle.putString("SkipTaskWhenAppRunning", skipTaskWhenAppRunning);

                String networkType = parameterService.Get(taskParameterKey + ".networkType", "None");
                // Unrecognised values, including the default "None", keep NETWORK_TYPE_NONE;
                // CELLULAR falls back to ANY below Android P, and METERED maps to the cellular
                // constant.
                int jobNetworkType = JobInfo.NETWORK_TYPE_NONE;
                if ("ANY".equalsIgnoreCase(networkType)) {
                    jobNetworkType = JobInfo.NETWORK_TYPE_ANY;
                } else if ("CELLULAR".equalsIgnoreCase(networkType)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        jobNetworkType = JobInfo.NETWORK_TYPE_CELLULAR;
                    } else {
                        jobNetworkType = JobInfo.NETWORK_TYPE_ANY;
                    }
                } else if ("UNMETERED".equalsIgnoreCase(networkType)) {
                    jobNetworkType = JobInfo.NETWORK_TYPE_UNMETERED;
                } else if ("METERED".equalsIgnoreCase(networkType)) {
                    jobNetworkType = JobInfo.NETWORK_TYPE_CELLULAR;
                } else if ("NOT_ROAMING".equalsIgnoreCase(networkType)) {
                    jobNetworkType = JobInfo.NETWORK_TYPE_NOT_ROAMING;
                }
                builder.setRequiredNetworkType(jobNetworkType);

                builder.setExtras(bundle);
                long interval = parameterService.GetAsLong(taskParameterKey + ".interval", 60L);
                // The interval is in minutes: the default 60 gives a period of 3,600,000 ms and a
                // flex of 180,000 ms, and an interval of 15 gives 900,000 ms and 45,000 ms.
                builder.setPeriodic(60000 * interval, 3000 * interval);
                boolean isIdle = parameterService.GetAsBool(taskParameterKey + ".deviceIdle", false);
                builder.setRequiresDeviceIdle(isIdle);
                // Backoff is set only for jobs that do not require idle, because JobInfo.Builder
                // rejects a backoff policy on idle-mode jobs; a delay of 0 keeps the system
                // default.
                if (!isIdle) {
                    long backOffDelay = parameterService.GetAsLong(taskParameterKey + ".backoffDelay", 0L);
                    if (backOffDelay > 0) {
                        // Any value starting with "E" in any case, such as "exp", selects
                        // exponential; anything else, such as "Linear", selects linear.
                        int policy = (parameterService.Get(taskParameterKey + ".backoffPolicy", "E").toUpperCase(Locale.ROOT).startsWith("E")) ? JobInfo.BACKOFF_POLICY_EXPONENTIAL : JobInfo.BACKOFF_POLICY_LINEAR;
                        builder.setBackoffCriteria(backOffDelay, policy);
                    }
                }
                builder.setRequiresCharging(parameterService.GetAsBool(taskParameterKey + ".charging", false));
                builder.setRequiresBatteryNotLow(parameterService.GetAsBool(taskParameterKey + ".batteryNotLow", false));
                JobInfo info = builder.build();
                jobs.add(builder.build());

                Parcel parcel = Parcel.obtain();
                info.writeToParcel(parcel,0);
                // The XOR of the per-job hashes forms the fingerprint that is compared with
                // hashCode below.
                newHashCode ^= Arrays.hashCode(parcel.marshall());
                parcel.recycle();
            }
        }

        if (force || hashCode != newHashCode) {
            JobScheduler jobScheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll also removes jobs whose ids are no longer configured, for example id 2
            // after the list shrinks from three codes to two.
            jobScheduler.cancelAll();
            // Left at 0 if scheduling throws partway, so a later non-forced call reschedules
            // unless the new set also hashes to 0.
            hashCode = 0;
            try {
                for (JobInfo job : jobs) {
                    jobScheduler.schedule(job);
                }
            }
            catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return;
            }
            hashCode = newHashCode;
        }
    }

    /**
     * Inner class to detect when the engine package is (re)installed.
     */
    public static class PackageUpgradeReceiver extends BroadcastReceiver {
        final String TAG = "PackageUpgradeReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "OnReceive: " + intent.getAction());
            Uri intentData = intent.getData();
            // For package broadcasts the data URI's scheme-specific part is the package name;
            // init() here also covers the case where the app had not created the scheduler yet.
            if (intentData.getSchemeSpecificPart().equals(Const.getEnginePackageName())) {
                MclJobScheduler.init(context).loadJobs(true);
            }
        }
    }
}
