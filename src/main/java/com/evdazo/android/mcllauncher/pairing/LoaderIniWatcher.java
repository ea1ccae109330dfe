/*
 * Background thread that, while the device is unpaired and a loader.ini file sits in the base
 * directory, reads that file as sectioned properties and uses it to register the device with a
 * server, retrying about once a minute. run first waits for the engine to be initialised, then
 * repeatedly calls doThePairingIfPossible until CloudUtils reports the device paired or the file
 * disappears. Each attempt takes one of two branches: the first may set up Wi-Fi and a proxy from
 * the file and pairs with the REGISTRATION values, and the second builds a staging URL from the
 * account and pairs through it. Outcomes are reported as toasts posted to the main thread, and
 * startWatchingFast notifies the shared static monitor to cut a pending wait short.
 */
package com.evdazo.android.mcllauncher.pairing;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.common.util.crypto.MclCrypterImpl;
import com.evdazo.android.mcllauncher.configure.ConfigurationAsyncTask;
import com.evdazo.android.mcllauncher.configure.ConfigurationUtils;
import com.evdazo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread that watches for a loader.ini file and uses its content to pair the device
 * while the device is not paired yet.
 */
public class LoaderIniWatcher extends Thread {
    /**
     * Held weakly so the thread does not keep an Activity or other context alive; get() may return
     * null by the time a pairing call runs.
     */
    private WeakReference<Context> context;
    /**
     * Static lock shared by every watcher instance, so startWatchingFast can wake a waiting
     * watcher without holding a reference to it.
     */
    private static final Object[] MONITOR = new Object[0];
    /**
     * The Wi-Fi and REGISTRATION branch runs only when this is false and the file has a
     * StagingKey; in every other case the staging-URL branch is used.
     */
    private boolean NO_LOADER_INI_IN_14 = true;
    private File loaderIni = new File(FileUtils.getMclBaseDirectory(), "loader.ini");
    /**
     * Wait lengths in milliseconds; run sets pauseDuration to maxPauseDuration before each wait,
     * so every wait lasts up to 60000 ms.
     */
    private long pauseDuration = 10000;
    private long maxPauseDuration = 60000;

    public LoaderIniWatcher(Context context) {
        super("loader.ini watcher");
        this.context = new WeakReference<>(context);

    }

    @Override
    public void run() {
        // the staging parameters and the pairing state are known once the engine is initialised
        while (!MclEngineProxy.isInitialized() && loaderIni.exists()) {
            try {
                // Polls every 50 ms; if the file disappears first, this loop ends early and the
                // pairing loop below is skipped as well.
                sleep(50);
            } catch (InterruptedException ie) {
                // An interrupt during this start-up wait ends the thread without any pairing
                // attempt.
                return;
            }
        }
        // The first branch deletes the file on success while the staging branch leaves it, so
        // after a staging success the loop ends only through the paired check or the file being
        // removed elsewhere.
        while (!CloudUtils.isPaired() && loaderIni.exists()) {
            doThePairingIfPossible();
            // With pauseDuration equal to maxPauseDuration, Math.min below yields 60000, so a
            // failed attempt is followed by a wait of up to one minute.
            pauseDuration = maxPauseDuration;
            if (!CloudUtils.isPaired()) {
                synchronized (MONITOR) {
                    try {
                        /**
                         * Wait at most maxPauseDuration before the next attempt.
                         * This can be short-circuited by calling {@link #startWatchingFast}.
                         */
                        MONITOR.wait(Math.min(pauseDuration, maxPauseDuration));
                        pauseDuration += 1000;
                    } catch (InterruptedException ie) {
                        // An interrupt here is only logged; the loop goes on to the next attempt.
                        ie.printStackTrace();
                    }
                }

            }
        }
    }

    private void doThePairingIfPossible() {
        // If the file vanishes after this check, opening it throws FileNotFoundException, which is
        // logged below and ends this round.
        if (loaderIni.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(loaderIni);
                MclProperties loader = new MclProperties(in);
                // The attempt goes ahead only when HttpHelper.registerAccountCredentials returns
                // true for the parsed file; otherwise this round does nothing and run waits for
                // the next.
                if (HttpHelper.registerAccountCredentials(loader)) {
                    displayToast("Registering device", Toast.LENGTH_SHORT);
                    if (!NO_LOADER_INI_IN_14 && !StringUtil.isEmpty(loader.get("REGISTRATION", "StagingKey"))) {
                        String ssid_pw = null;
                        /**
                         * Set up the Wifi network from the SSID, password and security type in the loader.ini file.
                         */
                        if (!StringUtil.isEmpty(loader.get("Network.Wifi", "SSID"))) {
                            // Wi-Fi setup failures are only reported by toast; registration below
                            // still runs over whatever connection exists.
                            WifiManager wfm = ConfigurationAsyncTask.ensureWifiAvailable();
                            WifiConfiguration wc = null;
                            if (wfm != null) {
                                // Security type defaults to WPA when the file gives no Type.
                                String security_type = "WPA";
                                if (!StringUtil.isEmpty(loader.get("Network.Wifi", "Type"))) {
                                    security_type = loader.get("Network.Wifi", "Type");
                                }
                                MclCrypterImpl crypter = new MclCrypterImpl();
                                // The Password value is stored encrypted in the file and is
                                // decrypted with a constant key before the configuration is built.
                                ssid_pw = crypter.decrypt("PLACEHOLDER_KEY0", loader.get("Network.Wifi", "Password"));
                                wc = ConfigurationAsyncTask.makeWifiConfiguration(wfm, loader.get("Network.Wifi", "SSID"), ssid_pw, security_type, null, null);
                                if (wc != null) {
                                    String proxyPAC = null;
                                    String proxyHost = null;
                                    String proxyBypass = null;
                                    int proxyPort = -1;
                                    /**
                                     * Try to parse the proxy config parameters from the loader.ini file:
                                     */
                                    if (!StringUtil.isEmpty(loader.get("Network.wifi.Proxy", "PAC")) || !StringUtil.isEmpty(loader.get("Network.wifi.Proxy", "Host"))) {
                                        // A PAC URL takes precedence: when both PAC and Host are
                                        // present, only the PAC is applied.
                                        if (!StringUtil.isEmpty(loader.get("Network.wifi.Proxy", "PAC"))) {
                                            proxyPAC = loader.get("Network.wifi.Proxy", "PAC");
                                            ConfigurationUtils.setupProxy(wc, null, -1, null, Uri.parse(proxyPAC));
                                        } else {
                                            proxyHost = loader.get("Network.wifi.Proxy", "Host");
                                            // A missing or non-numeric Port makes Integer.valueOf
                                            // throw NumberFormatException, ending this attempt
                                            // through the catch below before any connection or
                                            // registration.
                                            proxyPort = Integer.valueOf(loader.get("Network.wifi.Proxy", "Port"));
                                            proxyBypass = loader.get("Network.wifi.Proxy", "BypassList");
                                            ConfigurationUtils.setupProxy(wc, proxyHost, proxyPort, proxyBypass, null);
                                        }
                                    }
                                    /**
                                     * Connect using the configured network and proxy.
                                     */
                                    boolean connected = doWifiConnect(wfm, wc);
                                    if (!connected) {
                                        displayToast("Fail to connect to Wifi", Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    displayToast("Fail to setup Wifi", Toast.LENGTH_SHORT);
                                }
                            } else {
                                displayToast("Wifi not available", Toast.LENGTH_SHORT);
                            }
                        }
                        String protocol = loader.get("REGISTRATION", "Protocol");
                        String host = loader.get("REGISTRATION", "Address");
                        String registrationUrl = protocol + "://" + host;

                        String sMode = loader.get("REGISTRATION", "mode");
                        // Only an absent mode defaults to 1; an empty or non-numeric value throws
                        // NumberFormatException and aborts the attempt.
                        sMode = (sMode == null ? "1" : sMode);
                        int mode = Integer.valueOf(sMode);//default 1
                        String account = loader.get("REGISTRATION", "Account");
                        String userName = account;
                        String groupName = loader.get("REGISTRATION", "AuthenticationPW");
                        String creds = loader.get("REGISTRATION", "StagingKey");
                        Map<String, String> bodyParams = new HashMap<>();
                        ConfigurationAsyncTask.PairingResult pairingResult = ConfigurationAsyncTask.doPairing14(context.get(), registrationUrl, userName, groupName, creds, mode, -1, bodyParams);
                        // Only REG_COMPLETE counts as success; the file is then deleted so neither
                        // run's loop nor a later watcher tries again.
                        if (pairingResult.configuration_result == ConfigurationAsyncTask.CONFIGURATION_RESULT.REG_COMPLETE) {
                            /**
                             * OK, the device is provisioned.
                             */
                            loaderIni.delete();
                            displayToast("Registration complete", Toast.LENGTH_LONG);
                        } else {
                            displayToast("Registration FAILED. (" + pairingResult.configuration_result.toString() + ")", Toast.LENGTH_LONG);
                        }
                    } else {
                        String sMode = loader.get("REGISTRATION", "mode");
                        sMode = (sMode == null ? "1" : sMode);
                        int mode = Integer.valueOf(sMode);//default 1

                        String protocol = loader.get("REGISTRATION", "Protocol");
                        String address = loader.get("REGISTRATION", "Address");
                        // AuthenticationID is preferred as the user name, falling back to Account
                        // when it is empty.
                        String userName = loader.get("REGISTRATION", "AuthenticationID");
                        if (StringUtil.isEmpty(userName)) {
                            userName = loader.get("REGISTRATION", "Account");
                        }
                        String accountCode = loader.get("REGISTRATION", "SiteID");
                        String groupName = loader.get("REGISTRATION", "GroupName");
                        Map<String, String> bodyParams = new HashMap<>();
                        // SiteID and GroupName travel as site_id and group_name in the request
                        // body; absent keys are put as null values.
                        bodyParams.put("site_id", accountCode);
                        bodyParams.put("group_name", groupName);

                        // The authentication version comes from engine parameters, defaulting to
                        // 2, and forms the /md<version> path segment.
                        String authVersion = MclEngineProxy.GetParameterService().Get("Staging.AuthenticationVersion", "2");
                        // The file's Address names the staging server, the account's own host when none
                        String stagingUrl = protocol + "://" + (StringUtil.isEmpty(address) ? userName + ".devicecloud.example" : address)
                                + "/md" + authVersion + "/srv-staging/3/stage?mode=0";
                        ConfigurationAsyncTask.PairingResult pairingResult = ConfigurationAsyncTask.doPairing14(context.get(), stagingUrl, userName, null, null, mode, 2, bodyParams);
                        if (pairingResult.configuration_result == ConfigurationAsyncTask.CONFIGURATION_RESULT.REG_COMPLETE) {
                            displayToast("Registration complete", Toast.LENGTH_LONG);
                        } else {
                            displayToast("Registration Failed\n(" + pairingResult.configuration_result.msg + ")", Toast.LENGTH_LONG);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                Log.e("MclDroidJava", "Error when reading loader.ini", fnfe);
            } catch (NumberFormatException nfe) {
                // Caught so that a malformed mode or proxy Port costs only this round instead of
                // ending the thread.
                Log.e("MclDroidJava", "Invalid number in loader.ini", nfe);
            } finally {
                if (in != null) {
                    try {
                        // Runs on every path out of the try, including the caught exceptions, so
                        // the stream is closed once opened.
                        in.close();
                    } catch (IOException ioe) {
                        Log.e("MclDroidJava", "Error when closing loader.ini", ioe);
                    }
                }
            }
        }
    }

    private void displayToast(final String msg, final int duration) {
        // Toasts have to be created on a thread with a Looper, so the message is posted to the
        // main thread; the application context is used because the weak context may already be
        // gone.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MclAndroidApplication.getAppContext(), msg, duration).show();
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * Wakes one thread waiting on MONITOR so its next attempt starts at once; a call made while no
     * watcher is waiting has no lasting effect, since notify is not remembered.
     */
    public static void startWatchingFast() {
        synchronized (MONITOR) {
            MONITOR.notify();
        }
    }

    /**
     * Returns true at once if already on this network; otherwise adds it, enables the first
     * configured entry with the same SSID after disconnecting, reconnects, then polls
     * connectivity.
     */
    private boolean doWifiConnect(WifiManager wfm, WifiConfiguration wc) {
        boolean connected = false;

        if (ConfigurationAsyncTask.alreadyConnectedToWifi(MclAndroidApplication.getAppContext(), wc)) {
            return true;
        } else {
            wfm.addNetwork(wc);
            List<WifiConfiguration> list = wfm.getConfiguredNetworks();
            for (WifiConfiguration existing : list) {
                if (existing.SSID != null && existing.SSID.equals(wc.SSID)) {
                    wfm.disconnect();
                    boolean wfmResult = wfm.enableNetwork(existing.networkId, true);
                    if (wfmResult) {
                        wfm.reconnect();
                    } else {
                        Log.e("MCLDJ", "Fail to enable network");
                    }
                    break;
                }
            }
            // sum starts at 25 and rises by 3 per one-second sleep until it reaches 55, so the
            // wait is at most ten checks (25, 28, ... 52, then 55); an interrupted sleep adds
            // nothing and costs an extra round.
            int sum = 25;
            String m = "Connecting";
            while ((!ConfigurationAsyncTask.isConnected(MclAndroidApplication.getAppContext())) && sum < 55) {

                try {
                    Thread.sleep(1000);
                    sum += 3;
                    m += ".";

                } catch (
                        InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // The result comes from a final connectivity check, so a connection that arrives after
            // the last poll still counts.
            connected = ConfigurationAsyncTask.isConnected(MclAndroidApplication.getAppContext());
        }
        return connected;
    }
}
