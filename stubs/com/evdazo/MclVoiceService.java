// Stand-in for the native engine's voice recognition service. Speech recognition is not rebuilt:
// it keeps what the program hands it (key codes, calibration requests) and the string resources
// and capture state that the host sets.
package com.evdazo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclVoiceService {

    private final List<String> keycodes = new ArrayList<>();
    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private volatile boolean capturing;
    private volatile int calibrationRequests;
    private volatile int preferencesClosed;

    void clear() {
        synchronized (keycodes) {
            keycodes.clear();
        }
        strings.clear();
        capturing = false;
        calibrationRequests = 0;
        preferencesClosed = 0;
    }

    public void OnVoiceKeycode(String keycode) {
        synchronized (keycodes) {
            keycodes.add(keycode);
        }
    }

    public boolean isAcquisitionCapturing() {
        return capturing;
    }

    public void OnCloseUserPreferences() {
        preferencesClosed++;
    }

    public void RequestCalibration() {
        calibrationRequests++;
    }

    public String GetStringResource(String name) {
        return strings.get(name);
    }

    // ---- The host's part ----

    public List<String> GetKeycodes() {
        synchronized (keycodes) {
            return new ArrayList<>(keycodes);
        }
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
