package com.evdazo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclVariant;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.common.util.MclProjectContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Drives the location named variables through the engine, with Robolectric's location manager
 * feeding the fixes and recording the provider's requests.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationNamedVariableProviderTest {

    private Application app;
    private ShadowLocationManager locations;

    /** The Service the engine's project runs in, as the program hands it to the engine helper. */
    static class ProjectHost extends ContextWrapper implements MclAppContext {
        private MclProjectContext projectContext = new MclProjectContext("admin");

        ProjectHost(Context base) {
            super(base);
        }

        @Override
        public MclProjectContext getMclProjectContext() {
            return projectContext;
        }

        @Override
        public void setMclProjectContext(MclProjectContext projectContext) {
            this.projectContext = projectContext;
        }
    }

    @Before
    public void setUp() throws Exception {
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        // Set in every test, because Robolectric gives each test a new Application.
        MclAndroidApplication.applicationContext = app;
        // a new process: a new provider singleton
        Field instance = LocationNamedVariableProvider.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // bindService creates the service the manifest declares for the intent
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are enabled, because the first test expects one GPS request and one
        // network request.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // A system property is JVM-wide; clearing it keeps real service binding out of other test
        // classes.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Binding results and location callbacks are posted to the main looper, so nothing reaches the
     * variables until this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The altitude is fixed at 35, which the first test reads back as "35.000000".
     */
    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(35);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static String get(String name) {
        return MclEngineProxy.GetNamedVariable(name);
    }

    /**
     * Setting GPS_ENABLE to "Y" only takes effect once idle() lets the service bind and its
     * requests go out.
     */
    private void startProgramAndEnableGps() throws Exception {
        ProjectHost host = new ProjectHost(app);
        new MclEngineProxyHelper().setupProject(app.getFilesDir().getAbsolutePath(), host, "startup.mcl", false);
        MclEngineProxy.SetNamedVariable("GPS_ENABLE", "Y");
        idle();
    }

    @Test
    public void gpsEnableBindsTheServiceAndFixesFillTheGpsAndLocationVariables() throws Exception {
        startProgramAndEnableGps();
        assertEquals("Y", get("GPS_ENABLE"));
        // The default GPS interval is 15000 ms, and the same value appears as the fifth field of
        // GPS_DATA.
        assertEquals(15000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // Satellite 3 is in view but not used in the fix, so 3 satellites are in view and 2 are
        // used.
        locations.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 45, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 20, 10, 270, true, true, false, false, 0, false, 0)
                .build());
        Location gps = fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522, 5);
        // At 10 m/s: 10 * 3600 / 1852 = 19.44 knots, 36.00 km/h, and 10 * 3600 / 1609.344 = 22.37
        // mph.
        gps.setSpeed(10);
        // A bearing of 30 degrees gives "NE". It reads "30" in GPS_DIRECTION but "30.0" inside
        // GPS_DATA.
        gps.setBearing(30);
        Bundle extras = new Bundle();
        // The extras and the used-in-fix flags both give 2, so GPS_SATCOUNT does not show which of
        // them it comes from.
        extras.putInt("satellites", 2);
        gps.setExtras(extras);
        locations.simulateLocation(gps);
        idle();
        // The network fix comes last. The LOCATION_ variables follow it, while the GPS_ variables
        // keep the GPS fix.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.86, 2.36, 40));
        idle();

        assertEquals("Y", get("GPS_VALID"));
        assertEquals("48.856600", get("GPS_LATITUDE"));
        assertEquals("2.352200", get("GPS_LONGITUDE"));
        assertEquals("35.000000", get("GPS_ALTITUDE"));
        assertEquals("gps", get("GPS_PROVIDER"));
        assertEquals("19.44", get("GPS_SPEED_Knt"));
        assertEquals("36.00", get("GPS_SPEED_Kph"));
        assertEquals("22.37", get("GPS_SPEED_Mph"));
        assertEquals("30", get("GPS_DIRECTION"));
        assertEquals("NE", get("GPS_COMPASS"));
        assertEquals("2", get("GPS_SATCOUNT"));
        assertEquals("3", get("GPS_SATVIEW"));
        // GPS_UTIME is the fix time in UTC as yyyyMMddHHmmss, so the expected value is built from
        // the same getTime().
        String utc = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(gps.getTime()));
        assertEquals(utc, get("GPS_UTIME"));
        assertEquals(utc, get("LOCATION_UTIME"));
        // GPS_MAGVAR is read back from the variable itself, so this check does not fix its value.
        // Sixteen fields in all.
        assertEquals("Y;;;?;15000;" + utc + ";48.856600;2.352200;19.44;36.00;22.37;30.0;NE;"
                + get("GPS_MAGVAR") + ";2;3", get("GPS_DATA"));

        assertEquals("48.860000", get("LOCATION_LATITUDE"));
        assertEquals("2.360000", get("LOCATION_LONGITUDE"));
        assertEquals("network", get("LOCATION_PROVIDER"));
        assertEquals("40.0", get("LOCATION_ACCURACY"));
        assertEquals("48.860000", get("LOCATION_LAST_LATITUDE"));
        assertEquals("network", get("LOCATION_LAST_PROVIDER"));
    }

    @Test
    public void refreshRateAndSourceChangesReconfigureTheServiceAndGpsEnableOffUnbinds() throws Exception {
        startProgramAndEnableGps();

        // The new rate replaces the running GPS request rather than adding a second one.
        MclEngineProxy.SetNamedVariable("LOCATION_GPS_REFRESH_RATE", "5000");
        idle();
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(5000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // With only "network" as a source, the GPS request is withdrawn and the network request
        // stays.
        MclEngineProxy.SetNamedVariable("LOCATION_SOURCES", "network");
        idle();
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        MclEngineProxy.SetNamedVariable("GPS_ENABLE", "N");
        idle();
        assertEquals("N", get("GPS_ENABLE"));
        // Turning GPS_ENABLE off unbinds the one connection and removes every location listener.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsEnableOffWithoutABoundServiceUnbindsNothing() {
        // Android throws for a connection that was never bound
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        MclVariant off = new MclVariant();
        off.Set("N");

        // The setter is called directly, with no engine project, and still reports success when
        // nothing was bound.
        assertTrue(LocationNamedVariableProvider.getInstance().setGPS_ENABLE(off));
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void gpsDataKeepsItsSixteenFieldsWithoutAFix() {
        // GPS_ENABLE is never set here, so there is no fix and the first field is "N".
        LocationNamedVariableProvider.getInstance().performRegistration();

        String data = get("GPS_DATA");
        assertEquals("N;;;?;", data.substring(0, 6));
        // The -1 limit keeps trailing empty fields. Without it, split drops them and the count
        // falls below 16.
        assertEquals(16, data.split(";", -1).length);
    }
}
