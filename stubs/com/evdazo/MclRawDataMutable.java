// Stand-in for the native engine's growable byte buffer.
package com.evdazo;

import java.util.Arrays;

public class MclRawDataMutable extends MclRawData {

    private MclRawDataMutable() {
        super(new byte[0]);
    }

    public static MclRawDataMutable Create() {
        return new MclRawDataMutable();
    }

    public void Append(byte[] more) {
        byte[] grown = Arrays.copyOf(bytes, bytes.length + more.length);
        System.arraycopy(more, 0, grown, bytes.length, more.length);
        bytes = grown;
    }
}
