package com.evdazo.android.commons.extensions.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A script instruction that an add-on offers. It carries no value of its own here.
 */
public class InstructionDescriptor implements Parcelable {

    public static final Parcelable.Creator<InstructionDescriptor> CREATOR = new Parcelable.Creator<InstructionDescriptor>() {
        @Override
        public InstructionDescriptor createFromParcel(Parcel source) {
            // Nothing is written, so nothing is read back, and each descriptor comes out as an
            // empty object.
            return new InstructionDescriptor();
        }

        @Override
        public InstructionDescriptor[] newArray(int size) {
            return new InstructionDescriptor[size];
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
