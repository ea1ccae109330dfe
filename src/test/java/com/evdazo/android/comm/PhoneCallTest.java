package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.PluginLoader;
import com.evdazo.android.mcllauncher.DesktopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * CPD through the launcher home, the activity that hosts the instructions' external activities.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    private DesktopActivity home;

    @Before
    public void setUp() {
        FileUtils.clearSavedLocation();
        CommTestHost.start();
        home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        // the plugins run their instructions on the activity that registers them
        PluginLoader.performRegistration(home);
    }

    @Test
    public void cpdCallsTheNumberFromTheInterpreterUntilTheCallEndsOrDialsIt() throws Exception {
        final MclEnvironment[] called = new MclEnvironment[1];
        Thread interpreter = new Thread(() -> called[0] = MclEngineProxy.RunInstruction("CPD", "+33123456", "Y"));
        interpreter.start();
        ShadowActivity.IntentForResult call = null;
        for (long end = System.currentTimeMillis() + 5000; call == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            call = shadowOf(home).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        assertEquals("tel:+33123456", call.intent.getDataString());
        assertTrue(interpreter.isAlive());
        shadowOf(home).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
        interpreter.join(5000);
        assertEquals(0, called[0].GetErrorCode());

        assertEquals(0, MclEngineProxy.RunInstruction("CPD", "+33123456", "N").GetErrorCode());
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withoutPhoneOrSimCpdGivesTheEngineErrorAndCallsNothing() {
        TelephonyManager telephony = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Phone is not available on this device because:No phone on this device",
                MclEngineProxy.RunInstruction("CPD", "+33123456", "Y").GetErrorMessage());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("Phone is not available on this device because:No Sim",
                MclEngineProxy.RunInstruction("CPD", "+33123456", "Y").GetErrorMessage());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
