package com.evdazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RfidConnectionStatusDialogTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        MclAndroidApplication.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void indicatorOpensTheDialogWhichShowsNoAddOnWithoutAnRfidLicence() {
        // Built directly instead of inflated; a click must still find the activity's fragment
        // manager.
        MclRfidIndicator indicator = new MclRfidIndicator(activity);
        activity.setContentView(indicator);

        indicator.performClick();
        idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rfid_connection_status");
        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        // After Reset there is no RFID licence, so no add-on is found and the scan, disconnect and
        // address views are hidden.
        assertEquals("not found", ((TextView) root.findViewById(R.id.textViewRfidAddonConnectionStatus)).getText().toString());
        assertEquals("RFID add-on not found", ((TextView) root.findViewById(R.id.textViewRfidReaderStatus)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.buttonScanBt).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.buttonDisconnect).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.textViewRfidReaderMacAddressValue).getVisibility());

        root.findViewById(R.id.buttonClose).performClick();
        idle();
        // Close removes the fragment, not only its dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void scannedReadersAreListedStrongestFirstWithoutDuplicatesAndTapGivesTheAddress() {
        List<String> tapped = new ArrayList<>();
        ScannedRfidReaderAdapter adapter = new ScannedRfidReaderAdapter(tapped::add);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);

        // Reader A appears twice; the second entry (-65) must update the first (-70) rather than
        // add a row.
        adapter.addItem("Reader A", "00:11:22:33:44:01", -70);
        adapter.addItem("Reader B", "00:11:22:33:44:02", -40);
        // A null name shows the address instead.
        adapter.addItem(null, "00:11:22:33:44:03", -55);
        adapter.addItem("Reader A", "00:11:22:33:44:01", -65);
        // Without measure and layout the RecyclerView creates no child views and getChildAt
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);

        // Three rows, strongest first: B at -40, the unnamed reader at -55, A at -65.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Reader B", row(list, 0, R.id.textViewBtName));
        assertEquals("00:11:22:33:44:03", row(list, 1, R.id.textViewBtName));
        assertEquals("Reader A", row(list, 2, R.id.textViewBtName));
        assertEquals("-65 dbm", row(list, 2, R.id.textViewRssi));

        // The callback gets the reader's address, not the text shown in the row.
        list.getChildAt(1).performClick();
        assertEquals("00:11:22:33:44:03", tapped.get(0));
    }

    private static String row(RecyclerView list, int position, int id) {
        // Child index matches the adapter position only because all rows fit in 480 px and the
        // list is not scrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
