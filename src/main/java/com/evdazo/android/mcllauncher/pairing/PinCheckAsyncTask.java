/*
 * Polls HttpHelper.executePinCheck in the background about every five seconds with the first
 * parameter, until a result carries an abort entry or the task is cancelled. Between rounds it
 * shows or clears a temporary error on the PairingActivity, and it hands the final map to
 * displayPinCheckResults on the UI thread.
 */
package com.evdazo.android.mcllauncher.pairing;

import android.os.AsyncTask;
import android.util.Log;

import com.evdazo.android.mcllauncher.PairingActivity;

import java.util.HashMap;
import java.util.Map;

public class PinCheckAsyncTask extends AsyncTask<String, Integer, Map<String, String>> {
    private static final Object[] WAITER = new Object[0];
    private PairingActivity pairingActivity;

    public PinCheckAsyncTask(PairingActivity pairingActivity) {
        this.pairingActivity = pairingActivity;
    }

    @Override
    protected Map<String, String> doInBackground(String... params) {
        Map<String, String> checkResults = new HashMap<>();
        // A round without abort keeps the loop going even when it succeeded; only abort or
        // cancellation ends it.
        while (checkResults.get("abort") == null && !isCancelled()) {
            synchronized (WAITER) {
                try {
                    WAITER.wait(5000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            checkResults = HttpHelper.executePinCheck(pairingActivity, params[0]);
            // A cancelled task returns an empty map, and AsyncTask then calls onCancelled rather
            // than onPostExecute.
            if (isCancelled()) return new HashMap<>();
            if (checkResults.get("errorMessage") != null && checkResults.get("abort") == null) {
                Log.w("MclDroidJava", "temporary error : " + checkResults.get("errorMessage"));
                pairingActivity.postTemporaryErrorMessage(checkResults.get("errorMessage"));
            }
            if (checkResults.get("errorMessage") == null && checkResults.get("abort") == null) {
                Log.d("MclDroidJava", "temporary error : No more.");
                pairingActivity.postTemporaryErrorMessage(null);
            }
        }
        return checkResults;
    }

    @Override
    protected void onPostExecute(Map<String, String> checkResults) {
        pairingActivity.displayPinCheckResults(checkResults);
    }
}
