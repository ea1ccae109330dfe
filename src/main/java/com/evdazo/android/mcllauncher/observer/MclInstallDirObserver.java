/*
 * Watches an installation directory and installs files once they are fully written or moved in,
 * choosing the action by suffix. A .pdk archive is unzipped to a temporary folder, and its
 * components are moved to engine-resolved locations. A .pem file is handed to the key store and
 * then deleted. startWatching first scans files already present on a one-off background thread,
 * then starts event delivery, and both paths meet in processFileIfRequired. PDK extraction may
 * show a progress dialog on the main thread and waits for the engine and a shared unzipping flag.
 * It refreshes the desktop list afterwards, and defers installation until a running application
 * terminates.
 */
package com.evdazo.android.mcllauncher.observer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.MclAppsManager;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.comm.util.MclKeyStore;
import com.evdazo.android.common.util.AbstractApplicationInfo;
import com.evdazo.android.common.util.ApplicationInfoFactory;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.MclApplicationsManager;
import com.evdazo.android.mcllauncher.R;
import com.evdazo.listener.MclAppLifecycleListener;
import com.evdazo.remotescreen.ScreenshotUtils;
import com.evdazo.util.StringUtil;
import com.evdazo.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

/**
 * Observer for the installation directory.
 * <p/>
 * Files written or moved into the directory are checked:
 * - a PDK is extracted and its components are moved to their expected location
 * - a PEM is installed in the key store and then removed
 */
public class MclInstallDirObserver extends FileObserver {

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Directory that event file names are resolved against; set once in the constructor.
     */
    private File observed;
    /**
     * Thread scanning pre-existing files; non-null only while a scan runs and guarded by lock, so
     * overlapping startWatching calls start at most one scan.
     */
    private Thread worker;

    public MclInstallDirObserver(File anInstallDir) {
        // Only CLOSE_WRITE and MOVED_TO are subscribed, so a file is handled once it is complete
        // or renamed into place, not while it is still being copied.
        super(anInstallDir.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        observed = anInstallDir;
    }

    /**
     * Needed only to build the progress dialog; while it is null, extraction runs without a
     * dialog.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs on the FileObserver thread; the event code is ignored because both subscribed events
     * mean a file is ready, and the name may be null for directory-level events.
     */
    public void onEvent(int i, String anInstallFileName) {
        if (anInstallFileName != null) {
            File installFile = new File(observed, anInstallFileName);
            // Skips directories and files that no longer exist, such as ones already deleted by
            // earlier processing.
            if (installFile.exists() && installFile.isFile()) {
                processFileIfRequired(installFile);
            }
        }
    }

    /**
     * Zero-length array used purely as the monitor guarding worker.
     */
    private final Object[] lock = new Object[0];

    @Override
    public void startWatching() {
        synchronized (lock) {
            if (worker == null) {
                final File[] files = observed.listFiles();
                // listFiles returns null when the directory is missing or unreadable, so there is
                // nothing to scan.
                if (files != null && files.length > 0) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (File file : files) {
                                if (file.isFile()) {
                                    processFileIfRequired(file);
                                }
                            }
                            // Clearing worker under the lock lets a later startWatching call scan
                            // again.
                            synchronized (lock) {
                                worker = null;
                            }
                        }
                    });

                    worker.start();
                }
            }
        }
        super.startWatching();
    }

    /**
     * Synchronized on the observer itself, so the scan thread and the event thread never process
     * two files at once; a long extraction blocks other files here.
     */
    private synchronized void processFileIfRequired(File anInstallFileToExtract) {
        // extract
        if (isPdk(anInstallFileToExtract)) {
            extractPdk(anInstallFileToExtract);
        }
        else if (isPem(anInstallFileToExtract)) {
            // The PEM is deleted in finally, whether installPem returns true or false or throws a
            // RuntimeException.
            try {
                // try to install pem and remove installation file from directory
                if (MclKeyStore.getInstance().installPem(anInstallFileToExtract)) {
                    Log.i("MclInstall", "pem file registered successfully");
                }
            }
            catch (RuntimeException e) {
            } finally {
                anInstallFileToExtract.delete();
            }
        }
    }

    private boolean isPdk(File anInstallFile) {
        // Lowercasing with a fixed locale makes "APP.PDK" match regardless of the device locale.
        return anInstallFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdk");
    }

    private boolean isPem(File anInstallFile) {
        return anInstallFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".pem");
    }

    /**
     * Mutable box that lets the main-thread runnables set and clear the dialog through a final
     * local.
     */
    private class DialogHolder {
        private Dialog dialog;
    }

    private void extractPdk(final File pdkFile) {
        final DialogHolder dialogHolder = new DialogHolder();
        // The dialog is shown only when no application is running and a context was supplied.
        if (!MclApplicationsManager.getInstance().isAnyAppStarted() && context != null) {
            final Object synchro = new Object();
            // The worker holds synchro before posting, so the main-thread notify cannot happen
            // before wait starts; the wait is bounded to 5000 ms so a busy main thread does not
            // stall installation.
            synchronized (synchro) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (synchro) {
                            dialogHolder.dialog = showInProgressDialog();
                            synchro.notify();
                        }
                    }
                });
                try {
                    synchro.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean installed = true;
        try {
            installed = doExtractionJob(pdkFile);
            // The toast is posted to the main looper and uses the application context, so it does
            // not depend on this.context.
            if (!installed) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MclAndroidApplication.getAppContext(), "Failed to install app", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } finally {
            // The finally block runs even if extraction throws, and both branches end by
            // repopulating the desktop list on the main thread.
            if (dialogHolder.dialog != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHolder.dialog.hide();
                        dialogHolder.dialog.dismiss();
                        dialogHolder.dialog = null;
                        DesktopActivity.INSTANCE.populateListModel();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DesktopActivity.INSTANCE.populateListModel();
                    }
                });
            }

        }

    }

    /**
     * Returns true only when every listed component was moved.
     */
    private boolean doExtractionJob(final File pdkFile) {
        File extractedZipFolder = null;
        // the aliases of the components' locations are known once the engine is initialised
        while (!MclEngineProxy.isInitialized() || !MclAppsManager.INSTANCE.isUnzipping.compareAndSet(false, true)) {
            sleep(50);
        }
        File installDir = pdkFile.getParentFile();
        // Temporary folder beside the archive, for example "game.pdk" becomes "game.pdk_tmp"; any
        // leftover copy is removed first.
        extractedZipFolder = new File(installDir, pdkFile.getName() + "_tmp");
        boolean installed = false;
        // the pdk file is only removed once an installation attempt has been made
        boolean deletePdk = false;
        try {
            // try to extract and remove installation file from directory
            if (extractedZipFolder.exists())
                FileUtils.forceDelete(extractedZipFolder);
            ZipUtil.unzip(pdkFile, extractedZipFolder);

            // A null result means no descriptor was found in the archive, as the log below
            // reports.
            IApplicationInfo applicationInfo = ApplicationInfoFactory.build(extractedZipFolder);
            if (applicationInfo != null) {
                // If the application is running, deletePdk stays false so the archive survives,
                // and the listener removes itself and re-runs extractPdk once on terminate if the
                // file still exists.
                if (!MclApplicationsManager.getInstance().isAppStarted(applicationInfo.getName())) {
                    installed = moveFilesToExpectedLocation(extractedZipFolder, applicationInfo.getMclProperties(), applicationInfo.getName(), applicationInfo.getConfigFileName());
                    deletePdk = true;
                    if (installed) {
                        Log.i("MclDroidJava", "Application '" + applicationInfo.getName() + "' installed successfully");
                    } else {
                        Log.i("MclDroidJava", "Application '" + applicationInfo.getName() + "' not properly installed");
                    }
                } else {
                    Log.i("MclDroidJava", "Skipping installation of application '" + applicationInfo.getName() + "': already running. Planning installation on application stop.");
                    MclApplicationsManager.getInstance().addMclAppLifecycleListener(new MclAppLifecycleListener() {
                        @Override
                        public void onTerminate() {
                            MclApplicationsManager.getInstance().removeMclAppLifecycleListener(this);
                            if (pdkFile.exists()) {
                                extractPdk(pdkFile);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                }
            } else {
                Log.e("MclDroidJava", "Cannot find _.inf file in application file " + pdkFile.getPath());
            }
        } catch (Exception e) {
            Log.e("MclDroidJava", "Fail to unzip : " + pdkFile.getPath(), e);

        } finally {
            // The temporary folder is removed and the flag released on every path; otherwise later
            // extractions would spin forever in the loop above.
            FileUtils.deleteQuietly(extractedZipFolder);
            MclAppsManager.INSTANCE.isUnzipping.set(false);
        }
        // The archive is deleted only after a move attempt, even a partial one; it is kept on
        // unzip errors, a missing descriptor or a running application.
        if (deletePdk) {
            FileUtils.deleteQuietly(pdkFile);
        }
        return installed;
    }

    /**
     * The target folder comes from PARAMETERS/Path, defaulting to "<apps>/" plus the application
     * name (app "Foo" gives "<apps>/Foo"). It is resolved through the engine alias, wiped and
     * recreated, so no old files survive.
     */
    private boolean moveFilesToExpectedLocation(File dir, MclProperties properties, String appName, String licFileName) {
        String pdkLocation = properties.get("PARAMETERS", "Path");
        if (StringUtil.isEmpty(pdkLocation) && appName != null) {
            pdkLocation = "<apps>/" + appName;
        }
        if (!StringUtil.isEmpty(pdkLocation)) {
            pdkLocation = mergeWithAlias(pdkLocation);

            File pdkFolder = MclEngineProxyHelper.File(pdkLocation);
            if (pdkFolder.exists()) {
                com.evdazo.android.common.util.FileUtils.deleteFolderOrFile(pdkFolder);
            }

            pdkFolder.mkdirs();
        }

        boolean allComponentMoved = true;
        // Each entry maps a name inside the extracted folder to an aliased target path; the loop
        // keeps going after failures, and only the first move error is logged.
        for (Map.Entry component : AbstractApplicationInfo.getPdkComponents(properties).entrySet()) {
            File componentFile = new File(dir, (String) component.getKey());
            if (componentFile.exists()) {
                String targetAbsolutePath = mergeWithAlias((String) component.getValue());
                File targetFile = MclEngineProxyHelper.File(targetAbsolutePath);
                File parent = targetFile.getParentFile();
                parent.mkdirs();
                try {
                    if (targetFile.exists()) {
                        // The existing target is removed first because commons-io moveFile refuses
                        // an existing destination.
                        targetFile.delete();
                    }
                    FileUtils.moveFile(componentFile, targetFile);
                } catch (IOException e) {
                    if (allComponentMoved) {
                        Log.e("MclDroidJava", "Pdk installation '" + dir.getName() + "': cannot move file '" + componentFile.getPath() + "' in destination '" + targetFile.getPath() + "'. Ignoring", e);
                    }
                    allComponentMoved = false;
                }
            } else {
                Log.w("MclDroidJava", "Pdk installation '" + dir.getName() + "': cannot find source file '" + (String) component.getKey() + "' in pdk. Ignoring");
                allComponentMoved = false;
            }
        }
        return allComponentMoved;
    }

    private String mergeWithAlias(String filePath) {
        return MclEngineProxy.GetFileLocation(filePath);
    }

    private Dialog showInProgressDialog() {
        Dialog downloadDialog = new Dialog(context);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.info_dialog);
        downloadDialog.setCancelable(true);
        ViewGroup popUpRoot = (ViewGroup) downloadDialog.findViewById(R.id.infoDialogRoot);

        TextView popUpTitle = (TextView) downloadDialog.findViewById(R.id.popupTitle);
        popUpTitle.setText(R.string.popuptitle);

        TextView msg = new TextView(context);
        msg.setText("Installation in progress...");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        msg.setGravity(Gravity.CENTER);
        msg.setTextColor(Color.BLACK);
        // Converts 10 dp to pixels for the screen density, for example 20 px at density 2.0.
        int viewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        msg.setPadding(0, viewPadding, 0, viewPadding);
        popUpRoot.addView(msg);
        // While shown, the dialog's decor view is registered with ScreenshotUtils; it is
        // unregistered on dismiss.
        downloadDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ScreenshotUtils.addView(dialog, ((Dialog) dialog).getWindow().getDecorView());
            }
        });
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ScreenshotUtils.removeView(dialog, ((Dialog) dialog).getWindow().getDecorView());
            }
        });

        downloadDialog.show();
        return downloadDialog;
    }

    private void sleep(long millis) {
        try {
            // Interruption is swallowed, so callers such as the waiting loop simply keep polling.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            //ignored
        }
    }
}
