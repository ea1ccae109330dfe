/*
 * Watches an APK install directory on a background thread and decides, per archive, whether it
 * still needs installing or can be deleted. The run loop polls a digest of the directory every two
 * seconds. When the digest changes, it waits a further twenty seconds and then passes each file
 * through processFile, which calls needInstall and either refreshes the notifier's engine status
 * or deletes the archive. startWatching first deletes APKs that match installed agent or engine
 * versions, processes the remaining files, then wakes the loop. stopWatching makes the loop wait
 * on the shared monitor until the next startWatching.
 */
package com.evdazo.android.mcllauncher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.Notifier;
import com.evdazo.android.common.util.crypto.DigestUtils;
import com.evdazo.intent.Const;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ApkInstallDirObserver extends Thread {

    /**
     * Set by stopWatching and cleared by startWatching; while true, the run loop skips hashing and
     * waits on MONITOR with no timeout.
     */
    private boolean stopped = false;
    private int fileCount = 0;
    /**
     * Poll period in milliseconds between directory digests.
     */
    private static long INTERVAL = 2000;
    private File observed;
    /**
     * Digest from the last poll; a new digest that differs from it counts as a change.
     */
    private String current = DigestUtils.md50byte();
    private static ApkInstallDirObserver INSTANCE;
    /**
     * Lock and wait object shared by run and startWatching, whose notify cuts a pending wait
     * short.
     */
    private final Object[] MONITOR = new Object[0];

    public ApkInstallDirObserver(File directory) {
        super("Observer " + directory.getPath());
        observed = directory;
    }

    @Override
    public void run() {
        while (true) {
            boolean changeDetected = false;
            if (!stopped) {
                String md5 = DigestUtils.md5Dir(observed);
                if (!current.equals(md5)) {
                    current = md5;
                    changeDetected = true;
                }
            }
            synchronized (MONITOR) {
                try {
                    if (stopped) {
                        MONITOR.wait();
                    } else {
                        // A detected change stretches this wait to 22000 ms (2000 + 20000) before
                        // the files are processed, so archives still being written have time to
                        // settle; a notify from startWatching can end it early.
                        MONITOR.wait(INTERVAL + (changeDetected ? 20000 : 0));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // changeDetected runs after the synchronized block ends, so the slow package checks do
            // not hold MONITOR while startWatching tries to notify.
            if (changeDetected) {
                changeDetected();
            }
        }
    }

    public void changeDetected() {
        Log.v("MclDroidJava", "ApkInstallDirObserver changeDetected ");
        // listFiles returns null if the directory is missing or unreadable; then no file is
        // processed, but the status refresh below still runs.
        File[] files = observed.listFiles();

        if (files != null) {
            for (File file : files) {
                processFile(file);
            }
        }    
    
        if (Notifier.NotifierHolder.getInstance() != null){
        Notifier.NotifierHolder.getInstance().refreshEngineInstalledStatus(null);
    }
    }

    public static void cleanupPublicReadableDir(Context applicationContext) {
        File[] files = FileUtils.getPublicReadableDir().listFiles();
        cleanupInstallDir(applicationContext, files);
    }

    public static void cleanupApkInstallDir(File apkInstallDir, Context applicationContext) {
        File[] files = apkInstallDir.listFiles();
        cleanupInstallDir(applicationContext, files);
    }

    /**
     * Deletes only regular files whose name ends in .apk in any letter case, e.g. GAME.APK, and
     * whose archive is the agent or engine at the installed versionName; directories and other
     * files stay.
     */
    private static void cleanupInstallDir(Context applicationContext, File[] files) {
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    continue;
                }
                if (f.getName().toLowerCase(Locale.ROOT).endsWith(".apk")
                        && isCurrentlyInstalledAgentOrEngine(applicationContext, f)) {
                    FileUtils.deleteFolderOrFile(f);
                }
            }
        }
    }

    private void processFile(File file) {
        try {
            if (needInstall(file)) {
                Notifier.NotifierHolder.getInstance().refreshEngineInstalledStatus(null);
            } else {
                try {
                    org.apache.commons.io.FileUtils.forceDelete(file);
                } catch (IOException e) {
                    Log.e("MclDroidJava", "Unable to delete useless apk", e);
                }
            }
        } catch (NullPointerException ne) {
            Log.e("MCL", "Notifier not ready");
        }
    }
    public void stopWatching() {
        stopped = true;
    }
    public void startWatching() {
        cleanupPublicReadableDir(MclAndroidApplication.applicationContext);
        cleanupApkInstallDir(observed, MclAndroidApplication.applicationContext);

        File[] files = observed.listFiles();

        if (files != null) {
            for (File file : files) {
                processFile(file);
            }
        }

        // The flag is cleared only after the initial pass, so the run loop resumes hashing once
        // the notify below wakes it.
        stopped = false;
        synchronized (MONITOR) {
            MONITOR.notify();
        }
    }

    private static boolean matchingSigs(Signature[] sigs1, Signature[] sigs2) {
        for (Signature sig1 : sigs1) {
            for (Signature sig2 : sigs2) {
                if (sig1.hashCode() == sig2.hashCode()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean needInstall(File file) {
        // wait until the file size stops changing (download finished)
        long size = file.length();
        // -2 can never equal a file length, so the loop waits at least once; e.g. lengths 500,
        // 800, 800 end it after two 100 ms waits.
        long lastSize = -2;
        // A local lock used only to pause 100 ms between size checks.
        Object MONITOR = new Object[0];
        while (size != lastSize) {
            synchronized (MONITOR) {
                try {
                    MONITOR.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastSize = size;
            size = file.length();
        }
        PackageManager pm = MclAndroidApplication.getAppContext().getPackageManager();

        PackageInfo piDownloaded = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // A file the package manager cannot parse as an archive needs no install, so processFile
        // deletes it.
        if (piDownloaded == null) {
            return false;
        }
        PackageInfo piInstalled = null;
        try {
            piInstalled = pm.getPackageInfo(piDownloaded.packageName, 0);
            // For agent and engine, any versionName difference from the installed package means
            // install, even a lower version; for other packages only a higher versionCode does,
            // e.g. installed 12 and archive 13 gives true, archive 12 gives false.
            if (piDownloaded.packageName.equals(Const.getAgentPackageName())) {
                return !piDownloaded.versionName.equals(piInstalled.versionName);
            } else if (piDownloaded.packageName.equals(Const.getEnginePackageName()) && piInstalled != null) {
                return !piDownloaded.versionName.equals(piInstalled.versionName);
            }
            if ((piInstalled != null)
                    && (piInstalled.versionCode >= piDownloaded.versionCode)) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } // means it needs to be installed
        // Reached when the package is not installed (NameNotFoundException) or a package other
        // than agent or engine has a newer versionCode.
        return true;
    }

    /**
     * True only for an agent or engine archive whose versionName equals the installed one;
     * unparseable archives and packages that are not installed give false.
     */
    public static boolean isCurrentlyInstalledAgentOrEngine(Context applicationContext, File f) {
        PackageInfo piDownloaded = applicationContext.getPackageManager().
                getPackageArchiveInfo(f.getAbsolutePath(), 0);
        if (piDownloaded == null) {
            return false;
        }

        PackageInfo piInstalled = null;
        try {
            piInstalled = applicationContext.getPackageManager()
                    .getPackageInfo(piDownloaded.packageName, 0);
            if (piDownloaded.packageName.equals(Const.getAgentPackageName())) {
                return piDownloaded.versionName.equals(piInstalled.versionName);
            } else if (piDownloaded.packageName.equals(Const.getEnginePackageName()) && piInstalled != null) {
                return piDownloaded.versionName.equals(piInstalled.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;

    }

    public static void purgeApkInstallDir(Context applicationContext) {
      Log.e("MclDroidJava","Purge install dir 1");
        // The directory path comes from the engine proxy under the <APKINSTALL> key.
        File apkInstallDir = new File(MclEngineProxy.GetFileLocation("<APKINSTALL>"));

        Log.e("MclDroidJava","Purge install dir 2");
            File[] files = apkInstallDir.listFiles();
            if (files != null) {
                Log.e("MclDroidJava","Purge install dir 3");
                for (File f : files) {
                    // Removes every entry that safeToDeleteArchive accepts, including unparseable
                    // files, unlike cleanupInstallDir, which removes only .apk agent or engine
                    // archives.
                    if (ApkInstallDirObserver.safeToDeleteArchive(applicationContext, f)) {
                        Log.e("MclDroidJava","Purge install dir 4");
                        try {
                            Log.e("MclDroidJava","Purge install dir 5");
                            org.apache.commons.io.FileUtils.forceDelete(f);
                        } catch (IOException e) {
                            Log.e("MclDroidJava","Unable to delete useless apk", e);
                        }
                    }
                }
        }
        try {
           Notifier.NotifierHolder.getInstance().refreshEngineInstalledStatus(null);
        } catch (NullPointerException ne) {
            Log.e("MCL","Notifier not ready");
        }
    }

    /**
     * Unparseable files count as deletable and archives of packages that are not installed do not;
     * otherwise the versionName must equal the installed one, whatever the package.
     */
    public static boolean safeToDeleteArchive(Context applicationContext, File f) {
        PackageInfo piDownloaded = applicationContext.getPackageManager().
                getPackageArchiveInfo(f.getAbsolutePath(), 0);
        if (piDownloaded == null) {
            return true;
        }

        PackageInfo piInstalled = null;
        try {
            piInstalled = applicationContext.getPackageManager().
                    getPackageInfo(piDownloaded.packageName, 0);
            return piDownloaded.versionName.equals(piInstalled.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * True when the archive parses and its package name is the engine package.
     */
    public static boolean isEngine(Context applicationContext, File f) {
        PackageInfo piDownloaded = applicationContext.getPackageManager()
                .getPackageArchiveInfo(f.getAbsolutePath(), 0);
        if (piDownloaded == null) {
            return false;
        }
        return piDownloaded.packageName.equals(Const.getEnginePackageName());
    }

    /**
     * Lazily creates and starts one observer thread; later calls return that same instance and
     * ignore their directory argument.
     */
    public static ApkInstallDirObserver createAndStart(File apkInstallDir) {
        if (INSTANCE == null) {
            INSTANCE = new ApkInstallDirObserver(apkInstallDir);
            INSTANCE.start();
        }
        return INSTANCE;
    }
}
