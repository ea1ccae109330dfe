package com.evdazo.android.commons.addon.rfid.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a tag operation of the RFID add-on. It carries no value of its own here.
 */
public class TagDataParcelable implements Parcelable {

    public static final Parcelable.Creator<TagDataParcelable> CREATOR = new Parcelable.Creator<TagDataParcelable>() {
        @Override
        public TagDataParcelable createFromParcel(Parcel source) {
            // Nothing is written, so nothing is read back, and every unparcelled object is an
            // empty one.
            return new TagDataParcelable();
        }

        @Override
        public TagDataParcelable[] newArray(int size) {
            return new TagDataParcelable[size];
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
