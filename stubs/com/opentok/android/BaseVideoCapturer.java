/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

/** Holds the settings the camera captures at; there is no camera behind it. */
public class BaseVideoCapturer {
    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    private final CaptureSettings settings;

    BaseVideoCapturer(CaptureSettings settings) {
        this.settings = settings;
    }

    public CaptureSettings getCaptureSettings() {
        return settings;
    }
}
