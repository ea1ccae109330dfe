/*
 * Runs as a foreground Android service that keeps at most one TcpListenerThread per local port,
 * keyed in a map. Start intents carry the port and the forwarding settings as extras, and stop
 * intents carry only the port. onStartCommand routes each intent to a synchronized start or stop
 * method, so both change the map one at a time. On start, an optional init sequence has its
 * backslash-hex escapes turned into single characters and is then encoded as bytes. When the last
 * forwarder is removed, the service stops itself.
 */
package com.evdazo.android.comm.logservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.evdazo.android.remotescreen.RemoteScreenUtils;
import com.evdazo.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A service that reads data from local TCP ports and forwards it to an URL
 */
public class LogForwarder extends Service {

    /** Its own id: the remote screen's notification (RemoteScreenUtils) is left alone. */
    private static final int NOTIFICATION_ID = 786486323;

    /**
     * Entries are added when a thread is started and removed before that thread is stopped, so a
     * port never has two threads.
     */
    private Map<Integer, TcpListenerThread> threads;

    public LogForwarder() {
        threads = new HashMap<>();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The notification comes from the remote screen's builder but is posted under this
        // service's own id.
        Notification.Builder builder = RemoteScreenUtils.remoteScreenNotificationBuilder(this.getApplicationContext(), 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the overload that declares a foreground service type exists; this call
            // passes the special-use type.
            this.startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            this.startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification that startForeground posted under the same id.
        manager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Other actions are ignored, and a missing "portNumber" extra becomes -1, which both
            // port methods reject.
            if (intent.getAction().equals("com.evdazo.android.TCP_FORWARD_START")) {
                startForwarderOnPort(intent.getIntExtra("portNumber", -1), intent, flags, startId);
            } else if (intent.getAction().equals("com.evdazo.android.TCP_FORWARD_STOP")) {
                stopForwarderOnPort(intent.getIntExtra("portNumber", -1), intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized boolean startForwarderOnPort(int portNumber, Intent intent, int flags, int startId) {

        // Ports at or below 1024, including the -1 default, are refused and false is returned.
        if (portNumber <= 1024) return false;
        TcpListenerThread t = threads.get(portNumber);
        // A repeated start for a port that is already forwarding does nothing and returns true,
        // and the new intent's extras are not used.
        if (t == null) {
            byte[] initSequence;
            String initSequenceStr = intent.getStringExtra("initSequence");
            if (!StringUtil.isEmpty(initSequenceStr)) {
                Log.d("MCLDJ-LogFW", "Init sequence before : " + initSequenceStr);
                initSequenceStr = replaceEscapeSequences(initSequenceStr);
                Log.d("MCLDJ-LogFW", "Init sequence after : " + initSequenceStr);
                // ISO-8859-1 maps each character 0 to 255 to one byte, so a decoded "\41" becomes
                // the byte 0x41.
                initSequence = initSequenceStr.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                // An empty array makes the listener skip its init write.
                initSequence = "".getBytes();
            }
            // Missing extras fall back to a 5 s retry delay, a 4096-byte buffer and a 2 s maximum
            // batch age.
            t = new TcpListenerThread(portNumber, intent.getIntExtra("retryDelay", 5), initSequence, intent.getStringExtra("logType"), intent.getStringExtra("headers"), intent.getIntExtra("maxBuffer", 4096), intent.getIntExtra("maxTime", 2), intent.getStringExtra("url"));
            threads.put(portNumber, t);
            t.start();
        }
        return true;
    }

    private synchronized boolean stopForwarderOnPort(int portNumber, Intent intent, int flags, int startId) {

        if (portNumber <= 1024) return false;
        TcpListenerThread t = threads.remove(portNumber);
        if (t != null) t.markAsStopped();
        // The service stops once no port is left, even when the port just stopped was not in the
        // map.
        if (threads.isEmpty()) this.stopSelf();
        return true;
    }

    private static final String hexaChars = "ABCDEFabcdef0123456789";

    private String replaceEscapeSequences(String initSequenceStr) {
        String retval = initSequenceStr;
        // A string shorter than three characters cannot contain a backslash and two hex digits.
        if (retval.length() < 3) return retval;
        // Scans backwards from the last index that can still start a three-character escape, so
        // replacing a sequence never shifts the positions still to be visited; "a\41b" becomes
        // "aAb". A replacement shortens the string, hence the bound check.
        for (int i = retval.length() - 3; i >= 0; i--) {
            if (retval.charAt(i) == '\\' && i + 2 < retval.length()) {
                if (hexaChars.contains(Character.toString(retval.charAt(i + 1)))
                        && hexaChars.contains(Character.toString(retval.charAt(i + 2)))) {
                    // Two hex digits give a value from 0 to 255, which fits in one char.
                    String c = Character.toString((char) Integer.parseInt(retval.substring(i + 1, i + 3), 16));
                    retval = retval.substring(0, i) + c + retval.substring(i + 3);
                }
            }
        }
        return retval;
    }
}
