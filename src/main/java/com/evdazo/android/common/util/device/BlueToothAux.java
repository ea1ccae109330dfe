/*
 * Drives a Bluetooth serial link addressed by a "MAC;PIN" string. setAddress parses and checks
 * that string and builds the service object that open, write, close, abort and the reader all go
 * through, so nothing can connect until a valid address has been set. Reading runs an inner reader
 * that opens the link, reads one framed message with the base class's marker logic and then
 * releases the target variable. Before sending, write checks that an adapter exists, that the
 * context can deliver activity results and that Bluetooth is on, prompting the user to enable it;
 * a refusal is remembered and later writes fail without prompting again.
 */
package com.evdazo.android.common.util.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evdazo.MclDynamicVariable;
import com.evdazo.listener.ActivityResultListener;
import com.evdazo.listener.ActivityResultProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlueToothAux extends AbstractAux implements ActivityResultListener
{
    public static final int REQUEST_ENABLE_BT = 1238;
    /**
     * Set by onActivityResult; while true, enableBlueToothIfRequired stops prompting and returns
     * false, so write throws.
     */
    private final AtomicBoolean isBluetoothRejectedByUser = new AtomicBoolean(false);
    private int timeout;
    /**
     * Kept from the last open call that was not already connected; write uses it for the enable
     * prompt and to reconnect.
     */
    private Context context;

    public BlueToothAux(String data, String lbl)
    {
        super(AUX_TYPE.BTVCOMM, data, lbl);
        // An invalid address is only logged, so the object still exists without a service and open
        // returns false.
        try
        {
            setAddress(data);
        } catch (InvalidAuxAddress e)
        {
            Log.e("MclDroidJava", data + " is not a valid BT address");
        }
    }

    @Override
    public boolean open(Context context, int timeout)
    {
        // Returning early here leaves the stored context and timeout from the earlier open in
        // place.
        if (isOpened()) return true;

        this.context = context;
        this.timeout = timeout;
        // Returns false if no valid address was ever set, because the service is only created by
        // setAddress.
        if (bluetoothMclService == null) return false;
        return bluetoothMclService.connect(context, timeout);
    }

    @Override
    public boolean isOpened()
    {
        // state 3: connected
        return bluetoothMclService != null && bluetoothMclService.getState() == 3;
    }

    @Override
    public boolean close()
    {
        // With no adapter there is no link to tear down, so closing counts as done.
        if (BluetoothAdapter.getDefaultAdapter() == null)
        {
            return true;
        }
        if (bluetoothMclService != null)
        {
            synchronized (this)
            {
                Log.d("MclDroid-BT", "close", new RuntimeException("trace me"));
                bluetoothMclService.disconnect();
            }
        } else
        {
            return true;
        }
        return true;
    }

    @Override
    public String getAddress()
    {

        // Null parts become empty, e.g. a MAC with no PIN gives "00:11:22:33:44:55;".
        return ((macAddress == null) ? "" : macAddress) + ';' + ((pinCode == null) ? "" : pinCode);

    }

    @Override
    public void setAddress(String data) throws InvalidAuxAddress
    {
        // Null or empty input keeps the current address, PIN and service unchanged.
        if (data == null)
        {
            return;
        }
        if (data.length() == 0)
        {
            return;
        }
        // For "001122334455;1234" the PIN becomes "1234" and the address "00:11:22:33:44:55";
        // anything after a second ';' is ignored.
        String[] newdata = data.split(";");
        BluetoothDevice bluetoothDevice = null;
        if (newdata.length > 0)
        {
            if (newdata.length > 1)
            {
                pinCode = newdata[1];
            } else
            {
                pinCode = null;
            }
            data = insertDoubleDotIfNeeded(newdata[0]);
            // Upper-casing and turning '.' into ':' let "a1.b2.c3.d4.e5.f6" pass
            // checkBluetoothAddress, which wants upper-case hex with colons.
            data = data.toUpperCase(Locale.ENGLISH);
            data = data.replace('.', ':');

            if (BluetoothAdapter.checkBluetoothAddress(data))
            {
                macAddress = data;
            } else
            {
                // Both fields are cleared before throwing, so getAddress then yields ";".
                macAddress = null;
                pinCode = null;
                throw new InvalidAuxAddress(newdata[0]);
            }
            // Get the BluetoothDevice object
            try
            {
                // getRemoteDevice rejects malformed addresses with IllegalArgumentException,
                // reported here as InvalidAuxAddress.
                bluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
            } catch (IllegalArgumentException iae)
            {
                throw new InvalidAuxAddress(newdata[0]);
            }
        }
        if (bluetoothDevice != null)
        {
            // A new service replaces any earlier one only after the device was resolved.
            bluetoothMclService = new BluetoothMclService(bluetoothDevice, pinCode);
        }
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getPinCode()
    {
        return pinCode;
    }

    /**
     * Runs the read on the calling thread and blocks until one message arrives, the read is
     * aborted or the stream fails.
     */
    @Override
    public void startReading(Context context, String start, String end, MclDynamicVariable dest, int lenght, DataReceiveListener dataReceiveListener) throws IOException
    {
        (new BluetoothAuxReader(context, start, end, dest, lenght, dataReceiveListener, this)).run();
    }


    /**
     * Only 12-character strings without any ':' are split into pairs, e.g. "a1b2c3d4e5f6" becomes
     * "a1:b2:c3:d4:e5:f6"; other input is returned as is.
     */
    private String insertDoubleDotIfNeeded(String data)
    {

        //is it already mac like?
        if (data != null && data.length() == 12)
        {
            if (data.indexOf(":") == -1)
            {
                //we need to reformat
                return data.substring(0, 2) + ':' + data.substring(2, 4) + ':' + data.substring(4, 6) +
                       ':' + data.substring(6, 8) + ':' + data.substring(8, 10) + ':' + data.substring(10);
            }

        }
        return data;
    }

    private class BluetoothAuxReader extends AbstractAuxReader
    {

        @Override
        public void abort()
        {
            bluetoothMclService.disconnect();
            Log.i("MclDroidJava-BT", "BluetoothAuxReader - Socket closed");
        }

        @Override
        public void run() throws IOException
        {
            try
            {
                // Reads a single framed message from the outer object's service into the target
                // variable.
                readAndStore(bluetoothMclService.getInputStream());
            } finally
            {
                // Runs on success, abort and IOException alike, so the variable is always
                // released.
                if (variable != null)
                {
                    variable.Release();
                }
            }
        }

        private BluetoothAuxReader(Context context, String startString, String endString, MclDynamicVariable dynamicVariable, int lenght, DataReceiveListener dataReceiveListener, AbstractAux aux)
        {
            super(startString, endString, dynamicVariable, lenght, dataReceiveListener, aux);
            // Opens the link as soon as the reader is built, with timeout -1; the result of open
            // is not checked here.
            open(context, -1);
        }

    }


    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothMclService bluetoothMclService;
    private String macAddress;
    private String pinCode;


    @Override
    public void write(byte[] data, int timeout) throws IOException
    {
        if (BluetoothAdapter.getDefaultAdapter() == null)
        {

            throw new IOException("Bluetooth not supported on this device");
        }
        // This check comes before the adapter state is looked at, so a context that cannot deliver
        // activity results fails even when Bluetooth is on.
        if (!(context instanceof ActivityResultProvider))
        {
            throw new IOException("Bluetooth not enabled on this device");
        }
        if (!enableBlueToothIfRequired((ActivityResultProvider) context))
        {
            throw new IOException("Bluetooth not supported on this device");
        }
        if (!isOpened())
        {
            throw new IOException("not Opened");
        }
        if (bluetoothMclService != null)
        {
            // state 3: connected, state 0: idle
            if (bluetoothMclService.getState() == 3)
            {
                bluetoothMclService.write(data);
            } else if (bluetoothMclService.getState() == 0)
            {
                if (!bluetoothMclService.connect(context, timeout))
                {
                    throw new IOException("Cannot connect");
                } else
                {
                    bluetoothMclService.write(data);
                }
            }
        }
    }

    @Override
    public void abort()
    {
        if (bluetoothMclService != null)
        {
            Log.d("MclDroid-BT", "abort !!!", new RuntimeException("trace me"));
            bluetoothMclService.disconnect();
        }
        super.abort();
    }

    @Override
    public void flush(Activity context, int timeoutFlush) throws IOException
    {
        // Only discards bytes already buffered by the base class; the stream itself is not
        // touched.
        clearBuffer();
    }

    @Override
    public void safeClose()
    {
        if (bluetoothMclService != null)
        {
            Log.d("MclDroidJava-BT", "SAFE CLOSE BT CONNECTION", new RuntimeException("trace"));
            // Unlike close, this does not look for an adapter first and only acts when a service
            // exists.
            bluetoothMclService.disconnect();
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        if (bluetoothMclService == null)
        {
            throw new IOException("Device not connected. Failed to get an outpustream");
        }

        // Only state 3, connected, yields a stream.
        if (bluetoothMclService.getState() != 3)
        {
            throw new IOException("Device not connected. Failed to get an outpustream");
        }

        return bluetoothMclService.getOutputStream();
    }

    private boolean enableBlueToothIfRequired(ActivityResultProvider context)
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            return false;
        }
        // Uses the adapter captured at construction, not the one fetched just above.
        if (!mBluetoothAdapter.isEnabled())
        {
            if (!isBluetoothRejectedByUser.get())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The flag is read right after this call returns, so the user's answer counts only
                // if onActivityResult has run by then.
                context.startExternalActivityAndWaitForResult(enableBtIntent, REQUEST_ENABLE_BT, this);
                return !isBluetoothRejectedByUser.get();
            }
            return false;
        }
        return true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK, including a cancel, counts as a refusal; a later OK
        // clears it.
        isBluetoothRejectedByUser.set(resultCode != Activity.RESULT_OK);
    }
}
