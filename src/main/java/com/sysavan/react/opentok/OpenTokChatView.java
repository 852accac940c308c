/*
 * Runs a whole video call inside one React view. Attaching requests permissions and, on success,
 * connects a Session that uses texture views; once connected, it publishes a publisher view. Each
 * received stream becomes a subscriber view, or, while state is not "active", waits in
 * mPendingStreams until setState("active") subscribes it. mSubscribers and mPendingStreams are
 * guarded by synchronizing on TAG. Adding a subscriber minimizes the publisher into the rectangle
 * set by the minimized props. Detaching tears everything down, while a session disconnect while
 * still attached cleans up and reconnects.
 */
package com.sysavan.react.opentok;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.HashMap;

public class OpenTokChatView extends OpenTokChatBaseView implements Session.SessionListener, Session.ConnectionListener {

    /**
     * Also serves as the lock object for mSubscribers and mPendingStreams.
     */
    private static final String TAG = "OpenTokChatView";
    private String mApiKey;
    private String mSessionId;
    private String mToken;
    private Session mSession;

    private OpenTokChatPublisherView mPublisher;

    /**
     * Set on detach so connect() and the reconnect in onDisconnected do nothing during teardown.
     */
    private boolean mIsDestroying = false;
    private boolean mIsConnected = false;
    private boolean mAudioIsOn = true;
    private boolean mMicIsOn = true;
    private boolean mVideoIsOn = true;
    private boolean mIsMinimized = false;
    private String mState;

    private int mMinimizedX;
    private int mMinimizedY;
    private int mMinimizedW;
    private int mMinimizedH;

    private RNPermissionHelper mPermissionHelper;
    private static final String PERM_ASK_FIRST_TIME = "This app needs access to your camera and mic so you can perform video calls";
    private static final String PERM_ASK_AGAIN      = "This app may not work correctly without the requested permissions. Open the app settings screen to modify app permissions.";

    /**
     * Keyed by stream ID so onStreamDropped can find the view to tear down.
     */
    private HashMap<String, OpenTokChatSubscriberView> mSubscribers = new HashMap<>();
    /**
     * Streams received while state is not "active"; setState subscribes them in arrival order.
     */
    private ArrayList<Stream> mPendingStreams = new ArrayList<>();


    public OpenTokChatView(ThemedReactContext themedContext,
                           ReactApplicationContext reactContext) {
        super(themedContext, reactContext);

        mIsDestroying = false;
        mPermissionHelper = new RNPermissionHelper(reactContext);

    }

    public void setApiKey (final String apiKey) {
        mApiKey = apiKey;
    }

    public void setSessionId (final String sessionId) {
        mSessionId = sessionId;
    }

    public void setToken (final String token) {
        mToken = token;
    }

    @Override
    public void onAttachedToWindow() {
        // Clears the teardown flag and starts over only when there is no session, which is always
        // the case after a detach.
        super.onAttachedToWindow();
        mIsDestroying = false;
        if (mSession == null) mount();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is set first so the disconnect below cannot trigger a reconnect. Views are
        // cleaned up while mSession still exists, because unsubscribe and unpublish need it.
        mIsDestroying = true;
        cleanupSubscribers();
        cleanupPublisher();

        if (mSession != null) {
            mSession.setSessionListener(null);
            mSession.setConnectionListener(null);
            mSession.disconnect();
            mSession = null;
        }

        super.onDetachedFromWindow();
        requestLayout();
    }

    private void mount () {
        // Request permissions
        requestPermissions();
    }

    private void connect () {
        // Builds the session once and reuses it for reconnects. It uses whatever key, session ID
        // and token the props hold at this moment.
        if (mIsDestroying) return;

        if (mSession == null) {
            mSession = new Session.Builder(getContext(), mApiKey, mSessionId)
                    .sessionOptions(new Session.SessionOptions() {
                        @Override
                        public boolean useTextureViews() {
                            return true;
                        }
                    })
                    .build();
            mSession.setSessionListener(this);
            mSession.setConnectionListener(this);
        }
        mSession.connect(mToken);
    }

    private void startPublishing () {
        // Drops any earlier publisher, so repeated connects leave exactly one. The stored video
        // and mic flags give the new publisher the latest prop values.
        cleanupPublisher();

        mPublisher = new OpenTokChatPublisherView(this, mReactContext, mContext, mVideoIsOn, mMicIsOn);
        mSession.publish(mPublisher.getPublisher());

        addView(mPublisher);
        mPublisher.updateZOrder();
    }

    private void cleanupPublisher () {
        if (mPublisher == null) return;

        mSession.unpublish(mPublisher.getPublisher());
        mPublisher.destroy();
        removeView(mPublisher);
        mPublisher = null;
        requestLayout();
    }

    /**
     * Subscribes, records the view by stream ID, stacks it above existing children and switches
     * the publisher to its minimized rectangle.
     */
    private OpenTokChatSubscriberView addSubscriber (Stream stream) {
        OpenTokChatSubscriberView subscriber = new OpenTokChatSubscriberView(this, mReactContext, mContext, stream, mAudioIsOn);
        mSession.subscribe(subscriber.getSubscriber());


        // When called from setState, this lock is already held; Java monitors are reentrant, so
        // this nested block does not block.
        synchronized (TAG) {
            mSubscribers.put(stream.getStreamId(), subscriber);
        }

        addView(subscriber);
        subscriber.bringToFront();
        requestLayout();

        setMinimized(true);

        resizePublisherView();
        return subscriber;

    }

    /**
     * Does not remove the view from mSubscribers; callers do that. The publisher is maximized
     * again only if the map is already empty at this point.
     */
    private void cleanupSubscriber(OpenTokChatSubscriberView subscriber) {
        if (subscriber == null) return;

        mSession.unsubscribe(subscriber.getSubscriber());
        removeView(subscriber);
        subscriber.destroy();
        requestLayout();


        if (mSubscribers.size() == 0 && mPublisher != null) {
            setMinimized(false);
            resizePublisherView();
        }

    }

    private void cleanupSubscribers () {
        synchronized (TAG) {
            // Each view is torn down before the map and the pending list are cleared together
            // under the lock.
            for (OpenTokChatSubscriberView subscriber : mSubscribers.values()) {
                cleanupSubscriber(subscriber);
            }
            mSubscribers.clear();
            mPendingStreams.clear();
        }
    }

    public void setCameraPosition(String cameraPosition) {
        if (mPublisher != null) mPublisher.setCameraPosition();
    }

    /**
     * Stored so that a publisher created later starts with this setting.
     */
    public void setVideoIsOn(boolean videoIsOn) {
        mVideoIsOn = videoIsOn;
        if (mPublisher != null) mPublisher.setVideoIsOn(mVideoIsOn);
    }

    public void setMuteAudio (boolean mute) {
        // The prop means muted, so it is inverted. Existing subscribers change now, and new ones
        // take mAudioIsOn when they are created.
        mAudioIsOn = !mute;
        synchronized (TAG) {
            for (OpenTokChatSubscriberView subscriber : mSubscribers.values()) {
                subscriber.setAudioIsOn(mAudioIsOn);
            }
        }
    }

    public void setMicIsOn(boolean micIsOn) {
        mMicIsOn = micIsOn;
        if (mPublisher != null) mPublisher.setMicIsOn(mMicIsOn);
    }

    /**
     * These setters only store the values; resizePublisherView applies them.
     */
    public void setMinimizedW (int w) {
        mMinimizedW = w;
    }
    public void setMinimizedH (int h) {
        mMinimizedH = h;
    }
    public void setMinimizedY (int y) {
        mMinimizedY = y;
    }
    public void setMinimizedX (int x) {
        mMinimizedX = x;
    }
    public void setMinimized (boolean isMinimized) {
        mIsMinimized = isMinimized;
    }
    /**
     * Minimized mode passes the stored x, y, width and height to the publisher; otherwise the
     * publisher is maximized.
     */
    public void resizePublisherView () {
        if (mPublisher == null) return;

        if (mIsMinimized) {
            mPublisher.minimize(mMinimizedX, mMinimizedY, mMinimizedW, mMinimizedH, 1);
        }
        else {
            mPublisher.maximize();
        }
    }

    public void setState (String state) {
        // A repeated state is ignored; only a change to "active" flushes the queued streams.
        if (state.equals(mState)) return;
        mState = state;

        // Add any pending streams
        if (mState.equals("active")) {
            synchronized (TAG) {
                for (Stream stream : mPendingStreams) {
                    addSubscriber(stream);
                }
                mPendingStreams.clear();
            }
        }
    }

    public void requestPermissions() {
        // The three permissions are requested together: an error is reported as a session error
        // event, and success starts connect().
        String[] perms = {android.Manifest.permission.INTERNET, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
        mPermissionHelper.checkPermissions(new RNPermissionHelperRequest(perms, PERM_ASK_FIRST_TIME, PERM_ASK_AGAIN) {
            @Override
            public void error(RNPermissionHelper.ErrorStatus error, Exception exception) {
                WritableMap event = Arguments.createMap();
                event.putString("error", "Unable to acquire permissions");
                sendEvent(Events.EVENT_SESSION, "error", event);
            }

            @Override
            public void success() {
                connect();
            }
        });
    }



    @Override
    public void onConnected(Session session) {
        mIsConnected = true;
        startPublishing();
    }

    @Override
    public void onDisconnected(Session session) {
        mIsConnected = false;
        cleanupPublisher();
        cleanupSubscribers();
        // An unexpected disconnect rebuilds everything by reconnecting; the publisher is recreated
        // once the session connects again.
        if (!mIsDestroying) connect();
    }


    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Streams are subscribed immediately only in the "active" state; any other state queues
        // them.
        if ("active".equals(mState)) addSubscriber(stream);
        else {
            synchronized (TAG) {
                mPendingStreams.add(stream);
            }
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        OpenTokChatSubscriberView subscriber = null;
        synchronized (TAG) {
            // A dropped stream is either a live subscriber, which is removed here and torn down
            // after the lock is released, or a queued stream, which is just removed from the
            // queue.
            subscriber = mSubscribers.get(stream.getStreamId());
            if (subscriber == null) {
                for (Stream pendingStream : mPendingStreams) {
                    if (pendingStream.getStreamId().equals(stream.getStreamId()))
                    {
                        mPendingStreams.remove(pendingStream);
                        // Stops right after the removal, so the loop never continues over the
                        // changed list.
                        break;
                    }
                }
            }
            else {
                mSubscribers.remove(stream.getStreamId());
            }
        }
        if (subscriber != null) cleanupSubscriber(subscriber);
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        if (opentokError == null) return;
        WritableMap event = Arguments.createMap();
        event.putString("error", opentokError.getMessage());
        sendEvent(Events.EVENT_SESSION, "error", event);
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        WritableMap event = Arguments.createMap();
        event.putString("connectionID", connection.getConnectionId());
        // The SDK's connection creation is reported under the event name "connected", with the ID,
        // creation time and connection data.
        event.putString("creationTime", connection.getCreationTime().toString());
        event.putString("data", connection.getData());
        sendEvent(Events.EVENT_SESSION, "connected", event);
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        WritableMap event = Arguments.createMap();
        event.putString("connectionID", connection.getConnectionId());
        sendEvent(Events.EVENT_SESSION, "disconnected", event);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(OpenTokChatView.this.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(OpenTokChatView.this.getHeight(), MeasureSpec.EXACTLY));
                layout(OpenTokChatView.this.getLeft(), OpenTokChatView.this.getTop(), OpenTokChatView.this.getRight(), OpenTokChatView.this.getBottom());
            }
        });
    }
}
