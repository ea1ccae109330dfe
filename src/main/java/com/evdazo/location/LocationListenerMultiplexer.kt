package com.evdazo.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

/**
 * One LocationListener per provider, each handing its locations on to a single output listener.
 */
class LocationListenerMultiplexer(
    providers: Set<String>,
    outputListener: OutputListener
) {

    interface OutputListener {
        fun onLocationChanged(location: Location)
    }

    /**
     * Keyed by provider name. Each listener passes every location on unchanged, so the output
     * tells providers apart only by Location.getProvider().
     */
    val inputListeners: Map<String, LocationListener> = providers.associateWith {
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                outputListener.onLocationChanged(location)
            }

            // Abstract before API 30, so they are written out for the older devices.
            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }

            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }
        }
    }
}
