package com.evdazo.android.commons.extensions.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a script instruction run by an add-on. It carries no value of its own here.
 */
public class ExecutionResult implements Parcelable {

    public static final Parcelable.Creator<ExecutionResult> CREATOR = new Parcelable.Creator<ExecutionResult>() {
        @Override
        public ExecutionResult createFromParcel(Parcel source) {
            // Nothing is written, so nothing is read back, and each result comes out as an empty
            // object.
            return new ExecutionResult();
        }

        @Override
        public ExecutionResult[] newArray(int size) {
            return new ExecutionResult[size];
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
