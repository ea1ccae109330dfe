/*
 * Installs an APK file or uninstalls an installed package, either silently or through the system's
 * own install and uninstall screens, and reports failures to the MclEnvironment as error codes.
 * Settings come from a SmartCollection or from the direct constructor. In silent mode, execute
 * first asks the background engine over RPC when running in the engine context, then falls back to
 * local calls. The local calls try the app manager first, then either a PackageInstaller session
 * or the hidden PackageManager.deletePackage method found by reflection. A silent uninstall
 * through deletePackage shares the static SUCCESS flag and MONITOR lock with an
 * InstallProgressWatcher thread, which polls the package manager until the package is gone or the
 * timeout passes. Every execute call ends by broadcasting a desktop refresh intent.
 */
package com.evdazo.android.comm.instruction;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.android.rpc.IBackgroundEngineProvider;
import com.evdazo.android.service.activitywrapper.ExternalActivityWrapper;
import com.evdazo.intent.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SXAInstruction extends AbstractInstruction {
    private static final String TAG = "MCLDJ-SXA";
    /**
     * Lock that uninstallWithoutPromptUsingPM waits on and that the watcher thread notifies when
     * it ends; being static, it is shared by every instance.
     */
    private static final Object[] MONITOR = new Object[0];
    /**
     * Outcome written by the watcher thread: true when the watched package reached the target
     * state before the timeout. It is static, so it is reset to false before each watch starts.
     */
    private static final AtomicBoolean SUCCESS = new AtomicBoolean(false);
    /**
     * All three default to true; the SmartCollection constructor overwrites each of them from its
     * parameters.
     */
    private boolean isInstall = true, silentMode = true, deleteAfterInstall = true;
    /**
     * Holds an APK file path when installing and a package name when uninstalling.
     */
    String filePathOrPackageName;
    /**
     * Milliseconds; passed to the remote engine and to every local wait and watcher.
     */
    private long watchTimeout;

    public SXAInstruction(SmartCollection params) {
        super(params);
        // Parameter 1 selects the mode: "I" in any case means install, any other value uninstall,
        // and a missing value defaults to "I"; for example "u" gives an uninstall.
        isInstall = params.safeGetString(1, "I").equalsIgnoreCase("I");
        if (isInstall) {
            // When MCL function parameters are present, parameter 2 is resolved through
            // GetParamAsFilename; otherwise the raw string goes through
            // MclEngineProxy.GetFileLocation.
            if (params.getMclFunctionParams() != null) {
                filePathOrPackageName = params.getMclFunctionParams().GetParamAsFilename(2, true, "");
            } else {
                filePathOrPackageName = MclEngineProxy.GetFileLocation(params.safeGetString(2, ""));
            }
        } else {
            // For an uninstall, parameter 2 is taken verbatim as the package name.
            filePathOrPackageName = params.safeGetString(2, "");
        }
        // Parameter 3 is the wait timeout in milliseconds, defaulting to 60000.
        watchTimeout = params.safeGetLong(3, 60000);
        // Parameter 4: "Y" (the default) selects silent mode, and any other value selects the
        // interactive prompt.
        silentMode = params.safeGetString(4, "Y").equalsIgnoreCase("Y");
        // Parameter 5: "Y" (the default) deletes the APK after a successful install.
        deleteAfterInstall = params.safeGetString(5, "Y").equalsIgnoreCase("Y");
    }

    /**
     * Sets the same fields directly, without a SmartCollection.
     */
    public SXAInstruction(String targetPackageFileName, boolean isInstall, boolean silentMode, boolean deleteAfterInstall, long watchTimeout, long timeBetweenRepeat) {
        this.isInstall = isInstall;
        this.silentMode = silentMode;
        this.deleteAfterInstall = deleteAfterInstall;
        this.filePathOrPackageName = targetPackageFileName;
        this.watchTimeout = watchTimeout;
    }

    @Override
    public void execute(Context context, MclEnvironment mclEnvironment) {
        // The try/finally makes the refresh broadcast go out on every exit, including the early
        // returns below.
        try {
            Log.d(TAG, "execute SXA with: isInstall=" + isInstall + " ; isSilent="+ silentMode + " ; filePathOrPackageName=" + filePathOrPackageName + "; deleteAfter = " + deleteAfterInstall);
            // An install needs the APK file; an uninstall holds a package name.
            File sxaFile = new File(filePathOrPackageName);
            // Only installs check the file. A missing path or a directory gives error code 1 and
            // stops before any install attempt.
            if (isInstall && (!sxaFile.exists() || !sxaFile.isFile())) {
                Log.e(TAG, filePathOrPackageName + " file not found");
                mclEnvironment.SetError(1, filePathOrPackageName + " file not found");
                return;
            }
            if (silentMode) {
                // Starts as STATUS_FAILURE so that the local branch runs when the remote call is
                // skipped or throws.
                int sxaResponse = PackageInstaller.STATUS_FAILURE;
                // Call remotely (in agent system context) for background permission in system context
                if (Const.isEngineContext() &&
                        null != IBackgroundEngineProvider.getIBackgroundEngine(context)) {
                    Log.d(TAG, "called from non agent context: let's execute this remotely by the Agent");
                    try {
                        // The remote engine's result replaces the default; an exception leaves
                        // STATUS_FAILURE in place, which triggers the local fallback.
                        sxaResponse = isInstall
                                ? IBackgroundEngineProvider.getIBackgroundEngine(context).executeSilentInstall(filePathOrPackageName, watchTimeout, deleteAfterInstall)
                                : IBackgroundEngineProvider.getIBackgroundEngine(context).executeSilentUninstall(filePathOrPackageName, watchTimeout);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception on remote SXA... fallback to local call", e);
                    }
                }
                // call locally that the instruction runs in Agent's system context (or agent not installed so previous execution isn't called)
                if (0 != sxaResponse) {
                    // Runs whenever the remote path did not return 0 (STATUS_SUCCESS), whether it
                    // failed or was never attempted; a remote 0 skips local work entirely.
                    if (isInstall) {
                        Log.d(TAG, "Start silent installation");
                        sxaResponse = executeSilentInstall(context, filePathOrPackageName, watchTimeout, deleteAfterInstall);
                    } else {
                        Log.d(TAG, "Start silent de-installation");
                        sxaResponse = executeSilentUninstall(context, filePathOrPackageName, watchTimeout);
                    }
                }
                // Maps a non-zero silent result to an error. Aborted or pending-user-action gives
                // code 2, "Manual installation required". Every other code gives code 1 with the
                // constant's name; for example STATUS_FAILURE_STORAGE becomes SetError(1,
                // "STATUS_FAILURE_STORAGE"), and unlisted codes such as -1000 become
                // "STATUS_FAILURE".
                if (sxaResponse != 0) {
                    if (sxaResponse == PackageInstaller.STATUS_FAILURE_ABORTED || sxaResponse == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Log.e(TAG, "Manual installation required");
                        mclEnvironment.SetError(2, "Manual installation required");
                    } else {
                        String errorMessage;
                        switch (sxaResponse) {
                            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                                errorMessage = "STATUS_FAILURE_CONFLICT";
                                break;
                            case PackageInstaller.STATUS_FAILURE_STORAGE:
                                errorMessage = "STATUS_FAILURE_STORAGE";
                                break;
                            case PackageInstaller.STATUS_FAILURE_INVALID:
                                errorMessage = "STATUS_FAILURE_INVALID";
                                break;
                            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                                errorMessage = "STATUS_FAILURE_INCOMPATIBLE";
                                break;
                            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                                errorMessage = "STATUS_FAILURE_BLOCKED";
                                break;
                            default:
                                errorMessage = "STATUS_FAILURE";
                                break;
                        }
                        Log.e(TAG, errorMessage);
                        mclEnvironment.SetError(1, errorMessage);
                    }
                }
                // Silent mode never falls back to the interactive prompt; it returns after
                // reporting its result.
                return;
            }

            int response;
            // Interactive path, reached only when silentMode is false.
            if (isInstall) {
                Log.d(TAG, "Start interactive installation");
                response = installWithPrompt(context);
                Log.d(TAG, "Result of interactive installation is " + response);
            } else {
                Log.d(TAG, "Start interactive de-installation");
                response = uninstallWithPrompt(context);
                Log.d(TAG, "Result of interactive de-installation is " + response);
            }
            // The APK is deleted only after an interactive install that returned 0.
            if (response == 0 && isInstall && deleteAfterInstall)
                FileUtils.deleteFolderOrFile(new File(filePathOrPackageName));
            // The prompt helpers return only 0 or 2, so an interactive failure is reported with
            // code 2.
            if (response != 0)
                mclEnvironment.SetError(response, "SXA failed");
        } finally {
            // Sent on every exit path, whether the call succeeded, failed or returned early.
            context.sendBroadcast(new Intent("APPDESKTOP_NEED_REFRESH"));
        }
    }


    /**
     * Tries the app manager's uninstallApp first. Only a result of exactly STATUS_FAILURE triggers
     * the reflection fallback; any other non-zero code is returned unchanged. It is also called by
     * executeSilentInstall to remove an installed package before a downgrade.
     */
    public static int executeSilentUninstall(Context context, String targetPackageFileName, long watchTimeout) {
        int sxaResponse;
        // first call AppManager.uninstall (manufacturer specific solution)
        Log.d(TAG, "Try to de-install silently through AppManager (manufacturer specific API)");
        sxaResponse = AbstractAppManager.getManager().uninstallApp(targetPackageFileName);

        // if it fails, we call PackageManager.deletePackage via reflection
        if (sxaResponse == PackageInstaller.STATUS_FAILURE) {
            Log.d(TAG, "Fail to de-install silently through AppManager. Let's try using default implementation (should work if system signature present)");
            sxaResponse = uninstallWithoutPromptUsingPM(context, targetPackageFileName, watchTimeout);
        }
        Log.d(TAG, "Result of silent de-install is " + sxaResponse);
        return sxaResponse;
    }

    /**
     * Compares the archive's version with the installed one to decide between skipping,
     * uninstalling first for a downgrade, upgrading or installing fresh. It then tries the app
     * manager and, if that returns STATUS_FAILURE, the PackageInstaller session API. On 0 it sends
     * an ADDED or REPLACED broadcast and optionally deletes the APK.
     */
    public static int executeSilentInstall(Context context, String targetPackageFileName, long watchTimeout, boolean deleteAfterInstall) {
        int sxaResponse;
        PackageManager pm = context.getPackageManager();

        // Returns null when the file cannot be parsed as an APK. That case is handled by the final
        // else branch, which returns STATUS_PENDING_USER_ACTION, so execute reports "Manual
        // installation required".
        PackageInfo sxaPackageInfo = pm.getPackageArchiveInfo(targetPackageFileName, 0);
        boolean exists = false;
        // if it's able to retrieve packageInfo correctly we continue
        if (sxaPackageInfo != null) {
            PackageInfo appPackageInfo = null;

            try {
                // Throws NameNotFoundException when the package is not installed, which leaves
                // exists false and appPackageInfo null.
                appPackageInfo = pm.getPackageInfo(sxaPackageInfo.packageName, 0);
                exists = true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed yet
            }

            // An equal versionCode counts as already installed: 0 is returned at once, with no
            // added or replaced broadcast, and the APK is removed if requested.
            if (appPackageInfo != null && sxaPackageInfo.versionCode == appPackageInfo.versionCode) {
                // same version, let's skip installation
                if (deleteAfterInstall) {
                    new File(targetPackageFileName).delete();
                }
                Log.d(TAG, "Skip installation because already installed. Silent installation result is 0");
                return 0;
            } else if (appPackageInfo != null && sxaPackageInfo.versionCode < appPackageInfo.versionCode && !appPackageInfo.packageName.equals(context.getPackageName())) {
                // the version to install is less than existing one, and it's not me, we try to uninstall prior to install it
                Log.d(TAG, "Downgrade detected. Try to un-install existing version");
                // Reached only when the archive's versionCode is lower and the package is not this
                // app itself, because Android rejects a plain downgrade. For example, with 12
                // installed and 10 in the archive, 12 is uninstalled first. If that uninstall
                // fails, exists stays true and an upgrade is attempted.
                sxaResponse = executeSilentUninstall(context, appPackageInfo.packageName, watchTimeout);
                Log.d(TAG, "Uninstallation result:" + sxaResponse);
                if (sxaResponse == 0) {
                    // signal that the old package was removed
                    Intent removedIntent = new Intent("com.evdazo.android.intent.action.PACKAGE_REMOVED", Uri.parse("package:" + appPackageInfo.packageName));
                    // EXTRA_REPLACING marks this removal as part of a replacement rather than a
                    // standalone uninstall.
                    removedIntent.putExtra(Intent.EXTRA_REPLACING, true);
                    // Sends a copy of the intent to each matching receiver by explicit class name,
                    // since recent Android versions do not deliver implicit broadcasts to
                    // manifest-declared receivers.
                    for (ResolveInfo resolveInfo : pm.queryBroadcastReceivers(removedIntent, 0)) {
                        context.sendBroadcast(new Intent(removedIntent).setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    }
                    // Makes the code below use installApp and announce the result as ADDED rather
                    // than REPLACED.
                    exists = false;
                }
            }

            // let's do upgrade or installation
            if (exists) {
                Log.d(TAG, "Try to upgrade silently using AppManager (manufacturer specific solution)");
                // An installed package goes through upgradeApp; Const.isAgentContext() is passed
                // through as the second argument.
                sxaResponse = AbstractAppManager.getManager().upgradeApp(targetPackageFileName, Const.isAgentContext());
            } else {
                Log.d(TAG, "Try to install silently using AppManager (manufacturer specific solution)");
                sxaResponse = AbstractAppManager.getManager().installApp(targetPackageFileName, Const.isAgentContext());
            }

            // if AppManager couldn't handle it, fall back to the PackageInstaller API
            if (sxaResponse == PackageInstaller.STATUS_FAILURE) {
                // if we have install permissions, we will try
                if (pm.checkPermission("android.permission.INSTALL_PACKAGES", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    // Fallback used only when the app manager returned exactly STATUS_FAILURE. It
                    // requires INSTALL_PACKAGES to be granted; without it the result becomes
                    // STATUS_PENDING_USER_ACTION, which execute reports as needing a manual
                    // install.
                    sxaResponse = installUsingPackageInstallerAPI(context, targetPackageFileName, watchTimeout);
                } else {
                    sxaResponse = PackageInstaller.STATUS_PENDING_USER_ACTION;
                }
            }
        } else {
            Log.e(TAG, "SXA package at " + targetPackageFileName + " is not a valid Android app (packageInfo isn't readable)");
            // Keeps the flag false, but this branch never reaches the broadcast below because the
            // status is not 0.
            exists = false;
            sxaResponse = PackageInstaller.STATUS_PENDING_USER_ACTION;
        }
        Log.d(TAG, "Silent installation result is " + sxaResponse);

        // if all went well, notify interested receivers
        if (sxaResponse == 0) {
            // signal that a package was added or replaced
            String action = "com.evdazo.android.intent.action.PACKAGE_" + (exists ? "REPLACED" : "ADDED");
            // sxaPackageInfo is non-null here, because a status of 0 can only come from the branch
            // where the archive was parsed. The action suffix is REPLACED when the package existed
            // and ADDED otherwise.
            Intent addedIntent = new Intent(action, Uri.parse("package:" + sxaPackageInfo.packageName));

            // sent to each receiver by explicit class name
            for (ResolveInfo resolveInfo : pm.queryBroadcastReceivers(addedIntent, 0)) {
                // Delivered explicitly to each resolved receiver, as with the removal broadcast
                // above.
                context.sendBroadcast(new Intent(addedIntent).setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            }

            if (deleteAfterInstall) {
                // Removes the APK only after a 0 result; an unparsable or failed package is left
                // in place.
                FileUtils.deleteFolderOrFile(new File(targetPackageFileName)); // delete the apk
            }
        }

        return sxaResponse;
    }


    //------------------------- INTERACTIVE ---------------------------
    private int uninstallWithPrompt(Context context) {
        // start the system uninstaller (ACTION_DELETE) for the package and wait for its result
        boolean response = 1 == ExternalActivityWrapper.startExternalActivityAndWait(context, getPackageNameToUninstall(context),
                Intent.ACTION_DELETE, "application/vnd.android.package-archive", null, true);

        // A wrapper result of 1 counts as success and maps to 0; anything else maps to 2.
        return response ? 0 : 2;
    }


    /**
     * Launches the system installer on the APK with ACTION_VIEW and maps a wrapper result of 1 to
     * 0 and anything else to 2.
     */
    private int installWithPrompt(Context context) {
        // start the system installer (ACTION_VIEW) on the package file and wait for its result
        boolean response = false;
        // A null, empty or missing path returns 2 without starting any activity.
        if (null != filePathOrPackageName && !filePathOrPackageName.isEmpty() && new File(filePathOrPackageName).exists()) {
            response = 1 == ExternalActivityWrapper.startExternalActivityAndWait(context, filePathOrPackageName,
                    Intent.ACTION_VIEW, "application/vnd.android.package-archive", null, true);
        }
        return response ? 0 : 2;
    }

    //------------------------ getters / setters

    public boolean isInstall() {
        return isInstall;
    }

    public void setInstall(boolean isInstall) {
        this.isInstall = isInstall;
    }

    //------------------------- when uninstalling, filePathOrPackageName holds the package name
    private String getPackageNameToUninstall(Context context) {
        // Returns the field unchanged, since in uninstall mode it already holds the package name.
        return filePathOrPackageName;
    }

    //---------------------------------------- PRIVATE METHODS -------------------------------------------------------------------
    private static int uninstallWithoutPromptUsingPM(Context context, String targetPackageFileName, long watchTimeout) {
        // Uninstalls through the hidden deletePackage method and learns the outcome only from the
        // watcher thread, which polls until the package is gone.
        PackageManager pm = context.getPackageManager();
        Method deletePackageMethod = getDeletePackageMethod();
        // When no deletePackage method is found, STATUS_FAILURE is returned and no watcher is
        // started.
        if (deletePackageMethod == null) {
            return PackageInstaller.STATUS_FAILURE;
        }

        PackageInfo pi;
        try {
            // A package that is not installed counts as already uninstalled, so STATUS_SUCCESS is
            // returned without invoking anything.
            pi = pm.getPackageInfo(targetPackageFileName, 0);
        } catch (PackageManager.NameNotFoundException nf) {
            // if it's not found we assume we succeeded
            return PackageInstaller.STATUS_SUCCESS;
        }

        if (pi == null) return PackageInstaller.STATUS_SUCCESS;

        // Polls every 200 ms for at most watchTimeout, so the default 60000 ms allows about 300
        // checks.
        InstallProgressWatcher progress = new InstallProgressWatcher(context, pi, true, watchTimeout, 200);
        // Reset before the watcher starts so that a result left over from an earlier uninstall
        // cannot be read as this one's.
        SUCCESS.set(false);
        progress.start();

        try { // deletePackage is in hidden API
            // Invoked with the package name, null and 0 as its three arguments; its outcome is
            // observed only through the watcher.
            deletePackageMethod.invoke(pm, targetPackageFileName, null, 0);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Fail to invoke PackageManager.deletePackage(...)", e);
            // Returns at once on a reflection failure; the already started watcher keeps polling
            // until it reaches the target state or times out.
            return PackageInstaller.STATUS_FAILURE;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Fail to invoke PackageManager.deletePackage(...)", e);
            return PackageInstaller.STATUS_FAILURE;
        }

        // The wait is skipped if the watcher has already finished or succeeded. Otherwise it lasts
        // until the watcher's notifyAll or until watchTimeout elapses, whichever comes first.
        if (!SUCCESS.get() && !progress.isDone()) {
            synchronized (MONITOR) {
                try {
                    Log.d(TAG, "uninstallWithoutPromptUsingPM start waiting up to " + watchTimeout + " ms");
                    MONITOR.wait(watchTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The final answer is whatever the watcher last wrote to the shared flag.
        boolean response = SUCCESS.get();
        Log.d(TAG, "uninstallWithoutPromptUsingPM return " + response);
        return response ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE;
    }

    /**
     * Static and synchronized, so only one session-based install runs at a time across all
     * instances. The APK is copied into a new session, committed, and then the method waits up to
     * timeoutMS for the result broadcast.
     */
    private static synchronized int installUsingPackageInstallerAPI(Context context, String targetPackageFileName, long timeoutMS) {
        // thrown to abandon the session and return the current status
        class LocalExceptionAbandonSession extends Exception {
        }

        // Value meaning no status was obtained. It is returned when createSession fails or the
        // wait times out, and execute then reports it as "STATUS_FAILURE".
        int status = -1000;

        PackageManager pm = context.getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the session asks not to require user action; older versions
            // keep the default behaviour.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        try {
            int sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try {// copy the APK into the session
                    File srcFile = new File(targetPackageFileName);
                    // Opens a session write named "SilentPackageInstaller" at offset 0, sized to
                    // the file's length.
                    try (OutputStream out = session.openWrite("SilentPackageInstaller", 0, srcFile.length())) {
                        try (InputStream in = new FileInputStream(srcFile)) {
                            byte[] buffer = new byte[65536];
                            int c;
                            while ((c = in.read(buffer)) != -1) {
                                out.write(buffer, 0, c);
                            }
                            // fsync is called before the stream closes so the copied bytes are
                            // persisted before the commit.
                            session.fsync(out);
                        }
                    }

                    // The receiver stores the result intent and notifies this lock, so the waiting
                    // thread wakes as soon as the installer reports.
                    final Object commitLock = new Object();
                    final AtomicReference<Intent> refCallbackIntent = new AtomicReference<>();
                    String commitAction = "com.evdazo.android.INTENT_PACKAGE_INSTALL_COMMIT." + sessionId;
                    BroadcastReceiver commitReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            synchronized (commitLock) {
                                try {
                                    refCallbackIntent.set(intent);
                                } finally {
                                    commitLock.notify();
                                }
                            }
                        }
                    };
                    // Both the request code and the action carry the session id, so results of
                    // different sessions don't collide. setPackage limits delivery to this app.
                    // FLAG_MUTABLE lets the installer add its status extras to the intent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            new Intent(commitAction).setPackage(context.getPackageName()),
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                    // Registered before the commit so an early result is not missed, and not
                    // exported so that only this app's own broadcast can reach it.
                    context.registerReceiver(commitReceiver, new IntentFilter(commitAction), Context.RECEIVER_NOT_EXPORTED);
                    try {
                        session.commit(pendingIntent.getIntentSender());
                        synchronized (commitLock) {
                            try {
                                // An interrupt ends the wait early; if no intent has arrived by
                                // then, the case is handled the same way as a timeout.
                                commitLock.wait(timeoutMS);
                            } catch (InterruptedException ex) {
                            }
                        }
                    } finally {
                        // Always unregistered, even when the commit throws.
                        context.unregisterReceiver(commitReceiver);
                    }

                    Intent intent = refCallbackIntent.get();
                    // No intent means the wait timed out; the session is abandoned and -1000 is
                    // returned.
                    if (intent == null) {
                        Log.e(TAG, "installUsingPackageInstallerAPI timed out");
                        throw new LocalExceptionAbandonSession();
                    }
                    // Defaults to -1000 when the status extra is missing, and that case is logged
                    // below.
                    status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1000);
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        String name = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                        if (name != null) {
                            Log.i(TAG, name + " was installed");
                        }
                    } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Log.e(TAG, "installUsingPackageInstallerAPI cannot be done silently");
                        // The status already holds STATUS_PENDING_USER_ACTION, so after abandoning
                        // the session the caller reports a manual install.
                        throw new LocalExceptionAbandonSession();
                    } else if (status == -1000) {
                        Log.e(TAG, "android.content.pm.extra.STATUS is missing");
                    } else {
                        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        if (message != null) {
                            Log.e(TAG, message);
                        }
                    }
                } catch (IOException | LocalExceptionAbandonSession ex) {
                    // Abandons the open session on a copy failure, timeout or user-action status;
                    // the status reached so far is returned.
                    session.abandon();
                }
            } catch (IOException | SecurityException ex) {
                // Failures while opening the session are handled by abandoning it through its id.
                packageInstaller.abandonSession(sessionId);
                Log.e(TAG, ex.getMessage());
            }
        } catch (IOException | SecurityException ex) {
            // A failure to create the session is only logged, and -1000 is returned.
            Log.e(TAG, ex.getMessage());
        }
        return status;
    }
    //--------------------------------------- DELETE_PACKAGE --------------------------------------------------------------------------
    /**
     * Looks up the hidden PackageManager.deletePackage method via reflection
     *
     * @return the method object, or null if not found
     */
    private static Method getDeletePackageMethod() {
        // Takes the first public method named deletePackage and returns null when none exists.
        Method deletePackageMethod = null;
        for (Method method : PackageManager.class.getMethods()) {
            if (method.getName().equals("deletePackage")) {
                deletePackageMethod = method;
                break;
            }
        }
        return deletePackageMethod;
    }

    /**
     * Watcher for deletePackage method
     */
    private static class InstallProgressWatcher extends Thread {
        /**
         * Private lock used only to pause between polls; nothing calls notify on it.
         */
        private final Object[] WAITER = new Object[0];
        private final PackageInfo watchedPackageInfo;
        private final long watchInterval, watchTimeout;
        private final boolean isWaitingForUninstall;
        private final Context context;
        /**
         * Set in the finally block, so isDone becomes true even if run throws.
         */
        private boolean done = false;

        private InstallProgressWatcher(Context context, PackageInfo info, boolean isWaitingForUninstall, long watchTimeout, long watchInterval) {
            super("InstallProgressWatcher");
            this.watchedPackageInfo = info;
            this.isWaitingForUninstall = isWaitingForUninstall;
            this.watchInterval = watchInterval;
            this.watchTimeout = watchTimeout;
            this.context = context;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            try {
                long watchTime = System.currentTimeMillis();
                PackageManager pm = context.getPackageManager();
                PackageInfo currentInfo;
                Log.d(TAG, "execute SXA " + (isWaitingForUninstall ? "UNINSTALL" : "INSTALL") + " Watcher start with watchtimout = " + watchTimeout + " on package = " + watchedPackageInfo.packageName + " version:" + watchedPackageInfo.versionName + " version code:" + watchedPackageInfo.versionCode);
                // True while the target state has not been reached; cleared on success and
                // inverted into SUCCESS at the end.
                boolean expired = true;
                // Polls until the target state is reached or watchTimeout milliseconds have passed
                // since the start.
                while (expired && ((System.currentTimeMillis() - watchTime) < watchTimeout)) {
                    try {
                        if (isWaitingForUninstall) {
                            // In uninstall mode, a successful lookup means the package is still
                            // present, so polling continues.
                            pm.getPackageInfo(watchedPackageInfo.packageName, 0); // works, check again
                        } else {
                            currentInfo = pm.getPackageInfo(watchedPackageInfo.packageName, 0);
                            // In install mode, success requires both versionName and versionCode
                            // to match the watched package.
                            if (currentInfo.versionName.equals(watchedPackageInfo.versionName)
                                    && currentInfo.versionCode == watchedPackageInfo.versionCode) {
                                expired = false; // matching installed version, success
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // NameNotFoundException means success only for an uninstall; in install
                        // mode it means the package is not there yet, so polling continues.
                        if (isWaitingForUninstall) {
                            expired = false;
                        }
                    }
                    synchronized (WAITER) {
                        // wait for wait time
                        try {
                            // This pause also runs after the check that reached the target, so one
                            // more interval passes before the loop exits.
                            WAITER.wait(watchInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Published before the notify so that the woken waiter reads the final value.
                SUCCESS.set(!expired);
                Log.d(TAG, "execute SXA Watcher terminate with SUCCESS = " + !expired + ". Will notifyAll()");
                synchronized (MONITOR) {
                    // Wakes uninstallWithoutPromptUsingPM if it is waiting on the shared monitor.
                    MONITOR.notifyAll();
                }
                Log.d(TAG, "execute SXA Watcher terminate with SUCCESS = " + !expired + ". ALL NOTIFIED. Watcher will die.");
            } finally {
                done = true;
            }
        }
    }
}
