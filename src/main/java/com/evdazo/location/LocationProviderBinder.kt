/*
 * Exposes a binder service that lets a remote client receive locations from one or more providers
 * through a single listener. requestLocationUpdates wraps the client in a
 * LocationListenerMultiplexer, keyed by the listener's name. It then starts each configured
 * provider on BestLocationProvider with that provider's minimum time and distance. Every location
 * that reaches the multiplexer is forwarded to the client twice, once as the last location and
 * once as the best location. removeLocationUpdates stops those providers and forgets the name, and
 * both methods synchronize on the instance so that the map is never changed concurrently.
 */
package com.evdazo.location

import android.location.Location
import android.location.LocationListener
import android.os.RemoteException
import android.util.Log

class LocationProviderBinder(
    private val bestLocationProvider: BestLocationProvider
) : ILocationProvider.Stub() {

    companion object {
        val TAG: String = LocationProviderBinder::class.java.simpleName
    }

    /**
     *  A client can register a single location listener but multiple providers. To get around this,
     *  give the client a multiplexed location listener for each provider and then forward
     *  locations from any providers to the client.
     */
    private val multiplexedLocationListenersByName = mutableMapOf<String, LocationListenerMultiplexer>()

    @Synchronized
    @Throws(RemoteException::class)
    override fun requestLocationUpdates(listener: ILocationListener?, config: LocationProviderConfigParcelable?) {
        if(listener == null) {
            Log.e(TAG, "Location listener cannot be null")
            return
        }

        if(config == null) {
            Log.e(TAG, "Cannot register a null config")
            return
        }

        if(config.locationProviders.isEmpty()) {
            Log.e(TAG, "No location providers in config")
            return
        }

        // A repeat request under the same name first stops the earlier input listeners, because
        // the map entry is overwritten below and the old listeners could no longer be reached to
        // stop them.
        multiplexedLocationListenersByName[listener.name]?.inputListeners?.values?.forEach {
            bestLocationProvider.stopLocationProvider(it)
        }

        LocationListenerMultiplexer(
            providers = config.locationProviders.toSet(),
            outputListener = createMultiplexedLocationListener(listener)
        ).also {
            multiplexedLocationListenersByName[listener.name] = it

            // The `!!` throws NullPointerException if the multiplexer has no input listener for a
            // configured provider; the config yields at most GPS and network, each once.
            val listeners = config.locationProviders.associateWith { provider ->
                it.inputListeners[provider]!!
            }

            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Start location updates for \"${listener.name}\"")
            }

            listeners.forEach { (providerName, locationListener) ->
                bestLocationProvider.startLocationProvider(
                    listener = locationListener,
                    providerName = providerName,
                    minTimeMs = config.getMinTime(providerName),
                    minDistanceM = config.getMinDistance(providerName)
                )
            }
        }
    }

    /**
     *  Create a multiplexed location listener which forwards locations to the given remote
     *  location listener, as its last location (GPS variables) and its best location.
     */
    private fun createMultiplexedLocationListener(listener: ILocationListener) =
        object : LocationListenerMultiplexer.OutputListener {
            // The same Location object goes to both callbacks, in this order: last, then best.
            override fun onLocationChanged(location: Location) {
                listener.onLastLocationUpdate(location)
                listener.onBestLocationUpdate(location)
            }
        }

    @Synchronized
    @Throws(RemoteException::class)
    override fun removeLocationUpdates(listener: ILocationListener?) {
        if(listener == null) {
            return
        }

        try {
            // A name that was never registered is simply ignored here.
            multiplexedLocationListenersByName[listener.name]?.let { list ->
                if(Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Remove location updates for \"${listener.name}\"")
                }

                list.inputListeners.values.forEach {
                    bestLocationProvider.stopLocationProvider(it)
                }
            }
        } catch (e: RemoteException) {
            // Ignored; the entry is removed below regardless.
        }

        // Runs even when stopping threw RemoteException or no entry existed, so the name is always
        // cleared.
        multiplexedLocationListenersByName.remove(listener.name)
    }

    override fun getSatCount(): Int {
        // Returns 0 until any GNSS status has been received.
        return bestLocationProvider.lastGnssStatus?.satelliteCount ?: 0
    }

    override fun isLocationManagerAvailable(): Boolean {
        return bestLocationProvider.locationManager != null
    }
}
