package com.evdazo.android.commons.addon.rfid.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag access operation run within an inventory of the RFID add-on. It carries no value of its own here.
 */
public class AccessOperationParcelable implements Parcelable {

    public static final Parcelable.Creator<AccessOperationParcelable> CREATOR = new Parcelable.Creator<AccessOperationParcelable>() {
        @Override
        public AccessOperationParcelable createFromParcel(Parcel source) {
            // Nothing is written, so nothing is read back, and every unparcelled object is a fresh
            // empty one.
            return new AccessOperationParcelable();
        }

        @Override
        public AccessOperationParcelable[] newArray(int size) {
            return new AccessOperationParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
