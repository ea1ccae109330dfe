/*
 * Holds the state of one application run: its name, its start time, application info loaded from
 * the app's directory, and display metrics derived from that info. The constructor records the
 * start time, builds the application info, then calls initDimensions, which reads that info. The
 * repositories and location preference are created with the instance and handed out by getters, so
 * every caller gets the same objects. The two force-exit values are stored as set, defaulting to
 * false and zero.
 */
package com.evdazo.android.common.util;

import com.evdazo.android.common.util.device.MessageQueueRepository;
import com.evdazo.android.common.util.nfc.NfcProfileRepository;
import com.evdazo.android.common.util.rfid.config.RfidProfileRepository;
import com.evdazo.android.common.util.scanner.ScannerProfileRepository;

public class MclProjectContext {

    private final IApplicationInfo applicationInfo;
    private final String appName;
    /**
     * Set only by initDimensions; 192 unless the application info supplies a value that parses as
     * an integer.
     */
    private int DPI;
    private int projectWidth;
    private int projectHeight;
    private boolean forceLogoffOnExit = false;
    private long forceExitOnIdleTimeout = 0L;

    private TargetHostRepository hostRepository = new TargetHostRepository();
    private ScannerProfileRepository mclScannerProfileRepository = new ScannerProfileRepository();
    private RfidProfileRepository rfidProfileRepository = new RfidProfileRepository();
    private NfcProfileRepository nfcProfileRepository = new NfcProfileRepository();
    private MessageQueueRepository messageQueueRepository = new MessageQueueRepository();
    private LocationUserPref locationUserPref = new LocationUserPref();

    /**
     * Wall-clock milliseconds taken when the constructor starts, before the application info is
     * built.
     */
    private long startTime;

    public MclProjectContext(final String appName) {
        startTime = System.currentTimeMillis();
        this.appName = appName;
        // The build result may be null; initDimensions checks for that and keeps its defaults.
        applicationInfo = ApplicationInfoFactory.build(FileUtils.getAppDirectory(appName));

        // Must stay after the assignment above, because initDimensions reads applicationInfo.
        initDimensions();
    }

    public boolean isForceLogoffOnExit() {
        return forceLogoffOnExit;
    }

    public void setForceLogoffOnExit(boolean forceLogoffOnExit) {
        this.forceLogoffOnExit = forceLogoffOnExit;
    }

    public long getForceExitOnIdleTimeout() {
        return forceExitOnIdleTimeout;
    }

    public void setForceExitOnIdleTimeout(long forceExitOnIdleTimeout) {
        this.forceExitOnIdleTimeout = forceExitOnIdleTimeout;
    }

    public String getAppName() {
        return this.appName;
    }

    private void initDimensions() {
        // Defaults are assigned first, so a null info, another IApplicationInfo type or an
        // unparseable string falls back to 192 DPI at 240 by 320.
        DPI = 192;
        projectWidth = 240;
        projectHeight = 320;

        if (applicationInfo == null) {
            return;
        }

        // Only the concrete ApplicationInfo exposes display DPI, width and height; any other
        // implementation keeps all three defaults.
        if (applicationInfo instanceof com.evdazo.android.common.util.ApplicationInfo) {
            try {
                final String DPIString = ((com.evdazo.android.common.util.ApplicationInfo) applicationInfo).getDisplayDPI();
                // Each value is parsed in its own try block, so a width of "abc" keeps 240 while a
                // valid DPI and height still apply. A null string also raises
                // NumberFormatException from Integer.valueOf and keeps the default.
                DPI = Integer.valueOf(DPIString);

            } catch (NumberFormatException nfex) {
                // DPI value could not be parsed, leaving as is...
            }

            try {
                final String projectWidthString = ((com.evdazo.android.common.util.ApplicationInfo) applicationInfo).getDisplayWidth();
                projectWidth = Integer.valueOf(projectWidthString);

            } catch (NumberFormatException nfex) {
                // Project Width could not be parsed, leaving as is...
            }

            try {
                final String projectHeightString = ((com.evdazo.android.common.util.ApplicationInfo) applicationInfo).getDisplayHeight();
                projectHeight = Integer.valueOf(projectHeightString);

            } catch (NumberFormatException nfex) {
                // Project height could not be parsed, leaving as is...
            }
        }
    }

    public IApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public int getDPI() {
        return DPI;
    }

    public int getProjectWidth() {
        return projectWidth;
    }

    public int getProjectHeight() {
        return projectHeight;
    }

    public void terminate() {
    }

    public TargetHostRepository getHostRepository() {
        return hostRepository;
    }

    public long getStartTime() {
        return startTime;
    }

    public ScannerProfileRepository getMclScannerProfileRepository() {
        return mclScannerProfileRepository;
    }

    public RfidProfileRepository getRfidProfileRepository() {
        return rfidProfileRepository;
    }

    public NfcProfileRepository getNfcProfileRepository() {
        return nfcProfileRepository;
    }

    public MessageQueueRepository getMessageQueueRepository() {
        return messageQueueRepository;
    }

    public LocationUserPref getLocationUserPref() {
        return locationUserPref;
    }
}
