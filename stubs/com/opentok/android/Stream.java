/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One published stream; its publisher keeps hasVideo and hasAudio up to date. */
public class Stream {
    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId = UUID.randomUUID().toString();
    private final StreamVideoType videoType;
    private final int videoWidth;
    private final int videoHeight;
    final int frameRate;
    boolean hasVideo;
    boolean hasAudio;
    /** Subscribed to it in this process. */
    final List<SubscriberKit> subscribers = new ArrayList<>();

    Stream(StreamVideoType videoType, int videoWidth, int videoHeight, int frameRate, boolean hasVideo, boolean hasAudio) {
        this.videoType = videoType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = frameRate;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public StreamVideoType getStreamVideoType() {
        return videoType;
    }
}
