package com.evdazo.android.remotescreen;

import java.io.IOException;

/**
 * Writer of an HTTP response body, chunked or plain.
 */
public interface IChunkStreamWrapper {

    /**
     * Writes the parts as one piece of the body.
     */
    void write(byte[]... parts) throws IOException;

    /**
     * Passes the written parts on to the underlying stream so the viewer gets them without waiting
     * for more.
     */
    void flush() throws IOException;
}
