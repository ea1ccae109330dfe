package com.evdazo.android.remotescreen;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each piece of the body as one chunk of a chunked transfer encoding.
 */
public class ChunkStreamWrapper implements IChunkStreamWrapper {

    private final OutputStream outputStream;

    public ChunkStreamWrapper(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(byte[]... parts) throws IOException {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        // Size line in hex, then the data and a closing CRLF: 300 bytes start with "12c\r\n".
        // Parts with no bytes write "0\r\n\r\n", which ends a chunked body.
        outputStream.write((Integer.toHexString(length) + "\r\n").getBytes());
        for (byte[] part : parts) {
            outputStream.write(part);
        }
        outputStream.write("\r\n".getBytes());
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }
}
