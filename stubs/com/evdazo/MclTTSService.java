// Stand-in for the native engine's text-to-speech output: speech synthesis is not rebuilt; it
// keeps the prompts it is asked to say, on the music stream.
package com.evdazo;

import android.media.AudioManager;

import com.evdazo.android.commons.addon.voice.IMclTTSService;

import java.util.ArrayList;
import java.util.List;

public class MclTTSService implements IMclTTSService {

    private final List<String> prompts = new ArrayList<>();

    void clear() {
        synchronized (prompts) {
            prompts.clear();
        }
    }

    public void PromptOut(String text) {
        synchronized (prompts) {
            prompts.add(text);
        }
    }

    @Override
    public int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    public List<String> GetPrompts() {
        synchronized (prompts) {
            return new ArrayList<>(prompts);
        }
    }
}
