package com.evdazo.location

import android.app.Service
import android.content.Intent
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Bound location service (action com.evdazo.android.bestlocationprovider, category
 * com.evdazo.android.location). Its clients share one LocationManager: LocationProviderBinder
 * starts and stops a listener per client and provider on it, and the last GNSS status gives them
 * the satellite count.
 */
class BestLocationProvider : Service() {

    companion object {
        val TAG: String = BestLocationProvider::class.java.simpleName
    }

    var locationManager: LocationManager? = null
        private set

    /**
     * Volatile so a reader on another thread sees the latest status. It stays null until the first
     * status arrives, or for good without permission.
     */
    @Volatile
    var lastGnssStatus: GnssStatus? = null
        private set

    private val startedListeners = mutableSetOf<LocationListener>()

    private val gnssStatusCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            lastGnssStatus = status
        }
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager?
        try {
            // Callbacks run on the main looper. Without location permission this throws, and no
            // satellite count is available.
            locationManager?.registerGnssStatusCallback(gnssStatusCallback, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            Log.e(TAG, "No GNSS status without location permission", e)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        // Each bind gets its own binder; all of them share this service's LocationManager.
        return LocationProviderBinder(this)
    }

    @Synchronized
    fun startLocationProvider(listener: LocationListener, providerName: String, minTimeMs: Long, minDistanceM: Float) {
        try {
            // Updates arrive on the main looper. The listener is recorded only after the request
            // succeeds, so a failed start leaves nothing to stop.
            locationManager?.requestLocationUpdates(providerName, minTimeMs, minDistanceM, listener, Looper.getMainLooper())
            startedListeners.add(listener)
        } catch (e: RuntimeException) {
            // No such provider on the device, or no location permission
            Log.e(TAG, "Cannot start location provider $providerName", e)
        }
    }

    @Synchronized
    fun stopLocationProvider(listener: LocationListener) {
        locationManager?.removeUpdates(listener)
        startedListeners.remove(listener)
    }

    @Synchronized
    override fun onDestroy() {
        // The last client has unbound: nothing may keep the providers running.
        startedListeners.toList().forEach { stopLocationProvider(it) }
        locationManager?.unregisterGnssStatusCallback(gnssStatusCallback)
        super.onDestroy()
    }
}
