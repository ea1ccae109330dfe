// Stand-in for the native engine's source-screen geometry of a project.
package com.evdazo;

public class MclSourceInfo {

    private final int width;
    private final int height;
    private final int dpi;

    public MclSourceInfo(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public int GetSourceWidth() {
        return width;
    }

    public int GetSourceHeight() {
        return height;
    }

    public int GetSourceDPI() {
        return dpi;
    }
}
