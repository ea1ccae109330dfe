package com.evdazo.android.comm.instruction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.listener.ActivityResultListener;
import com.evdazo.listener.ActivityResultProvider;

/**
 * This class makes a call to the intent receiver named ACTION_CALL or ACTION_DIAL
 */
public class CPDInstruction extends AbstractInstruction implements ActivityResultListener {

    private String phoneNumber;
    private boolean bDirectCall;

    public CPDInstruction(SmartCollection oInstructionParams) {
        super(oInstructionParams);
        // [$CPD(Call Phone Device
        // 1. Phone Number
        this.phoneNumber = oInstructionParams.safeGetString(1, "");

        // 2. Method to call.
        //    false => DIAL : used to show the call entry screen
        //    true  => CALL : used to immediately place the call
        //    Some authorization is required to perform CALL only
        this.bDirectCall = oInstructionParams.safeGetBoolean(2, Boolean.valueOf(true));
    }

    // Checks that the device can place a call, then starts the call or dial intent
    @Override
    public void execute(Context callContext, MclEnvironment env) {

        // An empty number, including a missing parameter, sets an error and skips the phone
        // checks.
        if (this.phoneNumber.length() == 0) {
            env.SetError(1, "Ignoring phone call CPD because no phone number");
            Log.w("MclDroidJava", "Ignoring phone call CPD because no phone number");
            return;
        }
        TelephonyManager telManager = (TelephonyManager) callContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean canPhoneCall = false;
        String message = "";

        // CDMA and SIP phones skip the SIM check. Any other type, GSM included, needs a usable SIM
        // state.
        switch (telManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                // NO PHONE
                message = "No phone on this device";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:
                // phone is available, no SIM check
                canPhoneCall = true;
                break;
            default:
                // phone is available
                // NOW, check for SIM status
                int simState = telManager.getSimState();
                switch (simState) {
                    case TelephonyManager.SIM_STATE_UNKNOWN:
                        message = "Sim state unknown";
                        break;
                    case TelephonyManager.SIM_STATE_ABSENT:
                        message = "No Sim";
                        break;
                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    // A locked SIM still counts as usable, since emergency calls can be placed and
                    // the dial screen can be shown.
                    case TelephonyManager.SIM_STATE_READY:
                        // SIM Card is ok
                        canPhoneCall = true;
                        break;
                }
                break;
        }

        if (canPhoneCall) {
            // ACTION_CALL places the call at once and needs the CALL_PHONE permission, while
            // ACTION_DIAL only opens the dialer.
            String action = bDirectCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
            Intent phoneIntent = new Intent(action);
            phoneIntent.setData(Uri.parse("tel:" + this.phoneNumber));
            if (callContext instanceof ActivityResultProvider) {
                // The cast to Activity assumes every ActivityResultProvider here is also an
                // Activity.
                AbstractAppManager.getManager().onBeforeStartExternalApp(phoneIntent, (Activity) callContext);
                ((ActivityResultProvider) callContext).startExternalActivityAndWaitForResult(phoneIntent, 911, this);
            } else {
                // Any other context (the background engine service) starts it as a new task.
                AbstractAppManager.getManager().onBeforeStartExternalApp(phoneIntent, null);
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callContext.startActivity(phoneIntent);
            }
        } else {
            env.SetError(1, "Phone is not available on this device because:" + message);
            Log.e("MclDroidJava", "Phone is not available on this device because:" + message);
        }
    }

    /**
     * Result of the phone activity.
     *
     * @param requestCode the call request code
     * @param resultCode  the result code. See Activity.resultCode.
     * @param mresult     the result data of the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mresult) {
        // don't care about the result
    }
}
