/*
 * Provides the base FrameLayout for OpenTok chat views: it fills its parent, gives each instance a
 * sequence number, converts dp to pixels and sends events to JavaScript. Subclasses build
 * payloads, add a videoInfo map describing a stream and, for subscribers or publishers, their
 * preferred resolution and frame settings, then call sendEvent. sendEvent tags the payload with
 * the event name, sender number and stream ID, and delivers it to the React component given by
 * getComponentID, which subclasses may override. requestLayout also posts a manual measure and
 * layout at the current bounds.
 */
package com.sysavan.react.opentok;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.opentok.android.VideoUtils;

public class OpenTokChatBaseView extends FrameLayout {

    /**
     * Shared by all instances. Each field initializer reads it and then the constructor body
     * increments it, so the first view gets 1, the second 2, and so on.
     */
    protected static int viewIDCounter = 1;
    protected int viewID = OpenTokChatBaseView.viewIDCounter;
    /**
     * Stays null until setStreamID is called; sendEvent adds "streamID" only when it is set.
     */
    protected String streamID;
    protected ThemedReactContext mReactContext;
    protected ReactApplicationContext mContext;
    private DisplayMetrics mMetrics;

    public OpenTokChatBaseView(ThemedReactContext reactContext, ReactApplicationContext context) {
        super(reactContext);
        OpenTokChatBaseView.viewIDCounter++;
        streamID = null;
        mReactContext = reactContext;
        mContext = context;
        // Uses the system display metrics rather than the context's resources, for dp conversion
        // only.
        mMetrics = Resources.getSystem().getDisplayMetrics();
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    protected int getComponentID() {
        return getId();
    }

    void setStreamID(String streamID) {
        this.streamID = streamID;
    }

    /**
     * The result is truncated toward zero; for example, 10.5 dp at density 1.5 gives 15.75, which
     * becomes 15 px.
     */
    protected int convertDpToPixels(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics);
    }

    /**
     * Does nothing when either argument is null; "type" is "screen" for screen-share streams and
     * "camera" for all others.
     */
    protected void addVideoInfoToPayload(WritableMap payload, Stream stream) {
        if (payload == null || stream == null) {
            return;
        }

        WritableMap videoInfo = Arguments.createMap();
        videoInfo.putInt("width", stream.getVideoWidth());
        videoInfo.putInt("height", stream.getVideoHeight());
        videoInfo.putString("type", (stream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen)? "screen" : "camera");
        payload.putMap("videoInfo", videoInfo);
    }

    /**
     * Only payload and stream are null-checked, so subscriber must be non-null; the preferred
     * sizes are stored as doubles and the frame rate is cast to int.
     */
    protected void addVideoInfoToPayload(WritableMap payload, Stream stream, SubscriberKit subscriber) {
        if (payload == null || stream == null) {
            return;
        }

        VideoUtils.Size preferredResolution = subscriber.getPreferredResolution();
        WritableMap videoInfo = Arguments.createMap();
        videoInfo.putInt("width", stream.getVideoWidth());
        videoInfo.putInt("height", stream.getVideoHeight());
        videoInfo.putDouble("preferredWidth", preferredResolution.width);
        videoInfo.putDouble("preferredHeight", preferredResolution.height);
        videoInfo.putString("type", (stream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen)? "screen" : "camera");
        videoInfo.putInt("fps", (int)subscriber.getPreferredFrameRate());
        payload.putMap("videoInfo", videoInfo);
    }

    /**
     * The preferred size, fps, format and delay come from the publisher's capturer settings, not
     * from the stream.
     */
    protected void addVideoInfoToPayload(WritableMap payload, Stream stream, PublisherKit publisher) {
        if (payload == null || stream == null) {
            return;
        }

        BaseVideoCapturer.CaptureSettings settings = publisher.getCapturer().getCaptureSettings();
        WritableMap videoInfo = Arguments.createMap();
        videoInfo.putInt("width", stream.getVideoWidth());
        videoInfo.putInt("height", stream.getVideoHeight());
        videoInfo.putInt("preferredWidth", settings.width);
        videoInfo.putInt("preferredHeight", settings.height);
        videoInfo.putString("type", (stream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen)? "screen" : "camera");
        videoInfo.putInt("fps", (int)settings.fps);
        videoInfo.putInt("format", settings.format);
        videoInfo.putInt("expectedDelay", settings.expectedDelay);
        payload.putMap("videoInfo", videoInfo);
    }

    /**
     * Mutates the caller's payload: the top-level "type" becomes the event name, while any nested
     * videoInfo keeps its own "type". The event is delivered to the view identified by
     * getComponentID.
     */
    protected void sendEvent(Events eventID, String name, WritableMap payload) {
        payload.putString("type", name);
        if (viewID > 0) {
            payload.putInt("senderID", viewID);
        }
        if (streamID != null) {
            payload.putString("streamID", streamID);
        }
        mReactContext
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(getComponentID(), eventID.toString(), payload);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Measure and lay out manually once the layout request has been posted.
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }
}
