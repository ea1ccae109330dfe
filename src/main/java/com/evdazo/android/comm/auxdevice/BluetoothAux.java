package com.evdazo.android.comm.auxdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.evdazo.android.comm.device.instruction.CDIInstruction;
import com.evdazo.android.comm.device.instruction.CDPInstruction;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Locale;
import java.util.UUID;

/**
 * An aux device on a Bluetooth serial link (RFCOMM, serial port profile); its address is "MAC" or
 * "MAC;PIN". What the device sends is pumped into a pipe, so reads wait on a selector as for a
 * socket.
 */
public class BluetoothAux extends AbstractAux {

    /**
     * The standard serial port profile UUID that RFCOMM serial devices advertise.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String macAddress;
    private String pinCode;
    private volatile BluetoothSocket socket;
    private volatile Pipe pipe;
    private volatile Selector selector;
    /**
     * True only while doConnect runs, which is what isConnecting reports.
     */
    private volatile boolean connecting;

    public BluetoothAux(String address, String charset) throws InvalidAuxAddress {
        super(AUX_TYPE.BTVCOMM, address, charset);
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
        return macAddress + (pinCode == null ? "" : ";" + pinCode);
    }

    /**
     * Twelve bare hex digits gain colons and dots become colons, so "00.11.22.aa.bb.cc" is
     * "00:11:22:AA:BB:CC". A new address drops the current connection.
     */
    @Override
    public void setAddress(String address) throws InvalidAuxAddress {
        String[] parts = address == null ? new String[0] : address.split(";");
        String mac = parts.length > 0 ? parts[0].trim().toUpperCase(Locale.ENGLISH).replace('.', ':') : "";
        if (mac.length() == 12 && mac.indexOf(':') < 0)
            mac = mac.replaceAll("(..)(?!$)", "$1:");
        if (!BluetoothAdapter.checkBluetoothAddress(mac))
            throw new InvalidAuxAddress(address);
        macAddress = mac;
        // An empty PIN counts as none, so "MAC;" connects without a PIN.
        pinCode = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
        // Closing only after parsing means an invalid address leaves the current connection as it
        // was.
        safeClose();
    }

    /**
     * Connects the serial link; the link itself has no connect timeout.
     */
    @Override
    public void doConnect(int timeout) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            throw new IOException("Bluetooth not available");
        connecting = true;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            if (pinCode != null)
                device.setPin(pinCode.getBytes());
            // Discovery slows an RFCOMM connect, so it is cancelled before connecting.
            adapter.cancelDiscovery();
            final BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            try {
                newSocket.connect();
            } catch (IOException e) {
                // A failed connect closes the new socket; the fields keep their previous values.
                IOUtils.closeQuietly(newSocket);
                throw e;
            }
            final Pipe newPipe = Pipe.open();
            // The source is non-blocking so it can register with the selector that readAndStore
            // waits on.
            newPipe.source().configureBlocking(false);
            selector = Selector.open();
            newPipe.source().register(selector, SelectionKey.OP_READ);
            // pipe and socket are published after the selector is ready, so a connected device
            // always has a readable pipe.
            pipe = newPipe;
            socket = newSocket;
            Thread pump = new Thread("BluetoothAux " + macAddress) {
                @Override
                public void run() {
                    // Bytes move 1024 at a time; a read giving -1 (end of stream) stops the pump.
                    byte[] data = new byte[1024];
                    try {
                        InputStream in = newSocket.getInputStream();
                        int n;
                        while ((n = in.read(data)) > 0) {
                            ByteBuffer buffer = ByteBuffer.wrap(data, 0, n);
                            // A pipe write may take only part of the buffer, so it repeats until
                            // all is written.
                            while (buffer.hasRemaining())
                                newPipe.sink().write(buffer);
                        }
                    } catch (IOException e) {
                        Log.d("MclDroidJava-BT", "Serial link ended: " + e.getMessage());
                    } finally {
                        // the reader then sees the end of the stream
                        try {
                            newPipe.sink().close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            };
            // Daemon, so the pump thread never keeps the process alive.
            pump.setDaemon(true);
            pump.start();
        } finally {
            connecting = false;
        }
    }

    @Override
    public void doDisconnect() throws IOException {
        BluetoothSocket current = socket;
        // socket is cleared first so isConnected turns false before the close completes.
        socket = null;
        try {
            if (current != null)
                current.close();
        } finally {
            // Runs even when the socket close throws, so the pipe and selector are always
            // released.
            if (pipe != null)
                pipe.source().close();
            pipe = null;
            if (selector != null)
                selector.close();
            selector = null;
        }
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket current = socket;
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

    @Override
    public void doWrite(byte[] data, int timeout) throws IOException {
        // A blocking write on the socket stream; timeout is not used here.
        getOutputStream().write(data);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        BluetoothSocket current = socket;
        if (current == null)
            throw new IOException("Device not connected");
        return current.getOutputStream();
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
        // Errors are logged rather than thrown, so setAddress, close and resetConnection never
        // fail on teardown.
        try {
            doDisconnect();
        } catch (IOException e) {
            Log.w("MclDroidJava-BT", "Cannot close " + getAddress(), e);
        }
    }

    @Override
    public void doPrint(byte[] buffer, CDPInstruction instruction, int timeout) throws IOException {
        expandAndSend(instruction.getEnvironment(), buffer, instruction.isReplaceAmpersand(), instruction.isReplaceBackSlash(), instruction.isAddCr(), instruction.isAddLf(), this, timeout);
    }
}
