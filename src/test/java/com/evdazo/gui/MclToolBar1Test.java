package com.evdazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.R;
import com.evdazo.android.mcllauncher.databinding.FragmentPagerBinding;
import com.evdazo.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MclToolBar1Test {

    private AppCompatActivity activity;
    private MclToolBar1 toolbar;
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        // The default time zone is process-wide and one test changes it, so it is saved here and
        // restored in tearDown.
        defaultZone = TimeZone.getDefault();
        MclEngineProxy.Reset();
        MclAndroidApplication.applicationContext = RuntimeEnvironment.getApplication();
        // The title shows this device name.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVICE_NAME, "Dock-7");
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppDimension.setDeviceMetrics(activity.getResources().getDisplayMetrics());
        FragmentPagerBinding binding = FragmentPagerBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
        toolbar = binding.toolbar;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private <T> T child(Class<T> type) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (type.isInstance(toolbar.getChildAt(i))) {
                return type.cast(toolbar.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void send(Intent intent) {
        // Broadcasts reach registered receivers through the main looper, so the looper is idled
        // before any assertion.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void inflatesFromXmlWithTheClockInTheSystemHourFormat() {
        // Layout order at the end of the toolbar: Wi-Fi, battery, then the clock as the last
        // child.
        MclClock clock = (MclClock) toolbar.getChildAt(toolbar.getChildCount() - 1);
        assertEquals(DateUtil.buildDateFormatFromMclMDFPattern(MclEngineProxyHelper.getSystemHourFormat()).format(new Date()),
                clock.getText().toString());
        assertTrue(toolbar.getChildAt(toolbar.getChildCount() - 2) instanceof MclBatteryIndicator);
        assertTrue(toolbar.getChildAt(toolbar.getChildCount() - 3) instanceof MclWifiIndicator);
    }

    @Test
    public void titleCyclesBetweenDeviceNameAndDateOnTap() {
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals("Dock-7", title.getText().toString());

        // Each tap switches the title; the second tap brings back the device name.
        title.performClick();
        assertEquals(MclEngineProxy.GetDateTimeService().FormatDate(new GregorianCalendar(), "%LONG%"), title.getText().toString());

        title.performClick();
        assertEquals("Dock-7", title.getText().toString());
    }

    @Test
    public void clockFollowsTimeZoneBroadcast() {
        // "zzz" prints only the zone name, so the text depends only on the default zone and not on
        // the current time.
        toolbar.setTimeFormat(new SimpleDateFormat("zzz"));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));

        // The clock has to reformat on the broadcast; changing the default zone alone is not
        // enough.
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        assertEquals("GMT+05:00", child(MclClock.class).getText().toString());
    }

    @Test
    public void batteryFollowsLevelAndCharging() {
        MclBatteryIndicator battery = child(MclBatteryIndicator.class);

        // Level over scale gives the percentage: 30 / 200 = 15%, which shows the low icon.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("15%", battery.getContentDescription());
        assertEquals(R.drawable.battery_low, drawableId(battery));

        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(R.drawable.battery_ok, drawableId(battery));

        // At 10% while charging the charging icon is shown, so charging takes priority over the
        // level.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(R.drawable.battery_charging, drawableId(battery));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void wifiFollowsConnectionAndSignal() {
        MclWifiIndicator wifi = child(MclWifiIndicator.class);
        // With no broadcast yet received, the indicator starts in the off state.
        assertEquals(R.drawable.wifi_off, drawableId(wifi));

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Connected first, then an RSSI update: -45 dBm gives the good icon and -85 dBm the weak
        // one.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -45));
        assertEquals(R.drawable.wifi_good, drawableId(wifi));

        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -85));
        assertEquals(R.drawable.wifi_weak, drawableId(wifi));

        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Disconnecting shows the off icon whatever the last RSSI was.
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        assertEquals(R.drawable.wifi_off, drawableId(wifi));
    }

    @Test
    public void helpIconOpensTheHelpWhichInterruptsTheVoiceSettings() {
        // The voice dialog reads this maximum step when it opens.
        MclEngineProxy.SetNamedVariable("AUDIO_MIXER_VOLUME_MAXSTEP", "10");
        MclVoiceInfoDialog voice = MclEngineProxy.GetVoiceService().ShowUserPreferences(activity, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        toolbar.setHelpVisible(true);

        child(MclHelpIndicator.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog);
        assertTrue(help.isShowing());
        assertEquals("Help", ((TextView) help.findViewById(R.id.title)).getText().toString());
        // Opening the help closes the voice settings dialog.
        assertFalse(voice.isShowing());

        ((ViewGroup) help.findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertFalse(help.isShowing());
    }
}
