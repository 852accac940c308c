/*
 * Wraps an OpenTok Publisher whose texture renderer view is added as this view's child, and
 * forwards the publisher's stream, error and audio-level callbacks to JavaScript. The constructor
 * creates the publisher and starts the local preview, then sizes the view to fill the parent.
 * setSize places the view and insets the renderer by the border width, and every sizing call
 * raises the view to the top of the z order. Events carry the parent's component ID, so JavaScript
 * receives them through the parent component.
 */
package com.sysavan.react.opentok;

import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;

public class OpenTokChatPublisherView extends OpenTokChatBaseView implements PublisherKit.PublisherListener, PublisherKit.AudioLevelListener {

    /**
     * Passed to the publisher builder in initialize and kept in sync by setVideoIsOn and
     * setMicIsOn.
     */
    protected boolean mVideoEnabled;
    protected boolean mAudioEnabled;

    protected Publisher mPublisher;
    /**
     * Supplies the bounds for maximize and the component ID used for events.
     */
    protected OpenTokChatBaseView mParent;
    protected int mX = 0;
    protected int mY = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mBorderWidth = 0;
    /**
     * A separate field from the base class field of the same name; the constructor sets both to
     * the same context.
     */
    protected ReactApplicationContext mContext;

    public OpenTokChatPublisherView(OpenTokChatBaseView parent,
                                   ThemedReactContext reactContext,
                                   ReactApplicationContext context,
                                   boolean videoEnabled, boolean audioEnabled) {
        super(reactContext, context);

        mParent = parent;
        mContext = context;
        mVideoEnabled = videoEnabled;
        mAudioEnabled = audioEnabled;

        // initialize must run before maximize so that the renderer view exists when setSize
        // positions it.
        initialize();
        maximize();
    }

    /**
     * Draw white background
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fills white before the children draw, so any area the renderer does not cover appears
        // white.
        canvas.drawRGB(255, 255, 255);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRGB(255, 255, 255);
        super.onDraw(canvas);
    }

    public void setSize(int x, int y, int width, int height, int borderWidth) {
        // Do not set size unless values change
        if (mX == x && mY == y && mWidth == width && mHeight == height && mBorderWidth == borderWidth) {
            updateZOrder();
            return;
        }

        // Store the current values
        mBorderWidth = borderWidth;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        setX(x);
        setY(y);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));

        View rendererView = getRendererView();
        // Without a renderer view only this view's frame changes.
        if (rendererView == null) {
            updateZOrder();
            return;
        }

        rendererView.setX(borderWidth);
        rendererView.setY(borderWidth);
        // For example, width 200, height 150 and border 4 place the renderer at (4, 4) with size
        // 192x142.
        rendererView.setLayoutParams(new LayoutParams(width - (borderWidth * 2), height - (borderWidth * 2)));
        updateZOrder();
    }

    @Override
    protected int getComponentID() {
        return mParent.getComponentID();
    }

    void initialize() {
        // Re-initializing tears down the existing publisher first, removing its view and listener.
        if (mPublisher != null) {
            destroy();
        }

        // Set publisher to expand and fill width
        OpenTokChatTextureRenderer renderer = new OpenTokChatTextureRenderer(mContext);
        renderer.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mPublisher = new Publisher.Builder(mContext).renderer(renderer).videoTrack(mVideoEnabled).audioTrack(mAudioEnabled).build();
        mPublisher.setPublisherListener(this);
        mPublisher.setAudioLevelListener(this);
        View rendererView = getRendererView();
        if (rendererView != null) {
            addView(rendererView);
        }

        // The local camera preview starts here, independently of any session publishing.
        mPublisher.startPreview();
    }

    public void destroy() {
        if (mPublisher == null) {
            return;
        }

        removeAllViews();
        mPublisher.setPublisherListener(null);
        mPublisher.destroy();
    }

    View getRendererView() {
        if (mPublisher == null) {
            return null;
        }

        return mPublisher.getView();
    }

    public void setCameraPosition() {
        // Each call switches to the next camera; mPublisher must already exist.
        mPublisher.cycleCamera();
    }

    public void setVideoIsOn(boolean enable) {
        mVideoEnabled = enable;
        mPublisher.setPublishVideo(enable);
    }

    public void setMicIsOn(boolean enable) {
        mAudioEnabled = enable;
        mPublisher.setPublishAudio(enable);
    }

    public Publisher getPublisher() {
        return mPublisher;
    }

    public void updateZOrder() {
        // Publisher is always on top
        bringToFront();

        View rendererView = getRendererView();
        if (rendererView != null) {
            rendererView.bringToFront();
        }

        this.invalidate();
        this.requestLayout();
    }

    /**
     * All five values are in dp, and z is used as the border width; at density 2.0, w = 100 gives
     * 200 px.
     */
    public void minimize(int x, int y, int w, int h, int z) {
        setSize(convertDpToPixels(x),
                convertDpToPixels(y),
                convertDpToPixels(w),
                convertDpToPixels(h),
                convertDpToPixels(z));
    }

    public void maximize() {
        // Copies the parent's position and current size with no border, so it gives 0x0 if the
        // parent has not been laid out yet.
        setSize((int)mParent.getX(), (int)mParent.getY(), mParent.getWidth(), mParent.getHeight(), 0);
    }

    // ****************************************************
    // PublisherKit.PublisherListener
    // ****************************************************
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // The "connected" payload reports the stream's audio and video flags together with the
        // capturer-based videoInfo.
        WritableMap event = Arguments.createMap();
        event.putBoolean("hasAudio", stream.hasAudio());
        event.putBoolean("hasVideo", stream.hasVideo());
        addVideoInfoToPayload(event, stream, publisherKit);
        sendEvent(Events.EVENT_PUBLISHER, "connected", event);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        sendEvent(Events.EVENT_PUBLISHER, "disconnected", Arguments.createMap());
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        // A null error is dropped and no event is sent.
        if (opentokError == null) {
            return;
        }

        WritableMap event = Arguments.createMap();
        event.putString("error", opentokError.getMessage());
        sendEvent(Events.EVENT_PUBLISHER, "error", event);
    }

    /**
     * AudioLevelListener event emitted when publisher
     * audio levels are updated
     */
    @Override
    public void onAudioLevelUpdated(PublisherKit publisherKit, float audioLevel) {
        // Every level update from the publisher becomes its own "audioLevel" event, stored as a
        // double.
        WritableMap event = Arguments.createMap();
        event.putDouble("audioLevel", audioLevel);
        sendEvent(Events.EVENT_PUBLISHER, "audioLevel", event);
    }
}
