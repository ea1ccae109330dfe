package com.evdazo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the BestLocationProvider binder directly, with no engine, to check how requests are kept
 * per listener name.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderBinderTest {

    private ShadowLocationManager locations;
    private ILocationProvider provider;

    /**
     * The service tells listeners apart by getName(). Only the last-location callback is recorded.
     */
    static class Listener extends ILocationListener.Stub {
        private final String name;
        final List<Location> received = new ArrayList<>();

        Listener(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onLastLocationUpdate(Location location) {
            received.add(location);
        }

        @Override
        public void onBestLocationUpdate(Location location) {
        }
    }

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BestLocationProvider service = Robolectric.setupService(BestLocationProvider.class);
        // The service runs in the same process, so asInterface returns the local stub and every
        // call runs synchronously on the test thread.
        provider = ILocationProvider.Stub.asInterface(service.onBind(new Intent("com.evdazo.android.bestlocationprovider")));
    }

    @Test
    public void aSecondListenerWithTheSameNameReplacesTheFirst() throws Exception {
        Listener first = new Listener("4242");
        Listener second = new Listener("4242");
        provider.requestLocationUpdates(first, new LocationProviderConfigParcelable(true, 1000, 0f, true, 1000, 0f));
        // The second config turns network off. No network listener is left, so the second request
        // replaces the first rather than merging with it.
        provider.requestLocationUpdates(second, new LocationProviderConfigParcelable(true, 1000, 0f, false, 1000, 0f));

        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The replaced listener receives nothing after the second request.
        assertTrue(first.received.isEmpty());
        assertEquals(1, second.received.size());

        // Removing by the second listener clears the request the first one started as well.
        provider.removeLocationUpdates(second);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aConfigWithoutProviderIsRefusedAndKeepsTheRunningRequest() throws Exception {
        provider.requestLocationUpdates(new Listener("7"), new LocationProviderConfigParcelable(true, 1000, 0f, false, 1000, 0f));
        // Both providers are off in this config. It is refused, and the earlier GPS request keeps
        // running.
        provider.requestLocationUpdates(new Listener("7"), new LocationProviderConfigParcelable(false, 1000, 0f, false, 1000, 0f));

        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
