// Stand-in for the native engine's current audio profile.
package com.evdazo;

public class MclAudioProfile {

    private final String name;
    private final int gainControlVersion;

    public MclAudioProfile(String name, int gainControlVersion) {
        this.name = name;
        this.gainControlVersion = gainControlVersion;
    }

    public String getName() {
        return name;
    }

    public int getGainControlVersion() {
        return gainControlVersion;
    }
}
