package com.evdazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclVoiceService;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MclVoiceInfoDialogTest {

    private Activity activity;
    private MclVoiceService voice;
    private MclVoiceInfoDialog dialog;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        MclAndroidApplication.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        voice = MclEngineProxy.GetVoiceService();
        MclEngineProxy.SetNamedVariable("VOICE_USER_ID", "7");
        MclEngineProxy.SetNamedVariable("VOICE_USER_NAME", "Ann");
        // Volume starts at step 5 of 10 and speech speed at 50; the gauges and variables below
        // count from these.
        MclEngineProxy.SetNamedVariable("AUDIO_MIXER_VOLUME_MAXSTEP", "10");
        MclEngineProxy.SetNamedVariable("AUDIO_MIXER_VOLUME_STEP", "5");
        MclEngineProxy.SetNamedVariable("VOICE_TTS_SPEED", "50");
        // %1 is replaced by the current volume step in the spoken prompt.
        voice.SetStringResource("OP_VOLUME_PROMPT", "Volume %1");
    }

    @After
    public void tearDown() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void open(boolean calibrating, String error) {
        dialog = voice.ShowUserPreferences(activity, calibrating, error);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        View button = dialog.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // A real touch down and up 10 ms apart, so the button gets touch events; performClick
        // would skip any touch handling.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private MclSpeechGauge gauge(int id) {
        return (MclSpeechGauge) dialog.findViewById(id);
    }

    private int visibility(int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void buttonsAndVolumeKeysMoveTheGaugesAndReachTheVoiceService() {
        open(false, null);
        assertTrue(dialog.isShowing());
        // The title is "<user id> - <user name>".
        assertEquals("7 - Ann", ((TextView) dialog.findViewById(R.id.popupTitle)).getText().toString());
        assertEquals(5f, gauge(R.id.volume_gauge).getValue(), 0f);
        assertEquals(5f, gauge(R.id.speech_gauge).getValue(), 0f);

        tap(R.id.volume_up_button);
        assertEquals("6", MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));
        assertEquals(6f, gauge(R.id.volume_gauge).getValue(), 0f);

        // Two volume-down key presses take the step from 6 to 4.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("4", MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));

        // Each tap changes the speed by 10: 50 becomes 60, and "6" is spoken.
        tap(R.id.speech_fast_button);
        assertEquals("60", MclEngineProxy.GetNamedVariable("VOICE_TTS_SPEED"));
        assertEquals("6", MclEngineProxy.GetTTSService().GetPrompts().get(0));

        // A system volume change speaks the prompt with the current step, 4.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals("Volume 4", MclEngineProxy.GetTTSService().GetPrompts().get(1));

        dialog.findViewById(R.id.close_icon).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, voice.GetPreferencesClosed());
    }

    @Test
    public void gaugesClampToTheirRange() {
        open(false, null);
        MclSpeechGauge volume = gauge(R.id.volume_gauge);
        // Values above the maximum step of 10 are clamped to 10.
        volume.setValue(15);
        assertEquals(10f, volume.getValue(), 0f);
        // At the maximum, volume up leaves the stored step at 10.
        tap(R.id.volume_up_button);
        assertEquals("10", MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));
        // Negative values are clamped to 0.
        volume.setValue(-3, "mute");
        assertEquals(0f, volume.getValue(), 0f);

        MclCalibrationGauge calibration = (MclCalibrationGauge) dialog.findViewById(R.id.calibration_gauge);
        // The calibration gauge is clamped to 100.
        calibration.setValue(140);
        assertEquals(100f, calibration.getValue(), 0f);
    }

    @Test
    public void calibrationRunsAndCanBeAborted() {
        open(false, null);
        // The microphone button starts calibration, which swaps the volume gauge for the
        // calibration gauge and shows the close icon.
        dialog.findViewById(R.id.microphone_button).performClick();
        assertEquals(1, voice.GetCalibrationRequests());
        assertEquals(View.VISIBLE, visibility(R.id.calibration_gauge));
        assertEquals(View.GONE, visibility(R.id.volume_gauge));
        assertEquals(View.VISIBLE, visibility(R.id.close_icon));

        voice.CalibrationProgress(40, "Say one two three");
        assertEquals(40f, ((MclCalibrationGauge) dialog.findViewById(R.id.calibration_gauge)).getValue(), 0f);
        assertEquals("Say one two three", ((TextView) dialog.findViewById(R.id.speech_message)).getText().toString());

        // During calibration, close aborts calibration and goes back to the settings instead of
        // closing the dialog.
        dialog.findViewById(R.id.close_icon).performClick();
        assertEquals(1, voice.GetCalibrationAborts());
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.volume_gauge));
        assertEquals(View.GONE, visibility(R.id.calibration_gauge));
    }

    @Test
    public void errorLayoutShowsTheMessageAndBackReturnsToSettings() {
        open(false, "Microphone not found");
        assertEquals(View.VISIBLE, visibility(R.id.error_icon));

        dialog.findViewById(R.id.error_icon).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.error_message_view));
        assertEquals("Microphone not found", ((TextView) dialog.findViewById(R.id.error_message_view)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.volume_gauge));

        // Back from the error view returns to the settings page; the dialog stays open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, visibility(R.id.error_message_view));
        assertEquals(View.VISIBLE, visibility(R.id.volume_gauge));
    }

    @Test
    public void buttonsWorkAfterADialogOpenedInCalibrationReturnsToSettings() {
        open(true, null);
        assertEquals(View.VISIBLE, visibility(R.id.calibration_gauge));

        // After a dialog opened in calibration mode ends calibration, the buttons must change the
        // volume again: 5 becomes 6.
        voice.EndCalibration();
        tap(R.id.volume_up_button);

        assertEquals("6", MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));
    }

    @Test
    public void energyBarKeepsItsHeightAcrossBandBoundaries() throws InterruptedException {
        MclEngineProxy.SetNamedVariable("VOICE_ENERGY_LEVEL", "-25");
        open(false, null);
        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.energy_bar_height);
        // Waits for the dialog to pick up the energy variable, then idles to run the posted layout
        // update.
        Thread.sleep(400);
        idle();
        // Expected height is a fraction of the bar, truncated to int: 6/35 for -25 here and 27/35
        // for 6 below.
        assertEquals((int) (barHeight * 6 / 35.0), dialog.findViewById(R.id.energy_front).getLayoutParams().height);

        MclEngineProxy.SetNamedVariable("VOICE_ENERGY_LEVEL", "6");
        Thread.sleep(400);
        idle();
        assertEquals((int) (barHeight * 27 / 35.0), dialog.findViewById(R.id.energy_front).getLayoutParams().height);
    }
}
