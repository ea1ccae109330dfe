/*
 * Shows mobility platform status in a fragment: the account code, the date, time and age of the
 * last contact with an icon chosen from that age, and a platform message. Values are read from the
 * MST content provider when the view is created and again each time a ContentObserver reports a
 * change. Both paths go through onVariableUpdated, which applies them on the UI thread. While the
 * fragment is resumed, a Timer rewrites the elapsed time every second from the stored lastContact
 * value.
 */
package com.evdazo.gui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.mst.MstUtils;
import com.evdazo.android.common.util.mst.MstVariableListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MobilityPlatformInfoFragment extends Fragment implements MstVariableListener {

    private TextView lastContactDate, lastContactTime, lastContactElapsedTime, mpMessage;
    private ImageView iconLastContact;
    /**
     * Last contact in epoch milliseconds; 0 means nothing has been parsed yet, and the timer
     * leaves the elapsed text unchanged until then.
     */
    private long lastContact = 0;
    private Timer elapsedTimeTimer;
    private ContentObserver mstObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobility_platform_info, container, false);
        ((TextView) view.findViewById(R.id.accountValue)).setText(CloudUtils.getCurrentAccountCode());
        lastContactDate = view.findViewById(R.id.lastContactDate);
        lastContactTime = view.findViewById(R.id.lastContactTime);
        lastContactElapsedTime = view.findViewById(R.id.lastContactElapsedTime);
        iconLastContact = view.findViewById(R.id.iconLastContact);
        mpMessage = view.findViewById(R.id.mpMessage);
        Context context = getContext();
        if (context != null) {
            updateMstInfos(context);
            try {
                // Created without a Handler, so onChange may run off the main thread; the views
                // are changed only through onVariableUpdated's runOnUiThread.
                mstObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);
                        updateMstInfos(context);
                    }
                };
                // On SecurityException the observer is not registered, and the view keeps the
                // values read once above.
                context.getContentResolver().registerContentObserver(MstUtils.CONTENT_PROVIDER_URI,
                        true, mstObserver);
            } catch (SecurityException ignore) {
            }
        }

        return view;
    }

    private void updateMstInfos(Context context) {
        // A variable the provider does not return leaves its view unchanged.
        String lastContact = MstUtils.getMstVariableFromContentProvider(context, "MST_EMP_LAST_CONTACT");
        if (lastContact != null) {
            onVariableUpdated("MST_EMP_LAST_CONTACT", lastContact);
        }
        String message = MstUtils.getMstVariableFromContentProvider(context, "MST_EMP_MESSAGE");
        if (message != null) {
            onVariableUpdated("MST_EMP_MESSAGE", message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is made on every resume because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        scheduleElapsedTimeUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        elapsedTimeTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mstObserver != null) {
            // Pairs with the registration in onCreateView; the field is cleared so a second call
            // does nothing.
            requireContext().getContentResolver().unregisterContentObserver(mstObserver);
            mstObserver = null;
        }
    }

    @Override
    public void onVariableUpdated(String name, final String value) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (name.equals("MST_EMP_LAST_CONTACT")) {
                    try {
                        lastContact = MstUtils.lastContact(value);
                        lastContactDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastContact));
                        lastContactTime.setText(new SimpleDateFormat("HH:mm:ss", Locale.US).format(lastContact));
                        // Integer division: a contact 150 seconds ago gives 2 minutes for the icon
                        // choice.
                        long diffMinutes = (System.currentTimeMillis() - lastContact) / 1000 / 60;
                        iconLastContact.setImageResource(MstUtils.getPlatformIcon(diffMinutes, false));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (name.equals("MST_EMP_MESSAGE")) {
                    mpMessage.setText(value);
                }
            });
        }
    }

    private void scheduleElapsedTimeUpdate() {
        elapsedTimeTimer = new Timer();
        // The first run is immediate, then one run every 1000 ms on the Timer's own thread.
        elapsedTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastContact != 0) {
                    long diff = (System.currentTimeMillis() - lastContact) / 1000;
                    // For 125 seconds the text is "2m 05s"; minutes are not wrapped into hours, so
                    // 3725 seconds gives "62m 05s".
                    String text = String.format(Locale.US, "%dm %02ds", diff / 60, diff % 60);

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> lastContactElapsedTime.setText(text));
                    }
                }
            }
        }, 0, 1000);
    }
}
