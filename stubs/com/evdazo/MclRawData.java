// Stand-in for the native engine's byte buffer.
package com.evdazo;

public class MclRawData {

    protected byte[] bytes;

    public MclRawData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] Get() {
        return bytes;
    }
}
