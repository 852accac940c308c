/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    /** A phone's back and front cameras. */
    private static final int CAMERA_COUNT = 2;
    private int cameraId = 0;

    public static class Builder {
        private BaseVideoRenderer renderer;
        private boolean videoTrack = true;
        private boolean audioTrack = true;

        public Builder(Context context) {
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(renderer, videoTrack, audioTrack);
        }
    }

    private Publisher(BaseVideoRenderer renderer, boolean videoTrack, boolean audioTrack) {
        super(renderer, videoTrack, audioTrack);
    }

    public void startPreview() {
        // There is no camera to preview.
    }

    public void cycleCamera() {
        cameraId = (cameraId + 1) % CAMERA_COUNT;
    }

    public int getCameraId() {
        return cameraId;
    }
}
