/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.view.View;

/**
 * Subscribes to one stream. Its video is disabled and enabled with the publisher's; there is no
 * media engine, so audio levels, statistics and the other video callbacks come only from whoever
 * calls the listeners.
 */
public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);
        void onVideoDisabled(SubscriberKit subscriber, String reason);
        void onVideoEnabled(SubscriberKit subscriber, String reason);
        void onVideoDisableWarning(SubscriberKit subscriber);
        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public int audioBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public double timeStamp;
    }

    SubscriberListener subscriberListener;
    private StreamListener streamListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private AudioLevelListener audioLevelListener;
    private VideoListener videoListener;
    final Stream stream;
    private final BaseVideoRenderer renderer;
    private boolean subscribeToAudio = true;

    SubscriberKit(Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setStreamListener(StreamListener listener) {
        streamListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        audioLevelListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public View getView() {
        return renderer.getView();
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    /** What the stream is sent at. */
    public VideoUtils.Size getPreferredResolution() {
        return new VideoUtils.Size(stream.getVideoWidth(), stream.getVideoHeight());
    }

    public float getPreferredFrameRate() {
        return stream.frameRate;
    }

    /** The publisher turned its video off or on. */
    void videoChanged(final boolean enabled) {
        Session.post(() -> {
            if (videoListener == null) return;
            if (enabled) videoListener.onVideoEnabled(this, "publishVideo");
            else videoListener.onVideoDisabled(this, "publishVideo");
        });
    }

    public void destroy() {
        // Nothing is decoded, so nothing is released.
    }
}
