/*
 * Shows a voice settings dialog with three screens. The settings screen has volume and speed
 * gauges with press-and-hold buttons, the calibration screen has a progress gauge, a message and
 * an optional abort, and the error screen shows a stored message. The flags isCalibrationMode,
 * isErrorMode and aborting, together with abortable, pick the screen and decide how back, the
 * close icon and outside touches behave, and each setup…Layout method resets all of them. Volume
 * and speed live in named engine variables read and written through MclEngineProxy, and are spoken
 * back through the TTS service. While the dialog is attached, a background thread posts an
 * energy-bar update about every 150 ms.
 */
package com.evdazo.gui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdazo.IMclAbortable;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclTTSService;
import com.evdazo.android.common.util.R;
import com.evdazo.listener.ActivityLifecycleListener;

public class MclVoiceInfoDialog extends Dialog implements MclDialog, ActivityLifecycleListener {

    // piecewise linear mapping of the energy level onto the bar height.
    // each band covers [kmin, kmax] and reaches kview (fraction of the bar) at kmax.
    private static final double grey_kmin = -72.0;
    /**
     * Only the kmax values are read by normalize; each one is the exclusive upper limit of its
     * band.
     */
    private static final double grey_kmax = -25.0;
    private static final double grey_kview = 0.17142857142857143;

    private static final double blue_kmin = -25.0;
    private static final double blue_kmax = -12.0;
    private static final double blue_kview = 0.3142857142857143;

    private static final double green_kmin = -12.0;
    private static final double green_kmax = 6.0;
    private static final double green_kview = 0.7714285714285715;

    private static final double orange_kmin = 6.0;
    private static final double orange_kmax = 12.0;
    private static final double orange_kview = 0.8857142857142857;

    private static final double red_kmin = 12.0;
    private static final double red_kmax = 18.0;
    private static final double red_kview = 1.0;

    // slope (a) and offset (b) of each band, y = a*x + b, continuous at the breakpoints
    private static final double aGrey = 0.0036474164133738604;
    /**
     * Grey rises from 0 at -72 to grey_kview at -25: a = 0.1714286 / 47 = 0.0036474, and b =
     * 0.0036474 * 72 = 0.26261.
     */
    private static final double bGrey = 0.26261398176291795;

    /**
     * Each slope is (kview - previous kview) / (kmax - kmin), and each offset is kview - a * kmax.
     * For blue, (0.3142857 - 0.1714286) / 13 = 0.010989 and 0.3142857 + 0.010989 * 12 = 0.446154.
     */
    private static final double ablue = 0.010989010989010988;
    private static final double agreen = 0.025396825396825397;
    /**
     * Orange and red share one slope and offset, so from 6 upward the mapping is a single straight
     * line through 0.7714 at 6, 0.8857 at 12 and 1.0 at 18.
     */
    private static final double aorange = 0.01904761904761905;
    private static final double ared = 0.01904761904761905;
    private static final double bblue = 0.44615384615384615;
    private static final double bgreen = 0.6190476190476191;
    private static final double borange = 0.6571428571428571;
    private static final double bred = 0.6571428571428571;

    /**
     * True while the calibration screen is shown. It blocks calibrationButtonClick and hides the
     * error button through displayErrorButton.
     */
    private boolean isCalibrationMode;

    /**
     * Main-looper handler; RefreshThread posts through it so that every view change runs on the UI
     * thread.
     */
    private Handler handler;
    /**
     * Created in onAttachedToWindow and stopped in onDetachedFromWindow, so it is null while the
     * dialog has no window.
     */
    private RefreshThread refreshThread;

    private TextView popupTitle;
    private ImageButton volumeUpButton;
    private ImageButton volumeDownButton;
    private ImageButton speedUpButton;
    private ImageButton speedDownButton;
    private ImageView closeButton;
    private ImageView errorButton;
    private ImageView calibrationButton;
    private MclSpeechGauge volumeGauge;
    private MclSpeechGauge speedGauge;
    private MclGraduationView mclGraduationView;
    private MclCalibrationGauge calibrationGauge;
    private TextView calibrationMessage;
    private TextView errorMessageView;
    private ImageView energyView;
    private ImageView energyBackView;
    /**
     * Replaced in onCreate by the energy view's own image matrix, then set to the bar scale.
     */
    private Matrix matrix = new Matrix();
    /**
     * Scale-only base matrix; each refresh copies it and adds its own translation, so offsets
     * never accumulate.
     */
    private Matrix scaledMatrix = new Matrix();
    /**
     * The energy view's layout params, changed in place and reapplied on each refresh to set the
     * bar height.
     */
    private RelativeLayout.LayoutParams energyViewLP;
    /**
     * True while the error screen is shown. Back then returns to settings instead of closing.
     */
    private boolean isErrorMode = false;
    /**
     * Guards setupButtonsAndSliders so touch listeners are attached once, whichever screen the
     * dialog opened on.
     */
    private boolean slidersReady = false;
    /**
     * Set after the first back press that aborts a calibration. Later back presses are ignored
     * until a setup…Layout method clears it.
     */
    private boolean aborting = false;
    /**
     * Pixel height of the full bar, which a normalized level of 1.0 fills.
     */
    private int energyBarHeightPixel;
    /**
     * Non-null only while a running calibration can still be aborted. It is set by the constructor
     * or setupCalibrationScreenLayout, and cleared on abort and by the settings and error layouts.
     */
    private IMclAbortable abortable;
    private String errorMessage;

    /**
     * A broadcast receiver, invoked as user presses volume control
     */
    private BroadcastReceiver mVolumeChangeReceiver = new  BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the engine's volume step, moves the gauge to it and speaks it.
            saySpeechVolumeTest();
        }
    };

    /**
     * Only stores the arguments. The views do not exist until onCreate inflates the layout, which
     * picks the first screen from isCalibration.
     */
    public MclVoiceInfoDialog(Context context, boolean isCalibration, IMclAbortable abortable, String errorMessage) {
        super(context, R.style.VoiceInfoDialog);
        this.abortable = abortable;
        isCalibrationMode = isCalibration;
        this.errorMessage = errorMessage;
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voice_info2);

        // Bound to the main looper rather than the calling thread, because RefreshThread posts to
        // it from its own thread.
        handler = new Handler(Looper.getMainLooper());

        popupTitle = (TextView) findViewById(R.id.popupTitle);
        volumeUpButton = (ImageButton) findViewById(R.id.volume_up_button);
        volumeDownButton = (ImageButton) findViewById(R.id.volume_down_button);
        speedUpButton = (ImageButton) findViewById(R.id.speech_fast_button);
        speedDownButton = (ImageButton) findViewById(R.id.speech_slow_button);
        volumeGauge = (MclSpeechGauge) findViewById(R.id.volume_gauge);
        speedGauge = (MclSpeechGauge) findViewById(R.id.speech_gauge);
        mclGraduationView = (MclGraduationView) findViewById(R.id.graduation);
        calibrationGauge = (MclCalibrationGauge) findViewById(R.id.calibration_gauge);
        calibrationMessage = (TextView) findViewById(R.id.speech_message);
        errorMessageView = (TextView) findViewById(R.id.error_message_view);
        errorButton = (ImageView) findViewById(R.id.error_icon);
        closeButton = (ImageView) findViewById(R.id.close_icon);
        calibrationButton = (ImageView) findViewById(R.id.microphone_button);
        energyBackView = (ImageView) findViewById(R.id.energy_back);
        energyView = (ImageView) findViewById(R.id.energy_front);

        // Title is the voice user ID and name joined by " - ".
        popupTitle.setText(MclEngineProxy.GetNamedVariable("VOICE_USER_ID") + " - " + MclEngineProxy.GetNamedVariable("VOICE_USER_NAME"));
        // The maximum must be set before setupButtonsAndSliders sets the value, and before the up
        // loop compares against it.
        volumeGauge.setMaxValue(Integer.valueOf(MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_MAXSTEP")));
        // Called by the gauge itself, for example when dragged: stores the new step, then reads it
        // back and speaks it.
        volumeGauge.setDemoSpeechRunnable(new Runnable() {
            @Override
            public void run() {
                setAndStoreVolume();
                saySpeechVolumeTest();
            }
        });
        // Stores the gauge value as speed * 10, then reads it back, rounds it and speaks it.
        speedGauge.setDemoSpeechRunnable(new Runnable() {
            @Override
            public void run() {
                setAndStoreSpeed();
                saySpeedTest();
            }
        });

        // The calibration screen is not cancelable. The settings screen is cancelable, and its
        // cancel listener dismisses so that the receiver is unregistered.
        if (isCalibrationMode) {
            setupCalibrationScreenLayout(abortable);
        } else {
            // enable canceling when touching outside dialog
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MclVoiceInfoDialog.this.dismiss();
                }
            });
        }

        // The text is set on every screen but shown only by setupErrorScreenLayout.
        errorMessageView.setText(errorMessage);

        matrix = energyView.getImageMatrix();
        energyBarHeightPixel = getContext().getResources().getDimensionPixelSize(R.dimen.energy_bar_height);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.energy_front);
        // Scale factors that stretch the bitmap to the bar's width and height. For example, a
        // 35-pixel-wide bitmap and a 70-pixel bar width give dx = 2.0.
        float dx = (float)getContext().getResources().getDimensionPixelSize(R.dimen.energy_bar_width) / (float)bitmap.getWidth();
        float dy = (float)getContext().getResources().getDimensionPixelSize(R.dimen.energy_bar_height) / (float)bitmap.getHeight();
        scaledMatrix.setScale(dx, dy);
        matrix.setScale(dx, dy);
        energyViewLP = (RelativeLayout.LayoutParams) energyView.getLayoutParams();
        energyView.setImageMatrix(matrix);


        // The slider handlers are attached when the dialog opens in settings mode, else when it
        // switches to settings.
        if (!isCalibrationMode) {
            setupButtonsAndSliders();
        }
        // The error icon shows only with a message on the settings screen. Calibration mode was
        // set just above, so it stays hidden there.
        if (displayErrorButton()) {
            errorButton.setVisibility(View.VISIBLE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the icon aborts a calibration when abortable is
                // set.
                closeButtonClick(v);
            }
        });
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorButtonClick(v);
            }
        });
        calibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrationButtonClick(v);
            }
        });
        // register a broadcast receiver for when user presses volume control,
        // so that the new volume level is spoken.
        IntentFilter iF=new IntentFilter();
        // Registered on each onCreate and undone in dismiss, so system volume changes are spoken
        // only while the dialog is alive.
        iF.addAction("android.media.VOLUME_CHANGED_ACTION");
        getContext().registerReceiver(mVolumeChangeReceiver, iF);
    }

    @Override
    public void dismiss() {
        // Dismisses the window first, then drops the receiver.
        super.dismiss();
        // Nulling the receiver after unregistering makes a second dismiss, for example from the
        // cancel listener after cancel, skip the unregister, which Android rejects for a receiver
        // that is not registered.
        if(mVolumeChangeReceiver != null){
            getContext().unregisterReceiver(mVolumeChangeReceiver);
            mVolumeChangeReceiver = null;
        }
        // Runs on every dismiss call, including repeated ones.
        MclEngineProxy.GetVoiceService().OnCloseUserPreferences();
    }

    @Override
    public void onBackPressed() {
        // The first back press during calibration aborts it once and drops the reference. Further
        // presses fall into the aborting branch and are ignored until a layout switch resets
        // aborting.
        if (abortable != null) {
            aborting = true;
            abortable.Abort();
            abortable = null;
        } else if (aborting) {
            //do nothing
        } else if (isErrorMode) {
            // Back from the error screen returns to settings and does not close the dialog.
            setupSettingsScreenLayout();
        } else {
            // Default handling cancels only if the dialog is cancelable. On the calibration screen
            // without an abortable it does nothing.
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // when user presses volume up, simulate a tap on the volume up button
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A synthetic down then up. The down runs one volume step through the button's
                // touch listener and may queue a repeat in 200 ms; the up, sent right after,
                // removes that repeat, so each key press moves exactly one step.
                MotionEvent touchDownEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_DOWN, 0, 0, 0);
                volumeUpButton.dispatchTouchEvent(touchDownEvent);
                MotionEvent touchUpEvent = MotionEvent.obtain(SystemClock.uptimeMillis() + 20, SystemClock.uptimeMillis() + 30, MotionEvent.ACTION_UP, 0, 0, 0);
                volumeUpButton.dispatchTouchEvent(touchUpEvent);
            }
            // Both key down and key up are consumed and never reach super, so the framework's own
            // handling of the volume keys does not run while the dialog has focus.
            return true;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // we will do the same thing when user presses volume down.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MotionEvent touchDownEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_DOWN, 0, 0, 0);
                volumeDownButton.dispatchTouchEvent(touchDownEvent);
                MotionEvent touchUpEvent = MotionEvent.obtain(SystemClock.uptimeMillis() + 20, SystemClock.uptimeMillis() + 30, MotionEvent.ACTION_UP, 0, 0, 0);
                volumeDownButton.dispatchTouchEvent(touchUpEvent);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Wires the buttons on first use, clears every mode flag and the abort target, and makes the
     * dialog cancelable again.
     */
    public void setupSettingsScreenLayout() {
        if (!slidersReady) {
            setupButtonsAndSliders();
        }
        isErrorMode = false;
        isCalibrationMode = false;
        aborting = false;
        abortable = null;
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        volumeGauge.setVisibility(View.VISIBLE);
        speedGauge.setVisibility(View.VISIBLE);
        mclGraduationView.setVisibility(View.VISIBLE);
        volumeDownButton.setVisibility(View.VISIBLE);
        volumeUpButton.setVisibility(View.VISIBLE);
        speedDownButton.setVisibility(View.VISIBLE);
        speedUpButton.setVisibility(View.VISIBLE);
        energyView.setVisibility(View.VISIBLE);
        energyBackView.setVisibility(View.VISIBLE);
        calibrationButton.setVisibility(View.VISIBLE);
        calibrationMessage.setVisibility(View.GONE);
        calibrationGauge.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.GONE);
        // Recomputed after the flags are cleared, so it shows only when an error message exists.
        errorButton.setVisibility(displayErrorButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * The close icon appears only when an abort target is given. Without it the user cannot leave
     * this screen by back or by touching outside.
     */
    public void setupCalibrationScreenLayout(IMclAbortable abortable) {
        isErrorMode = false;
        isCalibrationMode = true;
        aborting = false;
        this.abortable = abortable;
        // disable canceling when touching outside dialog
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        volumeGauge.setVisibility(View.GONE);
        speedGauge.setVisibility(View.GONE);
        mclGraduationView.setVisibility(View.GONE);
        volumeDownButton.setVisibility(View.INVISIBLE);
        volumeUpButton.setVisibility(View.INVISIBLE);
        speedDownButton.setVisibility(View.INVISIBLE);
        speedUpButton.setVisibility(View.INVISIBLE);
        calibrationButton.setVisibility(View.INVISIBLE);
        energyView.setVisibility(View.VISIBLE);
        energyBackView.setVisibility(View.VISIBLE);
        calibrationMessage.setVisibility(View.VISIBLE);
        calibrationGauge.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.GONE);
        errorButton.setVisibility(View.GONE);
        // Tests the parameter, which was just copied into the field.
        closeButton.setVisibility(abortable == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops any abort target, so back here always goes back to settings through onBackPressed.
     */
    private void setupErrorScreenLayout() {
        isCalibrationMode = false;
        isErrorMode = true;
        aborting = false;
        abortable = null;
        // disable canceling when touching outside dialog
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        volumeGauge.setVisibility(View.GONE);
        speedGauge.setVisibility(View.GONE);
        mclGraduationView.setVisibility(View.GONE);
        volumeDownButton.setVisibility(View.INVISIBLE);
        volumeUpButton.setVisibility(View.INVISIBLE);
        speedDownButton.setVisibility(View.INVISIBLE);
        speedUpButton.setVisibility(View.INVISIBLE);
        calibrationButton.setVisibility(View.INVISIBLE);
        calibrationMessage.setVisibility(View.GONE);
        calibrationGauge.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.VISIBLE);
        errorButton.setVisibility(View.GONE);
        // The bar keeps updating its size in the background but is hidden on this screen.
        energyView.setVisibility(View.GONE);
        energyBackView.setVisibility(View.INVISIBLE);
    }

    public void errorButtonClick(View view) {
        setupErrorScreenLayout();
    }

    public void closeButtonClick(View view) {
        onBackPressed();
    }

    public void calibrationButtonClick(View view) {
        // Calibration can be requested only from the settings screen.
        if (isErrorMode) return;
        if (isCalibrationMode) return;
        MclEngineProxy.GetVoiceService().RequestCalibration();
    }

    public boolean displayErrorButton() {
        return errorMessage != null && !isCalibrationMode  && !isErrorMode;
    }


    private void setupButtonsAndSliders() {
        slidersReady = true;
        // Created on the calling thread's looper, which is the main thread when called from
        // onCreate or a screen switch. The repeat runnables and their removal therefore share one
        // queue.
        final Handler sliderHandler = new Handler();

        final Runnable volumeUp = new Runnable() {
            @Override
            public void run() {
                volumeGauge.increaseOneStep();
                setAndStoreVolume();
                // Only the up loop reads the step back from the engine after storing it, so the
                // gauge and the max check follow the value the engine holds.
                volumeGauge.setValue(Integer.valueOf(MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP")));
                // keep going while volume gauge is not at max
                if (volumeGauge.getValue() < volumeGauge.getMaxValue()) {
                    // Repeats every 200 ms while the button is held and the gauge is below its
                    // maximum. Release removes the pending repeat.
                    sliderHandler.postDelayed(this, 200);
                }
            }
        };

        final Runnable volumeDown = new Runnable() {
            @Override
            public void run() {
                volumeGauge.decreaseOneStep();
                setAndStoreVolume();
                if (volumeGauge.getValue() > volumeGauge.getMinValue()) {
                    sliderHandler.postDelayed(this, 200);
                }
            }
        };

        final Runnable speedUp = new Runnable() {
            @Override
            public void run() {
                speedGauge.increaseOneStep();
                setAndStoreSpeed();
                if (speedGauge.getValue() < speedGauge.getMaxValue()) {
                    sliderHandler.postDelayed(this, 200);
                }
            }
        };

        final Runnable speedDown = new Runnable() {
            @Override
            public void run() {
                speedGauge.decreaseOneStep();
                setAndStoreSpeed();
                if (speedGauge.getValue() > speedGauge.getMinValue()) {
                    sliderHandler.postDelayed(this, 200);
                }
            }
        };

        volumeUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    volumeUp.run();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Removing the callback stops the hold repeat; a step already applied stays
                    // stored.
                    sliderHandler.removeCallbacks(volumeUp);
                }
                return true;
            }
        });

        volumeDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    volumeDown.run();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sliderHandler.removeCallbacks(volumeDown);
                }
                return true;
            }
        });

        speedUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    speedUp.run();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sliderHandler.removeCallbacks(speedUp);
                    // Speed is spoken only on release, once the final value is stored, not on
                    // every repeated step.
                    saySpeedTest();
                }
                return true;
            }
        });

        speedDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    speedDown.run();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sliderHandler.removeCallbacks(speedDown);
                    saySpeedTest();
                }
                return true;
            }
        });

        // The gauge is filled from the engine. The volume falls back to 5 on any parse failure,
        // including a missing variable.
        int volume = 0;
        try {
            volume = Integer.valueOf(MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));
        } catch (Exception e) {
            Log.e("MclDroidJava", "Invalid AUDIO_MIXER_VOLUME_STEP:" + MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP"));
            volume = 5;
        }
        volumeGauge.setValue(volume);
        // Speed is stored as ten times the gauge value. The default of 50 shows as 5, and a stored
        // 47 rounds to (47 + 5) / 10 = 5.
        int speed = 50;
        try {
            speed = Integer.valueOf(MclEngineProxy.GetNamedVariable("VOICE_TTS_SPEED"));
        } catch (NumberFormatException e) {
            Log.e("MclDroidJava", "Invalid VOICE_TTS_SPEED:" + MclEngineProxy.GetNamedVariable("VOICE_TTS_SPEED"));
        }
        setSpeed((speed + 5) / 10);
    }

    private void setAndStoreSpeed() {
        // Gauge 5 is stored as "50"; the cast truncates any fraction left after multiplying by 10.
        MclEngineProxy.SetNamedVariable("VOICE_TTS_SPEED", "" + (int) (speedGauge.getValue() * 10.0F));
    }

    private void setAndStoreVolume() {
        MclEngineProxy.SetNamedVariable("AUDIO_MIXER_VOLUME_STEP", "" + (int) volumeGauge.getValue());
    }

    private void saySpeechVolumeTest() {
        try {
            String volumes = MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP");
            // A missing variable makes Integer.valueOf throw NumberFormatException, which ends the
            // method silently, so nothing is spoken.
            int volume = Integer.valueOf(volumes);
            volumeGauge.setValue(volume);
            MclTTSService ttsService = MclEngineProxy.GetTTSService();
            if (volumes != null && ttsService != null) {
                String promptTemplate = MclEngineProxy.GetVoiceService().GetStringResource("OP_VOLUME_PROMPT");
                if (promptTemplate == null) {
                    ttsService.PromptOut(Integer.toString(volume));
                } else {
                    // "%1" in the template is replaced by the step. A template "Volume %1" with
                    // step 7 gives "Volume 7"; without a template only "7" is spoken.
                    ttsService.PromptOut(promptTemplate.replace("%1", Integer.toString(volume)));
                }
            }
        } catch (NumberFormatException e) {
            // no valid volume value, nothing to say
        }
    }

    private void saySpeedTest() {
        String speeds = MclEngineProxy.GetNamedVariable("VOICE_TTS_SPEED");
        try {
            // Stored speed is converted back to the gauge scale with rounding, so "64" gives 6.
            int speed = (Integer.valueOf(speeds) + 5) / 10;
            setSpeed(speed);
            if (speeds != null && MclEngineProxy.GetTTSService() != null) {
                String promptTemplate = MclEngineProxy.GetVoiceService().GetStringResource("OP_SPEED_PROMPT");
                if (promptTemplate == null) {
                    MclEngineProxy.GetTTSService().PromptOut(Integer.toString(speed));
                } else {
                    String s = promptTemplate.replace("%1", Integer.toString(speed));
                    MclEngineProxy.GetTTSService().PromptOut(s);
                }
            }
        } catch (NumberFormatException e) {
            // no valid speed value, nothing to say
        }
    }

    private void setSpeed(int speed) {
        // The gauge shows the number as its label, so 6 is shown as "6".
        speedGauge.setValue(speed, "" + speed);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new thread starts on each attach. Thread objects cannot be restarted, so the old one
        // is never reused.
        refreshThread = new RefreshThread();
        refreshThread.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // The thread sees the flag on its next loop test, within about 150 ms. An update it
        // already posted may still run afterwards.
        refreshThread.stopped = true;
        refreshThread = null;
        super.onDetachedFromWindow();
    }

    /**
     * Moves the calibration progress gauge; it has no effect on the other screens because that
     * gauge is hidden there.
     */
    public void setCalibrationProgress(int value) {
        calibrationGauge.setValue(value);
    }

    /**
     * Refreshes the volume gauge from the engine without speaking, unlike saySpeechVolumeTest.
     */
    public void OnVolumeChange() {
        try {
            volumeGauge.setValue(Integer.valueOf(MclEngineProxy.GetNamedVariable("AUDIO_MIXER_VOLUME_STEP")));
        } catch (NumberFormatException e) {
            // ignore invalid value
        }
    }

    /**
     * Refreshes the speed gauge with the same rounding as saySpeedTest, again without speaking.
     */
    public void OnSpeedChange() {
        try {
            setSpeed((Integer.valueOf(MclEngineProxy.GetNamedVariable("VOICE_TTS_SPEED")) + 5) / 10);
        } catch (NumberFormatException e) {
            // ignore invalid value
        }
    }

    public void setCalibrationMessage(String message) {
        calibrationMessage.setText (message);
    }

    @Override
    public void onResume() {
        // nothing to restore: a running calibration is aborted on pause, and the gauges follow the
        // engine through OnVolumeChange and OnSpeedChange
    }

    @Override
    public void onPause() {
        // Leaving the activity during calibration aborts it through the same back path, so the
        // dialog is not left waiting on a paused screen.
        if (abortable != null) {
            onBackPressed();
        }
    }

    @Override
    public void interruptMe() {
        // Goes through the overridden dismiss, so the receiver is removed and the voice service is
        // told.
        dismiss();
    }

    @Override
    public View getVoiceMclView() { return null; }

    private class RefreshThread extends Thread {
        /**
         * Written by the UI thread in onDetachedFromWindow and read by this thread on each loop
         * test.
         */
        private boolean stopped = false;

        // lock object used to pause between refreshes
        private final Object[] WAITER = new Object[]{};

        @Override
        public void run() {
            while (!stopped) {
                // The read and the resize are posted to the main thread, because views may only be
                // touched there; this thread only sets the pace.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String probeString = MclEngineProxy.GetNamedVariable("VOICE_ENERGY_LEVEL");

                        // With no energy value the bar keeps its last height for this cycle.
                        if (probeString == null) {
                            return;
                        }

                        double barHeight;
                        int barHeightPixels;
                        try {
                            double vuprobe = Double.valueOf(probeString);
                            // The bar height is the bar's pixel height times the band fraction.
                            // For example, a level of 0 falls in the green band, giving 0.02540*0
                            // + 0.61905 = 0.619; with a 70 pixel bar that is 43 pixels after
                            // truncation.
                            barHeight = energyBarHeightPixel * normalize(vuprobe);
                            barHeightPixels = (int)(barHeight);
                        }catch (Exception e) {
                            // An unparsable level skips this cycle, leaving the bar as it is.
                            return;
                        }
                        try {
                            energyViewLP.height = barHeightPixels;
                            energyView.setLayoutParams(energyViewLP);
                            Matrix m2 = new Matrix(scaledMatrix);
                            // Shifts the scaled image up by the unfilled height, so the bar shows
                            // the bottom part of the bitmap. With a 70-pixel bar and a 43-pixel
                            // height, the offset is -27.
                            m2.postTranslate(0,energyViewLP.height - energyBarHeightPixel);
                            energyView.setImageMatrix(m2);
                        } catch (Exception e) {
                            // ignore layout failures
                        }
                    }
                });

                synchronized (WAITER) {
                    try {
                        // Waiting releases the lock; an interrupt only ends this pause, and the
                        // loop goes on until stopped is set.
                        WAITER.wait(150);
                    } catch (InterruptedException e) {
                        // wait again
                    }
                }
            }
        }

        // piecewise linear interpolation, using the a*x+b table of the bands above.
        public double normalize(double vuprobe) {
            // Bands are tested from the lowest upper bound upward, so each comparison only needs
            // the upper limit. Each band starts at the previous band's kview and reaches its own
            // kview at its kmax. For grey at -25, 0.0036474*-25 + 0.26261 = 0.1714, the same as
            // blue there, and for red at 18, 0.019048*18 + 0.65714 = 1.0. Levels
            // above 18 give a fraction over 1. Levels below -72 give a negative fraction.
            if(vuprobe < grey_kmax){
                return aGrey *vuprobe+  bGrey;
            }
            else if(vuprobe < blue_kmax){
                return ablue*vuprobe + bblue;
            }
            else if(vuprobe < green_kmax){
                return agreen*vuprobe + bgreen;
            }
            else if(vuprobe < orange_kmax){
                return aorange*vuprobe + borange;
            }
            else{
                return ared*vuprobe + bred;
            }
        }
    };
}
