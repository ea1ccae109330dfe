package com.evdazo.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.location.LocationNamedVariableProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BestLocationProviderTest {

    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        MclEngineProxy.Reset();
        Application app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        Field instance = LocationNamedVariableProvider.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationNamedVariableProvider.getInstance().performRegistration();
        // Android 14 refuses a receiver registered without an export flag
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    private void send(String provider, double lat, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(2.0);
        l.setAccuracy(accuracy);
        l.setSpeed(10);
        l.setBearing(30);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String get(String name) {
        return MclEngineProxy.GetNamedVariable(name);
    }

    @Test
    public void theOlderServicePostsTheBetterOfTwoFixes() {
        Robolectric.buildService(BestLocationProvider.class).create().startCommand(0, 1);

        send(LocationManager.NETWORK_PROVIDER, 48.0, 20);
        send(LocationManager.GPS_PROVIDER, 48.001, 500);
        assertEquals("48.000000", get("LOCATION_LATITUDE"));
        assertEquals("network", get("LOCATION_PROVIDER"));
        assertEquals("48.001000", get("GPS_LATITUDE"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        send(LocationManager.GPS_PROVIDER, 48.002, 8);
        assertEquals("48.002000", get("LOCATION_LATITUDE"));
        assertEquals("gps", get("LOCATION_PROVIDER"));
        assertEquals("48.002000", get("GPS_LATITUDE"));
        assertEquals("36.00", get("GPS_SPEED_Kph"));
        assertEquals("22.37", get("GPS_SPEED_Mph"));
        assertEquals("NE", get("GPS_COMPASS"));
    }
}
