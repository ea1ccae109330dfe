/*
 * Dialog fragment that shows the state of the RFID add-on and its reader, and lets the user find a
 * reader by Bluetooth scan or barcode scan and then connect, disconnect or reconnect it. updateUI
 * picks one of four modes from the reader object, its connection state and isBtScanMode, then
 * shows or hides views to match. The connection listener is registered in onAttach and removed in
 * onDetach, and its callbacks re-render the dialog on the UI thread. Scan results fill
 * ScannedRfidReaderAdapter, and a tapped row or a decoded barcode is passed to connectToReader as
 * a MAC address.
 */
package com.evdazo.gui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.android.MclAppContext;
import com.evdazo.android.common.util.AbstractRfidReader;
import com.evdazo.android.common.util.AbstractScanner;
import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.databinding.RfidConnectionStatusDialogBinding;
import com.evdazo.android.common.util.device.permission.Permission;
import com.evdazo.android.common.util.device.permission.PermissionManager;
import com.evdazo.android.common.util.scanner.ScannerProfile;
import com.evdazo.android.common.util.scanner.ScannerResultReceiver;
import com.evdazo.android.common.util.scanner.ScannerSymbology;
import com.evdazo.android.commons.addon.rfid.v3.VisibleReaderParcelable;
import com.evdazo.android.commons.addon.rfid.v4.IReaderConnectionListenerV4;
import com.evdazo.remotescreen.ScreenshotUtils;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

public class RfidConnectionStatusDialog extends AppCompatDialogFragment {

    private static final String TAG = RfidConnectionStatusDialog.class.getSimpleName();

    private RfidConnectionStatusDialogBinding binding;

    /**
     * Read once when the fragment is built; only the fallback Bluetooth LE scan in scanBt uses it.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by scanBt when it starts the reader's own scan and cleared on connect; updateUI shows
     * the scan list only while it is true and the reader is present but not connected.
     */
    private boolean isBtScanMode = false;
    /**
     * A tapped row hands its MAC address to connectToReader.
     */
    private final ScannedRfidReaderAdapter adapter = new ScannedRfidReaderAdapter(this::connectToReader);
    /**
     * Callbacks are posted to the UI thread because updateUI touches views; when the fragment has
     * no activity the update is skipped. The autoReconnect flag is not used.
     */
    private final IReaderConnectionListenerV4 connectionListener = new IReaderConnectionListenerV4.Stub()
    {
        @Override
        public void onConnect(boolean autoReconnect)
        {
            // Clearing scan mode means a later disconnect leads to NO_READER instead of showing
            // the old scan list again.
            isBtScanMode = false;
            Activity activity = getActivity();
            if( activity != null )
            {
                activity.runOnUiThread( () -> updateUI() );
            }
        }

        @Override
        public void onDisconnect( boolean autoReconnect)
        {
            Activity activity = getActivity();
            if( activity != null )
            {
                activity.runOnUiThread(() -> updateUI());
            }
        }
    };

    /**
     * The scanner object currently in use.
     */
    private BluetoothLeScanner scanner = null;
    /**
     * Feeds Bluetooth LE results into the adapter; devices that report no name are dropped, and
     * repeated results for the same address replace that row through addItem.
     */
    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult)
        {
            super.onScanResult(callbackType, scanResult);
            String btName = scanResult.getDevice().getName();
            String macAddress = scanResult.getDevice().getAddress();
            int rssi = scanResult.getRssi();
            if (btName != null)
            {
                adapter.addItem(btName, macAddress, rssi);
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        binding = RfidConnectionStatusDialogBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        binding.recyclerViewScannedReader.setAdapter(adapter);
        binding.recyclerViewScannedReader.setLayoutManager( new LinearLayoutManager(requireActivity()) );
        // Uses a 4 pixel margin on each side; MarginItemDecoration explains how the first row
        // differs.
        binding.recyclerViewScannedReader.addItemDecoration(
                new MarginItemDecoration(4) );
        // The click is ignored if the fragment has no activity, since scanBt needs one for the
        // permission request.
        binding.buttonScanBt.setOnClickListener(b ->
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                scanBt(activity);
            }
        });
        binding.buttonScanQr.setOnClickListener( b -> scanQr() );
        // The scan is stopped here and again in onDetach so no results arrive after the dialog
        // closes; stopScanBt tolerates the second call.
        binding.buttonClose.setOnClickListener(b ->
        {
            dismiss();
            stopScanBt();
        });
        binding.buttonDisconnect.setOnClickListener( b -> disconnectReader() );
        binding.buttonReconnect.setOnClickListener( b -> reconnectToReader() );

        // First render, so the dialog matches the reader state when it opens; later changes arrive
        // through the connection listener.
        updateUI();

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Without an activated license no listener is registered, so the dialog then gets no
        // connect or disconnect events.
        try
        {
            AbstractRfidReader reader = AbstractRfidReader.getRfidReader();
            if (reader != null)
            {
                reader.registerReaderConnectionListener( connectionListener );
            }
        }
        catch( AbstractRfidReader.NoActivatedRfidLicenseException exception )
        {

        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Ends any Bluetooth LE scan so its callback stops adding rows once the fragment is gone.
        stopScanBt();

        try
        {
            AbstractRfidReader reader = AbstractRfidReader.getRfidReader();
            if (reader != null)
            {
                // Removes the same listener instance that onAttach added.
                reader.unregisterReaderConnectionListener( connectionListener );
            }
        }
        catch( AbstractRfidReader.NoActivatedRfidLicenseException exception )
        {

        }
    }

    /**
     * Renders the dialog from the current state; each call sets the status texts, list and button
     * visibility for the chosen mode, so it can run any number of times.
     */
    private void updateUI()
    {
        AbstractRfidReader reader = null;
        try
        {
            // A missing license leaves reader null, which the dialog shows as NO_ADDON.
            reader = AbstractRfidReader.getRfidReader();
        }
        catch (AbstractRfidReader.NoActivatedRfidLicenseException e)
        {

        }

        // Listener callbacks can run before onCreateView has built the views, so rendering is
        // skipped then.
        if( binding == null )
        {
            Log.e(TAG, "No view bindings!");
            return;
        }

        // Checks run in priority order: no reader, connected, scanning, otherwise idle. For
        // example, a reader that is present but not connected, with isBtScanMode true, gives
        // SCAN_BT; once it connects the scan flag is ignored and READER_CONNECTED wins.
        Mode mode = Mode.NO_ADDON;
        if (reader == null)
        {
            mode = Mode.NO_ADDON;
        }
        else if (reader.isReaderConnected())
        {
            mode = Mode.READER_CONNECTED;
        }
        else if (this.isBtScanMode)
        {
            mode = Mode.SCAN_BT;
        }
        else
        {
            mode = Mode.NO_READER;
        }

        switch (mode)
        {
            case NO_ADDON:
                binding.textViewRfidAddonConnectionStatus.setText(R.string.not_found);
                binding.textViewRfidAddonVersion.setText("");
                binding.textViewRfidReaderStatus.setText(R.string.addon_not_found);
                binding.textViewRfidReaderMacAddressLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderMacAddressValue.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryValue.setVisibility( View.GONE );
                binding.recyclerViewScannedReader.setVisibility(View.GONE);
                binding.buttonScanBt.setVisibility(View.GONE);
                binding.buttonScanQr.setVisibility(View.GONE);
                binding.buttonDisconnect.setVisibility(View.GONE);
                binding.buttonReconnect.setVisibility(View.GONE);
                break;
            case NO_READER:
                binding.textViewRfidAddonConnectionStatus.setText(R.string.connected);
                binding.textViewRfidAddonVersion.setText("v" + reader.getVersion());
                binding.textViewRfidReaderStatus.setText(R.string.no_reader_connected);
                binding.textViewRfidReaderMacAddressLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderMacAddressValue.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryValue.setVisibility( View.GONE );
                binding.recyclerViewScannedReader.setVisibility(View.GONE);
                binding.buttonScanBt.setVisibility(View.VISIBLE);
                binding.buttonScanQr.setVisibility(View.VISIBLE);
                binding.buttonReconnect.setVisibility(View.VISIBLE);
                // The reconnect button stays visible but is disabled when the reader reports that
                // no reconnect is available.
                binding.buttonReconnect.setEnabled( reader.isReconnectAvailable() );
                binding.buttonDisconnect.setVisibility(View.GONE);
                break;
            case SCAN_BT:
                binding.textViewRfidAddonConnectionStatus.setText(R.string.connected);
                binding.textViewRfidAddonVersion.setText("v" + reader.getVersion());
                binding.textViewRfidReaderStatus.setText(R.string.no_reader_connected);
                binding.textViewRfidReaderMacAddressLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderMacAddressValue.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryLabel.setVisibility( View.GONE );
                binding.textViewRfidReaderBatteryValue.setVisibility( View.GONE );
                binding.recyclerViewScannedReader.setVisibility(View.VISIBLE);
                binding.recyclerViewScannedReader.setHasFixedSize(true);
                binding.buttonScanBt.setVisibility(View.GONE);
                binding.buttonScanQr.setVisibility(View.GONE);
                binding.buttonReconnect.setVisibility(View.GONE);
                binding.buttonDisconnect.setVisibility(View.GONE);
                break;
            case READER_CONNECTED:
                binding.textViewRfidAddonConnectionStatus.setText(R.string.connected);
                binding.textViewRfidAddonVersion.setText("v" + reader.getVersion());
                binding.textViewRfidReaderStatus.setText(R.string.connected);
                binding.textViewRfidReaderMacAddressLabel.setVisibility( View.VISIBLE );
                binding.textViewRfidReaderMacAddressValue.setVisibility( View.VISIBLE );
                binding.textViewRfidReaderMacAddressValue.setText(reader.getBluetoothAddress());
                binding.textViewRfidReaderBatteryLabel.setVisibility( View.VISIBLE );
                binding.textViewRfidReaderBatteryValue.setVisibility( View.VISIBLE );
                // The battery level is shown with a percent sign, so 80 becomes "80%".
                binding.textViewRfidReaderBatteryValue.setText(reader.getBatteryLevel()+"%");
                binding.recyclerViewScannedReader.setVisibility(View.GONE);
                binding.buttonScanBt.setVisibility(View.GONE);
                binding.buttonScanQr.setVisibility(View.GONE);
                binding.buttonReconnect.setVisibility(View.GONE);
                binding.buttonDisconnect.setVisibility(View.VISIBLE);
                // connectToReader shows the progress bar after a successful connect request, and
                // it is hidden only here, once the reader reports a connection.
                binding.progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Has two scan paths. When the reader exists and its permissions are granted, it scans through
     * the reader and lists the results at once. When permissions are missing it only requests them
     * and returns, so the user has to press scan again. If there is no reader, or the reader's
     * scan returns null, it falls back to a Bluetooth LE scan whose results arrive through
     * scanCallback.
     */
    private void scanBt(@NonNull Activity activity)
    {
        AbstractRfidReader reader = null;
        try
        {
            reader = AbstractRfidReader.getRfidReader();
        }
        catch (AbstractRfidReader.NoActivatedRfidLicenseException e)
        {

        }

        if (reader != null)
        {
            if (!reader.arePermissionsGranted())
            {
                reader.grantPermissions();
                return;
            }
            else
            {
                isBtScanMode = true;
                // Renders before scanning so the list is already visible while scanReaders runs.
                updateUI();

                VisibleReaderParcelable[] readers = reader.scanReaders();
                if (readers != null)
                {
                    // A non-null result replaces the whole list, and addItem orders the rows by
                    // signal strength.
                    adapter.clear();
                    for( VisibleReaderParcelable rfidReader : readers )
                    {
                        adapter.addItem(rfidReader.getName(), rfidReader.getAddress(), rfidReader.getRssi());
                    }
                    return;
                }
            }
        }

        // Clears rows from any earlier scan before the Bluetooth LE results start arriving.
        adapter.clear();
        Set<Permission> permissions = new HashSet<>();
        permissions.add(Permission.GPS);
        permissions.add(Permission.BLUETOOTH);

        // The scan starts inside the callback given to PermissionManager, after the location and
        // Bluetooth permissions are requested.
        PermissionManager.getInstance().requestPermissionsAndRun(activity, permissions, () ->
        {
            // Kept in the field so stopScanBt can later stop this same scanner.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null)
            {
                Log.e(TAG, "Bluetooth LE scanner not available");
                return;
            }
            try
            {
                scanner.startScan(scanCallback);
                Log.d(TAG, "started");
            }
            catch (SecurityException e)
            {
                // A SecurityException is only logged, and the list stays empty.
                Log.e(TAG, "Missing permission", e);
            }
        });

    }

    /**
     * Does nothing if no scan is running; clearing the field makes repeat calls harmless, as when
     * the close button and then onDetach both call it.
     */
    private void stopScanBt()
    {
        if (scanner != null)
        {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }


    /**
     * Starts a barcode scan with the device scanner and treats each decoded value as a MAC address
     * for connectToReader. Returns silently if the fragment has no context, and shows a toast if
     * no scanner exists.
     */
    private void scanQr()
    {
        AbstractScanner scanner = AbstractScanner.getScanner();
        Context context = getContext();
        if( context == null )
        {
            return;
        }
        if( scanner == null )
        {
            Log.e(TAG, getString(R.string.no_scanner_found));
            Toast.makeText( context, R.string.no_scanner_found, Toast.LENGTH_LONG ).show();
            return;
        }

        // The context must be an MclAppContext or this cast throws ClassCastException; the profile
        // is looked up by the name DEFAULT_PROFILE.
        ScannerProfile profile = ((MclAppContext)context)
                .getMclProjectContext()
                .getMclScannerProfileRepository()
                .getProfile("DEFAULT_PROFILE");
        ScannerResultReceiver receiver = new ScannerResultReceiver()
        {

            @Override
            public Context getContext()
            {
                return RfidConnectionStatusDialog.this.getActivity();
            }

            @Override
            public boolean isAutoTrigger()
            {
                return false;
            }

            @Override
            public boolean scanPartial(String data,
                                       ScannerSymbology symbology,
                                       String decoder)
            {
                // Partial and complete results are handled alike: each passes the raw data to
                // connectToReader and reports it as consumed.
                RfidConnectionStatusDialog.this.connectToReader(data);
                return true;
            }

            @Override
            public boolean scanComplete(String data,
                                        ScannerSymbology symbology,
                                        String decoder)
            {
                RfidConnectionStatusDialog.this.connectToReader(data);
                return true;
            }

            @Override
            public void onTriggerRelease()
            {

            }
        };

        // prepareForScan runs before doScan, with the same receiver and profile.
        scanner.prepareForScan(receiver, profile );
        scanner.doScan(receiver, profile );

    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Registers the dialog's view with ScreenshotUtils; dismiss and onCancel both remove it,
        // so either way of closing undoes the registration.
        ScreenshotUtils.addView( getDialog(), view );
    }

    @Override
    public void dismiss()
    {
        ScreenshotUtils.removeView( getDialog(), getView() );
        super.dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        ScreenshotUtils.removeView( getDialog(), getView() );
        super.onCancel(dialog);
    }

    /**
     * Asks the reader to connect to the given address. A successful result only shows the progress
     * bar, and the view switches to READER_CONNECTED when the listener's onConnect runs. A failed
     * result shows a toast, and an IllegalArgumentException from the reader is logged and its
     * message shown. With no license or no reader nothing happens.
     */
    private void connectToReader(String macAddress)
    {
        try
        {
            AbstractRfidReader reader = AbstractRfidReader.getRfidReader();
            if (reader != null)
            {
                if (reader.connect( macAddress ).isSuccess())
                {
                    binding.progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast.makeText( getContext(), "Connection failed", Toast.LENGTH_LONG ).show();
                }
            }
        }
        catch( AbstractRfidReader.NoActivatedRfidLicenseException exception )
        {

        }
        catch( IllegalArgumentException e )
        {
            Log.e(TAG, "", e);
            Toast.makeText( getContext(), e.getMessage(), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Requests disconnection and shows a toast only on failure; the view is updated by the
     * listener's onDisconnect, not here.
     */
    private void disconnectReader()
    {
        try
        {
            AbstractRfidReader reader = AbstractRfidReader.getRfidReader();
            if (reader != null)
            {
                if( !reader.disconnect().isSuccess() )
                {
                    Toast.makeText( getContext(), "Disconnection failed", Toast.LENGTH_LONG ).show();
                }
            }
        }
        catch( AbstractRfidReader.NoActivatedRfidLicenseException exception )
        {

        }
        catch( IllegalArgumentException e )
        {
            Log.e(TAG, "", e);
            Toast.makeText( getContext(), e.getMessage(), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The result of reconnect is not checked; any state change reaches the view through the
     * connection listener.
     */
    private void reconnectToReader()
    {
        try
        {
            AbstractRfidReader reader = AbstractRfidReader.getRfidReader();
            if (reader != null)
            {
                reader.reconnect();
            }
        }
        catch( AbstractRfidReader.NoActivatedRfidLicenseException exception )
        {

        }
    }

    /**
     * The four screens updateUI can show, chosen in priority order.
     */
    private enum Mode
    {
        NO_ADDON,
        NO_READER,
        SCAN_BT,
        READER_CONNECTED
    }

    /**
     * Spaces the rows of the scan list by a fixed number of pixels.
     */
    static class MarginItemDecoration extends RecyclerView.ItemDecoration {
        private final int spaceHeight;

        public MarginItemDecoration(int spaceHeight) {
            this.spaceHeight = spaceHeight;
        }

        @Override
        public void getItemOffsets(
                @NotNull Rect outRect, @NotNull View view,
                @NotNull RecyclerView parent, @NotNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first row gets no top offset, and every other row gets spaceHeight on all four
            // sides. With 4, two neighbouring rows are 8 pixels apart: 4 below one row plus 4
            // above the next.
            if( parent.getChildAdapterPosition(view) == 0 )
            {
                outRect.set(spaceHeight, 0, spaceHeight, spaceHeight);
            }
            else
            {
                outRect.set(spaceHeight, spaceHeight, spaceHeight, spaceHeight);
            }
        }
    }
}
