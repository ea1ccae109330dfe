package com.evdazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.util.Releasable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MclAndroidApplicationTest {

    @Test
    public void observerCountSetsTheRemoteSessionVariable() {
        Context app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED").putExtra("nConnected", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Y", MclEngineProxy.GetNamedVariable("MCL_REMOTE_SESSION"));

        app.sendBroadcast(new Intent("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED").putExtra("nConnected", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", MclEngineProxy.GetNamedVariable("MCL_REMOTE_SESSION"));
    }

    @Test
    public void pinExpiryEndsValidityAndANewSuccessCancelsTheEarlierTimer() throws Exception {
        MclAndroidApplication.setLastPinSuccessTime();
        assertTrue(MclAndroidApplication.isLastPinSuccessStillValid());
        Timer first = currentTimer();

        MclAndroidApplication.setLastPinSuccessTime();
        try {
            first.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            throw new AssertionError("the earlier PIN timer still runs and would expire the new PIN");
        } catch (IllegalStateException cancelled) {
            // expected
        }

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MclAndroidApplication.PIN_EXPIRED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MclAndroidApplication.isLastPinSuccessStillValid());
    }

    @Test
    public void terminateMclAppBroadcastsAndReleasesInTheEngineProcess() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getPackageName() + ":engineProcess");
        List<Intent> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.evdazo.android.mclapp.action.ACTION_MCLAPP_TERMINATE"), Context.RECEIVER_EXPORTED);
        boolean[] released = {false};
        Releasable releasable = () -> released[0] = true;
        MclAndroidApplication.register(releasable);

        MclAndroidApplication.terminateMclApp();
        shadowOf(Looper.getMainLooper()).idle();

        MclAndroidApplication.unregister(releasable);
        assertTrue(released[0]);
        assertEquals(1, received.size());
        assertTrue(received.get(0).hasExtra("APP_PID"));
    }

    @Test
    public void theCrashHandlerReachesThePlatformsHandlerAfterEachInterpreterStart() {
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reached = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reached.add(e));
        try {
            MclAndroidApplication app = (MclAndroidApplication) RuntimeEnvironment.getApplication();
            app.OnStartInterpreterThread(1, 1, "first");
            app.OnStartInterpreterThread(2, 1, "second");
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), reached);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    private static Timer currentTimer() throws Exception {
        Field field = MclAndroidApplication.class.getDeclaredField("timer");
        field.setAccessible(true);
        return (Timer) field.get(null);
    }
}
