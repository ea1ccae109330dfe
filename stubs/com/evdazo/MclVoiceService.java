// Stand-in for the native engine's voice recognition service. Speech recognition is not rebuilt:
// it keeps what the program hands it (calibration requests) and the string resources
// and capture state that the host sets. It opens the voice settings dialog as the engine does,
// switches it to calibration on request and back to the settings when calibration ends or is
// aborted.
package com.evdazo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdazo.gui.MclDialogManager;
import com.evdazo.gui.MclVoiceInfoDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclVoiceService {

    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private volatile boolean capturing;
    private volatile int calibrationRequests;
    private volatile int preferencesClosed;
    private volatile int calibrationAborts;
    private volatile MclVoiceInfoDialog preferences;

    /** Aborts a running calibration: the settings come back once the engine has stopped. */
    private final IMclAbortable calibration = new IMclAbortable() {
        @Override
        public boolean Abort() {
            calibrationAborts++;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EndCalibration();
                }
            });
            return true;
        }
    };

    void clear() {
        strings.clear();
        capturing = false;
        calibrationRequests = 0;
        preferencesClosed = 0;
        calibrationAborts = 0;
        preferences = null;
    }

    public void OnVoiceKeycode(String keycode) {
        // the recognizer that would act on the key is not rebuilt
    }

    public boolean isAcquisitionCapturing() {
        return capturing;
    }

    public void OnCloseUserPreferences() {
        preferencesClosed++;
        MclDialogManager.hide(preferences);
        preferences = null;
    }

    public void RequestCalibration() {
        calibrationRequests++;
        if (preferences != null) {
            preferences.setupCalibrationScreenLayout(calibration);
        }
    }

    public String GetStringResource(String name) {
        return strings.get(name);
    }

    // ---- The host's part ----

    /** Opens the voice settings as the engine does, in calibration when asked. */
    public MclVoiceInfoDialog ShowUserPreferences(Context context, boolean calibrating, String errorMessage) {
        final MclVoiceInfoDialog dialog = new MclVoiceInfoDialog(context, calibrating, calibrating ? calibration : null, errorMessage);
        preferences = dialog;
        MclDialogManager.show(dialog, new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        return dialog;
    }

    /** Calibration progress as the engine reports it while it listens. */
    public void CalibrationProgress(int percent, String message) {
        preferences.setCalibrationProgress(percent);
        preferences.setCalibrationMessage(message);
    }

    /** The engine has finished or stopped calibrating: the settings are shown again. */
    public void EndCalibration() {
        if (preferences != null) {
            preferences.setupSettingsScreenLayout();
        }
    }

    public int GetCalibrationAborts() {
        return calibrationAborts;
    }


    public void SetStringResource(String name, String value) {
        strings.put(name, value);
    }

    public void SetCapturing(boolean value) {
        capturing = value;
    }

    public int GetCalibrationRequests() {
        return calibrationRequests;
    }

    public int GetPreferencesClosed() {
        return preferencesClosed;
    }
}
