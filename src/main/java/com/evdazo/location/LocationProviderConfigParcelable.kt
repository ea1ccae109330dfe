/*
 * Carries per-provider settings for GPS and network from a client to the location service: an
 * enable flag, a minimum update time and a minimum distance for each. Booleans are written as a 1
 * or 0 byte, and the parcel order is GPS flag, time, distance, then the same three fields for
 * network. The Parcel constructor must read the fields in exactly the order that writeToParcel
 * writes them. locationProviders turns the flags into provider names. getMinTime and
 * getMinDistance map a provider name back to its own field.
 */
package com.evdazo.location

import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

class LocationProviderConfigParcelable(private val enableGps: Boolean,
                                       private val minTimeGps: Long,
                                       private val minDistanceGps: Float,
                                       private val enableNetwork: Boolean,
                                       private val minTimeNetwork: Long,
                                       private val minDistanceNetwork: Float) : Parcelable {

    /**
     * Any nonzero byte reads as true, not only 1.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readFloat(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readFloat()
    )

    /**
     * Rebuilt on every access, with GPS always first. Both flags set gives [gps, network], only
     * network set gives [network], and neither set gives an empty list, which
     * requestLocationUpdates rejects.
     */
    val locationProviders: List<String>
        get() {
            return mutableListOf<String>().also {
                if(enableGps) {
                    it.add(LocationManager.GPS_PROVIDER)
                }

                if(enableNetwork) {
                    it.add(LocationManager.NETWORK_PROVIDER)
                }
            }
        }

    fun getMinDistance(provider: String): Float {
        return when(provider) {
            LocationManager.GPS_PROVIDER -> minDistanceGps
            LocationManager.NETWORK_PROVIDER -> minDistanceNetwork
            // Unknown providers fall back to 0 instead of throwing.
            else -> 0f.also {
                Log.wtf(TAG, "Unknown provider $provider")
            }
        }
    }

    fun getMinTime(provider: String): Long {
        return when(provider) {
            LocationManager.GPS_PROVIDER -> minTimeGps
            LocationManager.NETWORK_PROVIDER -> minTimeNetwork
            // Unknown providers fall back to 0 instead of throwing.
            else -> 0L.also {
                Log.wtf(TAG, "Unknown provider $provider")
            }
        }
    }

    /**
     * flags is not used; only the six fields are written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if(enableGps) 1 else 0)
        parcel.writeLong(minTimeGps)
        parcel.writeFloat(minDistanceGps)
        parcel.writeByte(if(enableNetwork) 1 else 0)
        parcel.writeLong(minTimeNetwork)
        parcel.writeFloat(minDistanceNetwork)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android's Parcelable machinery finds it; newArray returns an array of
     * the given size with every slot null.
     */
    companion object CREATOR : Parcelable.Creator<LocationProviderConfigParcelable> {
        val TAG: String = LocationProviderConfigParcelable::class.java.simpleName

        override fun createFromParcel(parcel: Parcel): LocationProviderConfigParcelable {
            return LocationProviderConfigParcelable(parcel)
        }

        override fun newArray(size: Int): Array<LocationProviderConfigParcelable?> {
            return arrayOfNulls(size)
        }
    }
}
