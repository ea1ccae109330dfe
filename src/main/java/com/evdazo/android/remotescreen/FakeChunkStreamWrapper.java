package com.evdazo.android.remotescreen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body as it is, for a stream whose parts carry their own Content-Length.
 */
public class FakeChunkStreamWrapper implements IChunkStreamWrapper {

    private final OutputStream outputStream;

    public FakeChunkStreamWrapper(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(byte[]... parts) throws IOException {
        // No framing is added: a reader finds each part's end only from the Content-Length in its
        // own header.
        for (byte[] part : parts) {
            outputStream.write(part);
        }
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }
}
