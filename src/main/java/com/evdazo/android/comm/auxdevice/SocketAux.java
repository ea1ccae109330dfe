package com.evdazo.android.comm.auxdevice;

import android.util.Log;

import com.evdazo.android.comm.device.instruction.CDIInstruction;
import com.evdazo.android.comm.device.instruction.CDPInstruction;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * An aux device reached by TCP, such as a network printer; its address is "host:port".
 */
public class SocketAux extends AbstractAux {

    private String host;
    /**
     * -1 until setAddress has parsed a port.
     */
    private int port = -1;
    private volatile SocketChannel channel;
    private volatile Selector selector;
    private volatile boolean connecting;

    public SocketAux(String address, String charset) throws InvalidAuxAddress {
        super(AUX_TYPE.SOCKET, address, charset);
        setAddress(address);
    }

    @Override
    public void wakeup() {
        Selector current = selector;
        if (current != null)
            current.wakeup();
    }

    @Override
    public String getAddress() {
        return host + ":" + port;
    }

    /**
     * A new address drops the current connection, so the next use connects to it.
     */
    @Override
    public void setAddress(String address) throws InvalidAuxAddress {
        // Exactly one colon is accepted, so an IPv6 literal such as "::1:80" is rejected.
        String[] parts = address == null ? new String[0] : address.split(":");
        try {
            if (parts.length != 2 || parts[0].isEmpty())
                throw new InvalidAuxAddress(address);
            // Any integer parses here; InetSocketAddress rejects a port outside 0-65535 at
            // connect.
            port = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new InvalidAuxAddress(address);
        }
        // Fields change only after the whole address parsed; then the old connection is dropped.
        host = parts[0].trim();
        safeClose();
    }

    @Override
    public void doConnect(int timeout) throws IOException {
        connecting = true;
        try {
            SocketChannel newChannel = SocketChannel.open();
            try {
                // Blocks up to timeout ms (0: no limit); non-blocking mode is set only after, for
                // the selector.
                newChannel.socket().connect(new InetSocketAddress(host, port), timeout);
                newChannel.configureBlocking(false);
                selector = Selector.open();
                newChannel.register(selector, SelectionKey.OP_READ);
            } catch (IOException e) {
                // Closing the channel also cancels a selector registration made before the error.
                newChannel.close();
                throw e;
            }
            // Published only once connected and registered, so isConnected never sees a half-set
            // channel.
            channel = newChannel;
        } finally {
            connecting = false;
        }
    }

    @Override
    public void doDisconnect() throws IOException {
        SocketChannel current = channel;
        channel = null;
        try {
            if (current != null)
                current.close();
        } finally {
            if (selector != null)
                selector.close();
            selector = null;
        }
    }

    @Override
    public boolean isConnected() {
        SocketChannel current = channel;
        return current != null && current.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isOpened() {
        return isConnected();
    }

    @Override
    public void doRead(int maxLength, CDIInstruction instruction) throws IOException {
        if (!isConnected())
            throw new IOException("Device not connected");
        readAndStore(selector, instruction.getStartSequence(), instruction.getEndSequence(), instruction.getVariable(), maxLength, instruction.getTimeout());
    }

    /**
     * Writes all bytes, waiting at most timeout ms (0: no limit) each time the socket takes none.
     */
    @Override
    public void doWrite(byte[] data, int timeout) throws IOException {
        SocketChannel current = channel;
        if (current == null)
            throw new IOException("Device not connected");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Selector writable = null;
        try {
            // An abort stops the loop with the rest unsent and no exception.
            while (buffer.hasRemaining() && !aborted.get()) {
                // A non-blocking write may take no bytes; only then is a write selector opened, at
                // most once per call.
                if (current.write(buffer) > 0)
                    continue;
                if (writable == null) {
                    writable = Selector.open();
                    current.register(writable, SelectionKey.OP_WRITE);
                }
                // No selected key means timeout ms passed with no room in the send buffer.
                if (writable.select(timeout) == 0)
                    throw new IOException("Write timeout");
                // Cleared so the next select reports readiness again.
                writable.selectedKeys().clear();
            }
        } finally {
            if (writable != null)
                writable.close();
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        SocketChannel current = channel;
        if (current == null)
            throw new IOException("Device not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Stream writes pass timeout 0, so they may wait without limit.
                doWrite(new byte[]{(byte) b}, 0);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // doWrite sends a whole array, so only the requested slice is copied.
                doWrite(Arrays.copyOfRange(b, off, off + len), 0);
            }
        };
    }

    @Override
    public void resetConnection() {
        safeClose();
    }

    @Override
    public boolean close() {
        safeClose();
        return true;
    }

    @Override
    public void safeClose() {
        try {
            doDisconnect();
        } catch (IOException e) {
            Log.w("MclDroidJava", "Cannot close " + getAddress(), e);
        }
    }

    @Override
    public void doPrint(byte[] buffer, CDPInstruction instruction, int timeout) throws IOException {
        expandAndSend(instruction.getEnvironment(), buffer, instruction.isReplaceAmpersand(), instruction.isReplaceBackSlash(), instruction.isAddCr(), instruction.isAddLf(), this, timeout);
    }
}
