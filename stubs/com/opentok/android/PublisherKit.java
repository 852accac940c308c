/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.graphics.ImageFormat;
import android.view.View;

/**
 * What the publisher sends: video and audio as set, from a camera capturing at 640x480 and 30 fps.
 * There is no media engine, so audio levels come only from whoever calls the listener.
 */
public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
    }

    public enum PublisherKitVideoType {
        PublisherKitVideoTypeCamera,
        PublisherKitVideoTypeScreen
    }

    PublisherListener publisherListener;
    private AudioLevelListener audioLevelListener;
    private final BaseVideoRenderer renderer;
    private final BaseVideoCapturer capturer;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private boolean publishVideo;
    private boolean publishAudio;
    /** Set while published. */
    Stream stream;

    PublisherKit(BaseVideoRenderer renderer, boolean publishVideo, boolean publishAudio) {
        BaseVideoCapturer.CaptureSettings settings = new BaseVideoCapturer.CaptureSettings();
        settings.width = 640;
        settings.height = 480;
        settings.fps = 30;
        settings.format = ImageFormat.NV21;
        this.capturer = new BaseVideoCapturer(settings);
        this.renderer = renderer;
        this.publishVideo = publishVideo;
        this.publishAudio = publishAudio;
    }

    Stream createStream() {
        BaseVideoCapturer.CaptureSettings settings = capturer.getCaptureSettings();
        stream = new Stream(videoType == PublisherKitVideoType.PublisherKitVideoTypeScreen
                ? Stream.StreamVideoType.StreamVideoTypeScreen : Stream.StreamVideoType.StreamVideoTypeCamera,
                settings.width, settings.height, settings.fps, publishVideo, publishAudio);
        return stream;
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        audioLevelListener = listener;
    }

    public void setPublisherVideoType(PublisherKitVideoType type) {
        videoType = type;
    }

    public View getView() {
        return renderer.getView();
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        if (stream != null) {
            stream.hasVideo = publishVideo;
            for (SubscriberKit subscriber : stream.subscribers) subscriber.videoChanged(publishVideo);
        }
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
        if (stream != null) stream.hasAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void destroy() {
        // Nothing is captured, so nothing is released.
    }
}
