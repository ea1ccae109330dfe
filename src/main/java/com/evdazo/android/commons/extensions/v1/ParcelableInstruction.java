package com.evdazo.android.commons.extensions.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A script instruction handed to an add-on to run. It carries no value of its own here.
 */
public class ParcelableInstruction implements Parcelable {

    public static final Parcelable.Creator<ParcelableInstruction> CREATOR = new Parcelable.Creator<ParcelableInstruction>() {
        @Override
        public ParcelableInstruction createFromParcel(Parcel source) {
            // Nothing is written, so nothing is read back, and each instruction comes out as an
            // empty object.
            return new ParcelableInstruction();
        }

        @Override
        public ParcelableInstruction[] newArray(int size) {
            return new ParcelableInstruction[size];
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
