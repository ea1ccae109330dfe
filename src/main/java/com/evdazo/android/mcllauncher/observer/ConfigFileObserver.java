/*
 * Runs a background thread that scans the MCL install directory for .mcfg and .mprf files, applies
 * each in name order and deletes it unless its handler asks for a retry. The thread starts paused:
 * run() scans and then waits without limit until wakeUp(), and while unpaused it rescans every 30
 * seconds. For .mcfg files, handleConfigBytes checks the header, expiry and decoded data, then
 * runs a configuration task. For .mprf files, the app manager applies the profile. Every user
 * message passes through toast(), which logs it and shows it on the main thread.
 */
package com.evdazo.android.mcllauncher.observer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.configure.ConfigurationAsyncTask;
import com.evdazo.android.mcllauncher.configure.ConfigurationProgressDialog;
import com.evdazo.android.mcllauncher.configure.ConfigurationUtils;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationHeader;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;
import com.evdazo.android.mcllauncher.configure.model.DecryptException;
import com.evdazo.intent.Const;
import com.evdazo.util.EventLogger;
import com.evdazo.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Thread that scans MCL/Install directory to detect for mcfg and mprf file new/updated
 */

public class ConfigFileObserver extends Thread {
    private static final String TAG = "MCLDJ-CfgFileObserver";
    /**
     * Monitor shared by run() and wakeUp() for wait/notify.
     */
    private final Object[] WAIT = new Object[0];

    /**
     * Weak, so the thread does not keep the activity alive; get() may return null, which is then
     * passed on as the context.
     */
    private final WeakReference<DesktopActivity> desktopActivityWeakReference;

    public AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Starts true, so the first scan only counts files and the thread then waits until wakeUp().
     */
    public AtomicBoolean paused = new AtomicBoolean(true);

    public ConfigFileObserver(DesktopActivity activity) {
        super("Config File Observer");
        desktopActivityWeakReference = new WeakReference<>(activity);
    }

    public void pause() {
        // Does not notify: a pending 30-second wait runs out, then the next scan is skipped and
        // the thread waits indefinitely.
        paused.set(true);
    }

    public void wakeUp() {
        synchronized (WAIT) {
            // Cleared under the same lock that run() holds while checking the flag, so a wake-up
            // cannot fall between that check and wait().
            paused.set(false);
            WAIT.notify();
        }
    }
    @Override
    public void run() {
        while (running.get()) {
            scanInstallDir(desktopActivityWeakReference.get(), paused);
            synchronized (WAIT) {
                try {
                    if (paused.get()) {
                        WAIT.wait();
                    } else {
                        // 30,000 ms between scans while unpaused.
                        WAIT.wait(1000 * 30);
                    }
                } catch (InterruptedException ie) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Static synchronized, so scans from any caller are serialized on the class lock. Returns true
     * when the directory is missing or no matching files remain, and false when, for example, a
     * retry file is still present.
     */
    public static synchronized boolean scanInstallDir(Context context, AtomicBoolean paused) {
        File installDir = FileUtils.getMCLInstallDirectory();
        if (installDir.exists() && !paused.get()) {
            File[] files = installDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowercaseName = name.toLowerCase(Locale.ROOT);
                    return lowercaseName.endsWith(".mcfg") || lowercaseName.endsWith(".mprf");
                }
            });
            if (files != null) {
                // Files come from a single directory, so sorting by path is sorting by file name.
                Arrays.sort(files); // process files in name order
                for (File f : files) {
                    boolean retry;
                    try {
                        retry = handleFile(context,f);
                    } catch (Throwable t) {
                        f.delete();
                        EventLogger.MAIN.log("DSK", "I", "CONFIG", "1", "\"Action\":\"Deleting config file " + f.getName() + "\"");
                        Intent intent = new Intent("APPDESKTOP_NEED_REFRESH");
                        MclAndroidApplication.getAppContext().sendBroadcast(intent);
                        throw t;
                    }
                    // a file to retry is kept for a later scan
                    if (!retry) {
                        // Applied, ignored and failed files are all deleted here; only a retry
                        // keeps the file.
                        f.delete();
                        EventLogger.MAIN.log("DSK", "I", "CONFIG", "1", "\"Action\":\"Deleting config file "+f.getName()+"\"");
                        Intent intent = new Intent("APPDESKTOP_NEED_REFRESH");
                        MclAndroidApplication.getAppContext().sendBroadcast(intent);
                    }
                }
            }
        }

        // Counts again after processing so that files kept for retry make the result false.
        if (!installDir.exists()) return true;
        File[] files = installDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mcfg") || name.toLowerCase().endsWith(".mprf");
            }
        });
        return files == null || files.length == 0;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks. Returns true only when a handler asks for a
     * retry; any exception is logged and gives false, so the file is then deleted.
     */
    private static boolean handleFile(Context context, File file){
        FileInputStream inputStream = null;
        try {
            toast("Processing staging/activation file...", Toast.LENGTH_SHORT);
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int buffSize = 1024;
            byte[] buffer = new byte[buffSize];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            String filename = file.getName();
            AtomicBoolean isRegCompleted = new AtomicBoolean(false);
            EventLogger.MAIN.log("DSK", "I", "CONFIG", "1", "\"Action\":\"Apply file "+filename + "\"");

            if (filename.toLowerCase(Locale.ROOT).endsWith(".mcfg")) {
                return handleConfigBytes(context, bytes, filename, isRegCompleted, true);
            } else if (filename.toLowerCase(Locale.ROOT).endsWith(".mprf")) {
                AbstractAppManager manager = AbstractAppManager.getManager();
                AbstractAppManager.OperationResult result = manager.applyConfigurationProfile(file);
                // getSuccess() can be null, which is treated as an error.
                if (result.getSuccess() != null && result.getSuccess()) {
                    EventLogger.MAIN.log("DSK", "I", "CONFIG", "1", "\"Action\":\"Success on applying file " + filename + "\"");
                } else {
                    toast("Error:" + result.getMessage(), Toast.LENGTH_SHORT);
                    EventLogger.MAIN.log("DSK", "E", "CONFIG", "1", "\"Action\":\"Error when applying configuration:" + result.getMessage() + "\"");
                }
                return result.isRetry();
            }
            return false;
        } catch (Exception ex) {
            EventLogger.MAIN.log("DSK", "E", "CONFIG", "1", "\"Action\":\"Error when applying configuration:" + ex.getMessage() + "\"");
            Log.e(TAG, "Error while processing mcfg file :"+file.getName(), ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Invoke the mcfg decryption, then apply configuration
     * @return true if the configuration should be retried later
     */
    public static boolean handleConfigBytes(Context context, byte[] bytes, String filename, AtomicBoolean isRegCompleted, boolean showMessage) throws DecryptException {
        // On this target a .mcfg is ignored, and returning false gets the file deleted.
        if (MclAndroidApplication.isTargetMP13()) return false;
        // Decoded with the platform default charset.
        String configFileContent = new String(bytes);

        ConfigurationHeader configHeader;
        try {
            // The header is the text before the first "\r"; with no "\r", indexOf returns -1,
            // substring throws, and the file is ignored below.
            configHeader = new ConfigurationHeader(configFileContent.substring(0, configFileContent.indexOf("\r")));
        }
        catch(RuntimeException re)
        {
            if(showMessage) toast("Configuration file cannot be read. (Ignoring)", Toast.LENGTH_LONG);
            Log.d(TAG, "Ignoring mcfg file :" + filename + " (error while reading file)", re);
            return false;
        }
        if (configHeader.isPinRequired()) {
            if(showMessage) toast("Invalid configuration file detected. (Ignoring)", Toast.LENGTH_LONG);
            Log.w(TAG, "Ignoring mcfg file :" + filename + " (it requires a pin code)");
            return false;
        }
        if(!StringUtil.isEmpty(configHeader.getExpirationDate())) {
            // The expiration is a hexadecimal day count added to a fixed base day; for example
            // "1F4" is 500 days after it. A non-hex value throws here and ends as a logged error
            // in handleFile.
            int days = Integer.parseInt(configHeader.getExpirationDate(), 16);
            Calendar expirationCal = new GregorianCalendar(2017, Calendar.JANUARY, 1);
            expirationCal.add(Calendar.DAY_OF_MONTH, days);
            if (Calendar.getInstance().after(expirationCal)) {
                if(showMessage) toast("Configuration is expired. (Ignoring)", Toast.LENGTH_LONG);
                Log.w(TAG, "Ignoring mcfg file :" + filename + " (it is expired)");
                return false;
            }
        }
        byte[] dataBytes = ConfigurationUtils.decodeQRData(configFileContent, null);
        ConfigurationProgressModel registrationModel = ConfigurationProgressDialog.makeConfigurationProgressModel(new String(dataBytes));
        // A null model means the decoded data does not describe a configuration for this device.
        if(registrationModel !=null) {
            ConfigurationAsyncTask.CONFIGURATION_RESULT regResult = new ConfigurationAsyncTask(null, context).doExecute(registrationModel);
            if (regResult == ConfigurationAsyncTask.CONFIGURATION_RESULT.REG_COMPLETE) {
                if(showMessage) toast(Const.isClientContext()?"Mcl Client Activation successful":"Registration completed", Toast.LENGTH_LONG);
                isRegCompleted.set(true);
            }
            // The task's retryLater flag is returned only when showMessage is true; otherwise the
            // method falls through to false.
            if(showMessage) {
                toast(regResult.msg, Toast.LENGTH_LONG);
                return regResult.retryLater;
            }
        }
        else
        {
            if(showMessage) toast("Configuration file cannot be processed by this device.\nFile is deleted.", Toast.LENGTH_LONG);
        }
        return false;
    }

    private static void toast(final String msg, final int duration) {
        // Every user message is also written to the event log.
        EventLogger.MAIN.log("DSK", "I", "CONFIG", "1", "\"Action\":\"Configuration report : "+msg+"\"");
        // Toasts need a Looper thread, and callers such as the observer thread have none, so the
        // toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MclAndroidApplication.getAppContext(), msg, duration).show();
            }
        });
    }
}
