package com.evdazo.android.commons.addon.rfid.v3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An RFID reader that the add-on's Bluetooth scan sees: its name, address and signal strength
 * (null when unknown).
 */
public class VisibleReaderParcelable implements Parcelable {

    private final String name;
    private final String address;
    private final Integer rssi;

    public VisibleReaderParcelable(String name, String address, Integer rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public static final Parcelable.Creator<VisibleReaderParcelable> CREATOR = new Parcelable.Creator<VisibleReaderParcelable>() {
        @Override
        public VisibleReaderParcelable createFromParcel(Parcel source) {
            String name = source.readString();
            String address = source.readString();
            // The flag is read first and the value only when the flag is non-zero, matching the
            // order writeToParcel uses.
            Integer rssi = source.readInt() != 0 ? source.readInt() : null;
            return new VisibleReaderParcelable(name, address, rssi);
        }

        @Override
        public VisibleReaderParcelable[] newArray(int size) {
            return new VisibleReaderParcelable[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Integer getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        // The 0/1 flag lets a null RSSI survive the trip. For example, null writes only 0, while
        // -60 writes 1 and then -60.
        dest.writeInt(rssi == null ? 0 : 1);
        if (rssi != null) {
            dest.writeInt(rssi);
        }
    }
}
