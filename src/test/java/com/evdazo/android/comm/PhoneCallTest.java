package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evdazo.MclEngineProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CPD on a device without a phone or a SIM (the call itself: BackgroundEngineServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void withoutPhoneOrSimCpdGivesTheEngineErrorAndCallsNothing() {
        CommTestHost host = CommTestHost.start();
        TelephonyManager telephony = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the first check fails with "No phone on this device".
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Phone is not available on this device because:No phone on this device",
                MclEngineProxy.RunInstruction("CPD", "+33123456", "Y").GetErrorMessage());

        // With a phone but no SIM, the request gets past the phone check and fails on the SIM
        // check.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("Phone is not available on this device because:No Sim",
                MclEngineProxy.RunInstruction("CPD", "+33123456", "Y").GetErrorMessage());
        // Neither failure starts an activity, so nothing is dialled.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
