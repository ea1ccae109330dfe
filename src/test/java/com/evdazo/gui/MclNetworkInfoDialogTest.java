package com.evdazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.mst.MstUtils;
import com.evdazo.android.mcllauncher.databinding.FragmentPagerBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MclNetworkInfoDialogTest {

    /** The mobility-platform app's provider: one row (name, value) per variable. */
    public static class MstProvider extends ContentProvider {
        /**
         * Static so the test can fill it before the content resolver creates the provider. It is
         * cleared in setUp because it outlives each test.
         */
        static final Map<String, String> VALUES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            // Only the first selection argument is read, as the variable name. An unknown name
            // gives an empty cursor rather than null.
            if (VALUES.containsKey(args[0])) {
                cursor.addRow(new Object[]{VALUES.get(args[0])});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private MclToolBar1 toolbar;

    @Before
    @SuppressWarnings("deprecation")
    public void setUp() {
        MclEngineProxy.Reset();
        Context app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        File root = app.getExternalFilesDir(null);
        MclEngineProxy.Initialize(app, null, app.getAssets(), root.getAbsolutePath(), app.getFilesDir().getAbsolutePath(), 0, false, "", app);
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "ACME");
        // Cleared before registering the provider so that no values from an earlier test are
        // visible.
        MstProvider.VALUES.clear();
        // Registered under the authority that the dialog queries, so the dialog reads from
        // MstProvider.
        Robolectric.setupContentProvider(MstProvider.class, "com.evdazo.android.mst.provider");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network, so the dialog shows the WIFI type together with the
        // SSID and RSSI set below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Depot");
        shadowOf(wifiInfo).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // setup() drives the activity to resumed, so the toolbar's views can be clicked and
        // dialogs shown at once.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        AppDimension.setDeviceMetrics(activity.getResources().getDisplayMetrics());
        FragmentPagerBinding binding = FragmentPagerBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
        toolbar = binding.toolbar;
    }

    @After
    public void tearDown() {
        // Pausing and destroying the activity stops whatever the dialog started, so timers do not
        // run on into the next test.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment openFrom(Class<?> indicator) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (indicator.isInstance(toolbar.getChildAt(i))) {
                // Every child of the requested type is clicked, not just the first.
                toolbar.getChildAt(i).performClick();
            }
        }
        // The dialog fragment is committed on the main looper, so it can only be found after
        // idling.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("network_pop_up");
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    @Test
    public void wifiIconOpensTheNetworkPage() throws Exception {
        DialogFragment dialog = openFrom(MclWifiIndicator.class);

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("WIFI", text(dialog, R.id.connectivityType));
        assertEquals("Depot", text(dialog, R.id.networkNameValue));
        assertEquals("-60 dBm", text(dialog, R.id.signalLevelDbm));
        String ip = text(dialog, R.id.ipAddress);
        // An empty address is accepted when the host has no network address. Any other value must
        // be a non-loopback address of a local interface.
        if (!ip.isEmpty()) {
            InetAddress address = InetAddress.getByName(ip);
            assertTrue(ip, !address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) != null);
        }
    }

    @Test
    public void mobilityPlatformTabShowsAccountLastContactAndElapsedTime() throws Exception {
        // Five minutes ago, truncated to whole seconds because the stored UTC string only has
        // seconds resolution; otherwise the date and time compared below could be off by the
        // dropped milliseconds.
        long lastContact = (System.currentTimeMillis() - 5 * 60 * 1000) / 1000 * 1000;
        MstProvider.VALUES.put("MST_EMP_LAST_CONTACT", utc(lastContact));
        MstProvider.VALUES.put("MST_EMP_MESSAGE", "Synchronised");

        DialogFragment dialog = openFrom(MobilityPlatformConnectionIndicator.class);
        ((ViewPager2) dialog.getDialog().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        // Gives background work time to post its results; the second idle then runs them on the
        // main thread.
        Thread.sleep(300);
        idle();

        assertEquals("ACME", text(dialog, R.id.accountValue));
        // Stored in UTC but expected in the default zone, so the dialog has to convert the time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastContact), text(dialog, R.id.lastContactDate));
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.US).format(lastContact), text(dialog, R.id.lastContactTime));
        // Only the last digit of the seconds may vary, allowing up to 9 s of delay in the test.
        assertTrue(text(dialog, R.id.lastContactElapsedTime), text(dialog, R.id.lastContactElapsedTime).matches("5m 0\\ds"));
        assertEquals("Synchronised", text(dialog, R.id.mpMessage));
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number; only live ones count.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void elapsedTimeTimerStopsOnPauseAndObserverGoesWithTheView() throws Exception {
        MstProvider.VALUES.put("MST_EMP_LAST_CONTACT", utc(System.currentTimeMillis()));
        // Timers that already existed are removed from the count, so only the dialog's own timer
        // is counted.
        Set<Thread> before = timerThreads();
        DialogFragment dialog = openFrom(MobilityPlatformConnectionIndicator.class);
        ((ViewPager2) dialog.getDialog().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        idle();
        // Two rounds show that resuming starts exactly one new timer each time and that pausing
        // ends it.
        for (int resume = 0; resume < 2; resume++) {
            Set<Thread> started = timerThreads();
            started.removeAll(before);
            assertEquals(1, started.size());

            controller.pause();
            Thread timer = started.iterator().next();
            // Waits up to 1 s for the timer thread to end after pause.
            timer.join(1000);
            assertFalse(timer.isAlive());
            controller.resume();
            idle();
        }

        // The activity is resumed again before dismissing, so the dismissal goes through the
        // normal lifecycle.
        controller.resume();
        dialog.dismiss();
        idle();
        // After dismissal no content observer may still be registered on the provider URI.
        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(MstUtils.CONTENT_PROVIDER_URI).size());
    }
}
