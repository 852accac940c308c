/*
 * Shows one remote stream as a view and reports its OpenTok subscriber callbacks to React. The
 * constructor builds a Subscriber with a texture renderer, adds the subscriber's view as a child,
 * and registers this object as all six of the subscriber's listeners. Each callback is forwarded
 * through the inherited sendEvent as an EVENT_SUBSCRIBER event, with a name and a payload map.
 * Screen-share streams also get a black backdrop and a touch handler that pans and pinch-zooms the
 * render view; the scale listener and the touch listener share the scale and position fields.
 * initialize must run before setAudioIsOn, and destroy unregisters the listeners before it
 * destroys the subscriber.
 */
package com.sysavan.react.opentok;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.opentok.android.OpentokError;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.opentok.android.TextureViewRenderer;

public class OpenTokChatSubscriberView extends OpenTokChatBaseView implements SubscriberKit.SubscriberListener, SubscriberKit.StreamListener, SubscriberKit.VideoStatsListener, SubscriberKit.AudioLevelListener, SubscriberKit.AudioStatsListener, SubscriberKit.VideoListener {
    protected ReactApplicationContext mContext;
    protected Subscriber mSubscriber;
    protected OpenTokChatBaseView mParent;
    protected Stream mStream;

    /**
     * Running zoom level for screen shares, kept between 1 and 10 by ScaleListener; a new view
     * starts at 1.
     */
    protected float mScaleFactor = 1.f;
    protected ScaleGestureDetector mScaleGestureDetector;

    /**
     * Position of the tracked finger on the previous event, used to turn each move into a delta.
     */
    protected float mLastTouchX;
    protected float mLastTouchY;
    /**
     * Accumulated pan offset. It is applied as the renderer's X/Y on every pan and again on every
     * zoom step, so zooming keeps the current pan.
     */
    protected float mPosX;
    protected float mPosY;

    /**
     * Pointer ID of the finger that drives panning; it is reset to INVALID_POINTER_ID when the
     * last finger lifts.
     */
    protected int mActivePointerId;


    public OpenTokChatSubscriberView(OpenTokChatBaseView parent, ThemedReactContext themedContext, ReactApplicationContext context, Stream stream, boolean audioIsOn) {
        super(themedContext, context);
        // Tags this view with the remote stream's ID through the inherited setter.
        setStreamID(stream.getStreamId());
        mParent = parent;
        mContext = context;
        mStream = stream;

        Stream.StreamVideoType streamType = stream.getStreamVideoType();
        // Only screen-share streams get gestures; camera streams skip the detector and the touch
        // listener entirely.
        boolean isScreenShare = streamType == Stream.StreamVideoType.StreamVideoTypeScreen;
        if (isScreenShare) {
            // The detector must exist before setupScreenShare installs the touch listener, because
            // that listener calls it on every event.
            mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());

            // Full-size black background behind the renderer view
            View background = new View(getContext());
            background.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            background.setLayoutParams(params);
            // The backdrop is added before initialize adds the renderer view. Later children draw
            // above earlier ones by default, so the backdrop stays behind the video.
            addView(background);

            // Pinch to zoom and drag to pan the shared screen
            setupScreenShare();
        }

        initialize();
        // This needs mSubscriber, so it can only come after initialize().
        setAudioIsOn(audioIsOn);
    }

    @Override
    protected int getComponentID() {
        return mParent.getComponentID();
    }

    void initialize () {
        TextureViewRenderer renderer = new TextureViewRenderer(mContext);
        // Asks the renderer to fill its view when scaling video, instead of fitting it.
        renderer.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mSubscriber = new Subscriber.Builder(mContext, mStream)
                .renderer(renderer)
                .build();


        // destroy() clears each of these same six registrations before it destroys the subscriber.
        mSubscriber.setSubscriberListener(this);
        mSubscriber.setStreamListener(this);
        mSubscriber.setVideoStatsListener(this);
        mSubscriber.setAudioLevelListener(this);
        mSubscriber.setAudioStatsListener(this);
        mSubscriber.setVideoListener(this);
        // The renderer view is attached only when the subscriber returns one.
        View renderView = getRendererView();
        if (renderView != null) {
            addView(renderView);
            requestLayout();
        }
    }
    /**
     * Clears the touch listener and every subscriber listener, so no gesture or callback reaches
     * this view after teardown, and then destroys the subscriber. It assumes the constructor ran,
     * so mSubscriber is set.
     */
    public void destroy () {
        removeAllViews();
        setOnTouchListener(null);
        mSubscriber.setVideoListener(null);
        mSubscriber.setAudioStatsListener(null);
        mSubscriber.setAudioLevelListener(null);
        mSubscriber.setVideoStatsListener(null);
        mSubscriber.setStreamListener(null);
        mSubscriber.setSubscriberListener(null);
        mSubscriber.destroy();
    }

    /**
     * Returns null instead of failing when no subscriber exists, so the gesture code can check for
     * null and do nothing.
     */
    View getRendererView() {
        if (mSubscriber == null)
            return null;
        else
            return mSubscriber.getView();
    }

    public Subscriber getSubscriber () {
        return mSubscriber;
    }

    /**
     * Zooms the renderer view around the pinch. Because onScale returns true, each getScaleFactor
     * is relative to the previous event, so factors are multiplied into the running value.
     */
    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            View view = getRendererView();
            if (view == null) {
                return true;
            }

            mScaleFactor *= detector.getScaleFactor();
            // Clamps the zoom to between 1x and 10x. For example, 8 × 1.5 = 12 becomes 10, and 1 ×
            // 0.8 = 0.8 becomes 1.
            mScaleFactor = Math.max(1f, Math.min(mScaleFactor, 10.0f));
            view.setScaleX(mScaleFactor);
            view.setScaleY(mScaleFactor);
            view.setX(mPosX);
            view.setY(mPosY);

            return true;
        }
    }

    /**
     * Installs the pan handler for screen shares and resets the zoom to 1.
     */
    protected void setupScreenShare() {
        mScaleFactor = 1.f;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the ScaleGestureDetector inspect all events.
                mScaleGestureDetector.onTouchEvent(event);

                final int action = event.getAction();
                // Masking drops the pointer-index bits, so secondary-finger actions match the
                // ACTION_POINTER_* cases.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        final float x = event.getX();
                        final float y = event.getY();

                        mLastTouchX = x;
                        mLastTouchY = y;
                        // The first finger down becomes the one that drives panning.
                        mActivePointerId = event.getPointerId(0);
                        break;
                    }

                    // Reads coordinates of the tracked finger, not pointer 0, so lifting a
                    // different finger does not make the pan jump.
                    case MotionEvent.ACTION_MOVE: {
                        final int pointerIndex = event.findPointerIndex(mActivePointerId);
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);
                        View view = getRendererView();
                        // No panning while a pinch is in progress, but the last touch is still
                        // updated below. That way the first move after a pinch ends yields a small
                        // delta instead of a jump.
                        if (!mScaleGestureDetector.isInProgress()) {
                            // Example: last x is 100 and the new x is 130, so dx is 30 and the
                            // view moves 30 px right.
                            final float dx = x - mLastTouchX;
                            final float dy = y - mLastTouchY;

                            mPosX += dx;
                            mPosY += dy;

                            if (view != null) {
                                view.setX(mPosX);
                                view.setY(mPosY);
                            }
                        }

                        mLastTouchX = x;
                        mLastTouchY = y;

                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // No finger is tracked.
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_POINTER_UP: {
                        // Extracts which finger left; with two fingers down, lifting the second
                        // gives index 1.
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);

                        if (pointerId == mActivePointerId) {
                            // If the tracked finger lifted, tracking moves to the other one (index
                            // 1 when index 0 left, otherwise index 0). Its current position
                            // becomes the new baseline so the pan does not jump.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            mLastTouchX = event.getX(newPointerIndex);
                            mLastTouchY = event.getY(newPointerIndex);
                            mActivePointerId = event.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }
                // Consumes every touch so the gesture stream keeps reaching this listener.
                return true;
            }
        });
    }

    /**
     * Turns receiving of the remote stream's audio on or off.
     */
    public void setAudioIsOn(boolean audioIsOn) {
        mSubscriber.setSubscribeToAudio(audioIsOn);
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        // Reports whether the stream carries audio and video, plus the video details added by the
        // inherited addVideoInfoToPayload.
        WritableMap event = Arguments.createMap();
        event.putBoolean("hasAudio", mStream.hasAudio());
        event.putBoolean("hasVideo", mStream.hasVideo());
        addVideoInfoToPayload(event, mStream, subscriberKit);

        sendEvent(Events.EVENT_SUBSCRIBER, "connected", event);
    }

    @Override
    public void onReconnected(SubscriberKit subscriberKit) {
        WritableMap event = Arguments.createMap();
        sendEvent(Events.EVENT_SUBSCRIBER, "reconnected", event);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        WritableMap event = Arguments.createMap();
        sendEvent(Events.EVENT_SUBSCRIBER, "disconnected", event);
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        // A null error produces no event.
        if (opentokError == null) return;
        WritableMap event = Arguments.createMap();
        event.putString("error", opentokError.getMessage());
        sendEvent(Events.EVENT_SUBSCRIBER, "error", event);

    }

    @Override
    public void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel) {
        WritableMap event = Arguments.createMap();
        // The float level is widened to double for the map.
        event.putDouble("audioLevel", audioLevel);
        sendEvent(Events.EVENT_SUBSCRIBER, "audioLevel", event);
    }

    @Override
    public void onAudioStats(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        // Stats that arrive without a subscriber or stream are dropped.
        if (mSubscriber == null || mStream == null) return;
        WritableMap event = Arguments.createMap();
        event.putInt("audioPacketsReceived", stats.audioPacketsReceived);
        event.putInt("audioPacketsLost", stats.audioPacketsLost);
        event.putInt("audioBytesReceived", stats.audioBytesReceived);
        event.putDouble("timestamp", stats.timeStamp);

        sendEvent(Events.EVENT_SUBSCRIBER, "audioStatistics", event);
    }

    @Override
    public void onVideoStats(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        if (mSubscriber == null || mStream == null) return;
        WritableMap event = Arguments.createMap();
        event.putInt("videoPacketsReceived", stats.videoPacketsReceived);
        event.putInt("videoPacketsLost", stats.videoPacketsLost);
        event.putInt("videoBytesReceived", stats.videoBytesReceived);
        event.putDouble("timestamp", stats.timeStamp);
        // Unlike the audio statistics, the video statistics also carry the stream's video details.
        addVideoInfoToPayload(event, mStream, subscriber);

        sendEvent(Events.EVENT_SUBSCRIBER, "videoStatistics", event);

    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        WritableMap event = Arguments.createMap();
        sendEvent(Events.EVENT_SUBSCRIBER, "dataReceived", event);
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        WritableMap event = Arguments.createMap();
        event.putString("reason", reason);
        addVideoInfoToPayload(event, mStream, subscriberKit);

        sendEvent(Events.EVENT_SUBSCRIBER, "videoDisabled", event);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
        WritableMap event = Arguments.createMap();
        event.putString("reason", reason);
        addVideoInfoToPayload(event, mStream, subscriberKit);

        sendEvent(Events.EVENT_SUBSCRIBER, "videoEnabled", event);
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        WritableMap event = Arguments.createMap();
        addVideoInfoToPayload(event, mStream, subscriberKit);

        sendEvent(Events.EVENT_SUBSCRIBER, "videoDisableWarning", event);
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        WritableMap event = Arguments.createMap();
        addVideoInfoToPayload(event, mStream, subscriberKit);

        sendEvent(Events.EVENT_SUBSCRIBER, "videoDisableWarningLifted", event);
    }

}
