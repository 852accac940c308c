/*
 * Drives the chat view along the same path JavaScript uses: props go in through the app's view
 * manager, events come back through the bridge's list, and the view's children show its publisher
 * and its subscriber views. Several views given the same session ID act as separate participants
 * in one room, so one view's published stream becomes another view's subscriber. Permissions are
 * either granted up front or answered through the prompt, and each test reads its results from the
 * collected events and the child views.
 */
package com.sysavan.react.opentok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.SubscriberKit;
import com.opentok.android.TextureViewRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class OpenTokChatViewTest {

    private static final String CHAT = "RCTOpenTokChatView";
    /**
     * The lists are compared element by element, so the view is expected to request exactly these
     * three, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private JsBridge bridge;
    /** Each test has a room of its own. */
    private final String sessionId = "session-" + UUID.randomUUID();

    @Before
    public void start() {
        bridge = new JsBridge();
    }

    @Test
    public void joinsOncePermissionsAreAllowedAndPublishesFullSize() {
        OpenTokChatView view = chatView(11);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(bridge.activity).getLastRequestedPermission().requestedPermissions));
        // While the prompt is open nothing may reach JavaScript; the connected event below comes
        // only after the answer.
        assertTrue(bridge.events.isEmpty());

        bridge.answerPermissionPrompt(true);
        JsBridge.Event connected = single(bridge.events(11, "onPublisherEvent", "connected"));
        assertTrue(connected.payload.getBoolean("hasAudio"));
        assertTrue(connected.payload.getBoolean("hasVideo"));
        ReadableMap videoInfo = connected.payload.getMap("videoInfo");
        // The publisher's videoInfo is read as ints for width and preferredHeight, and type is
        // expected to name the camera.
        assertEquals(640, videoInfo.getInt("width"));
        assertEquals(480, videoInfo.getInt("preferredHeight"));
        assertEquals(30, videoInfo.getInt("fps"));
        assertEquals("camera", videoInfo.getString("type"));

        View publisher = publisherOf(view);
        // A positive width shows that the view was laid out; with no subscriber, the publisher is
        // expected to fill the whole chat view.
        assertTrue(view.getWidth() > 0);
        assertEquals(view.getWidth(), publisher.getLayoutParams().width);
        assertEquals(view.getHeight(), publisher.getLayoutParams().height);
    }

    @Test
    public void remoteStreamsWaitUntilActiveAndLeaveWhenDropped() {
        allowPermissions();
        // The minimized box props are in dp; view 22 joins the same room already active.
        OpenTokChatView view = chatView(11, "state", "waiting", "minimizedX", 10, "minimizedY", 20, "minimizedW", 100, "minimizedH", 75);
        OpenTokChatView other = chatView(22, "state", "active");

        // View 11's connected session event names the other participant's connection, so it must
        // differ from the one that view 22 reports, and it is matched again when view 22 leaves.
        String otherConnection = single(bridge.events(11, "onSessionEvent", "connected")).payload.getString("connectionID");
        assertNotEquals(otherConnection, single(bridge.events(22, "onSessionEvent", "connected")).payload.getString("connectionID"));
        // While waiting, view 11 holds the remote stream back, but active view 22 subscribes to
        // view 11's stream at once.
        assertEquals(0, subscribersOf(view).size());
        assertEquals(1, subscribersOf(other).size());

        // Turning active subscribes to the held stream and moves the publisher into the minimized
        // box.
        bridge.setProps(CHAT, view, "state", "active");
        assertEquals(1, subscribersOf(view).size());
        assertEquals(1, bridge.events(11, "onSubscriberEvent", "connected").size());
        OpenTokChatPublisherView publisher = publisherOf(view);
        // Expected positions come from px, so at density 2 the box would sit at 20,40 with a size
        // of 200x150 pixels.
        assertEquals(px(10), (int) publisher.getX());
        assertEquals(px(20), (int) publisher.getY());
        assertEquals(px(100), publisher.getLayoutParams().width);
        assertEquals(px(75), publisher.getLayoutParams().height);
        View renderer = publisher.getRendererView();
        // The renderer sits one dp inside the publisher. At density 1.5, px(100) is 150 and px(1)
        // truncates to 1, which gives 148, while px(98) would give 147; this is why the expected
        // width subtracts px(1) twice.
        assertEquals(px(1), (int) renderer.getX());
        assertEquals(px(100) - 2 * px(1), renderer.getLayoutParams().width);

        // Detaching view 22 ends its stream: view 11 drops the subscriber, its publisher returns
        // to full width, and the disconnect names the connection seen at connect time.
        bridge.detach(other);
        assertEquals(0, subscribersOf(view).size());
        assertEquals(view.getWidth(), publisherOf(view).getLayoutParams().width);
        assertEquals(otherConnection, single(bridge.events(11, "onSessionEvent", "disconnected")).payload.getString("connectionID"));

        // A stream dropped while it waits is not subscribed later.
        bridge.setProps(CHAT, view, "state", "waiting");
        OpenTokChatView third = chatView(33, "state", "active");
        bridge.detach(third);
        bridge.setProps(CHAT, view, "state", "active");
        assertEquals(0, subscribersOf(view).size());
    }

    @Test
    public void controlsReachPublisherAndSubscribersIncludingLaterOnes() {
        allowPermissions();
        OpenTokChatView view = chatView(11, "state", "active");
        chatView(22, "state", "active");

        // One setProps call carries several props; a back sourceCamera is expected to give camera
        // id 1, and muteAudio turns off audio for each subscriber.
        bridge.setProps(CHAT, view, "publishVideo", false, "publishAudio", false, "muteAudio", true, "sourceCamera", "back");
        Publisher publisher = publisherOf(view).getPublisher();
        assertFalse(publisher.getPublishVideo());
        assertFalse(publisher.getPublishAudio());
        assertEquals(1, publisher.getCameraId());
        assertFalse(subscribersOf(view).get(0).getSubscriber().getSubscribeToAudio());
        // View 11 turning off publishVideo reaches view 22 as a videoDisabled event whose reason
        // is publishVideo.
        assertEquals("publishVideo", single(bridge.events(22, "onSubscriberEvent", "videoDisabled")).payload.getString("reason"));

        // A third participant joins after the controls were set; its subscriber must start muted
        // too, and the later unmute must reach it as the second subscriber child.
        chatView(33, "state", "active");
        assertEquals(2, subscribersOf(view).size());
        for (OpenTokChatSubscriberView subscriber : subscribersOf(view)) {
            assertFalse(subscriber.getSubscriber().getSubscribeToAudio());
        }
        bridge.setProps(CHAT, view, "muteAudio", false);
        assertTrue(subscribersOf(view).get(1).getSubscriber().getSubscribeToAudio());
    }

    @Test
    public void sdkCallbacksReachJavaScriptWithTheirPayloads() {
        allowPermissions();
        OpenTokChatView view = chatView(11, "state", "active");
        chatView(22, "state", "active");
        // The SDK callbacks are called directly on the publisher and subscriber views, so each
        // assertion below checks how one callback is mapped to one JavaScript event.
        OpenTokChatPublisherView publisherView = publisherOf(view);
        PublisherKit publisher = publisherView.getPublisher();
        OpenTokChatSubscriberView subscriberView = subscribersOf(view).get(0);
        SubscriberKit subscriber = subscriberView.getSubscriber();

        ReadableMap connected = single(bridge.events(11, "onSubscriberEvent", "connected")).payload;
        assertTrue(connected.getBoolean("hasVideo"));
        assertEquals(30, connected.getMap("videoInfo").getInt("fps"));
        // streamID is read from the subscriber view itself; the connected payload must carry the
        // same value.
        assertEquals(subscriberView.streamID, connected.getString("streamID"));

        publisherView.onError(publisher, new OpentokError("camera busy"));
        publisherView.onAudioLevelUpdated(publisher, 0.5f);
        subscriberView.onReconnected(subscriber);
        subscriberView.onDisconnected(subscriber);
        subscriberView.onError(subscriber, new OpentokError("stream lost"));
        subscriberView.onAudioLevelUpdated(subscriber, 0.25f);
        // Each stats object is filled with only one field, so only that field is checked in its
        // payload.
        SubscriberKit.SubscriberAudioStats audio = new SubscriberKit.SubscriberAudioStats();
        audio.audioPacketsReceived = 7;
        subscriberView.onAudioStats(subscriber, audio);
        SubscriberKit.SubscriberVideoStats video = new SubscriberKit.SubscriberVideoStats();
        video.videoBytesReceived = 9;
        // The SDK's timeStamp is expected as timestamp in the payload, passing 1234.5 through
        // unrounded.
        video.timeStamp = 1234.5;
        subscriberView.onVideoStats(subscriber, video);
        subscriberView.onVideoDataReceived(subscriber);
        subscriberView.onVideoDisabled(subscriber, "quality");
        subscriberView.onVideoEnabled(subscriber, "subscribeToVideo");
        subscriberView.onVideoDisableWarning(subscriber);
        subscriberView.onVideoDisableWarningLifted(subscriber);

        assertEquals("camera busy", single(bridge.events(11, "onPublisherEvent", "error")).payload.getString("error"));
        // Delta 0 works because 0.5f and 0.25f are exact in binary, so widening them to double
        // keeps them exact.
        assertEquals(0.5, single(bridge.events(11, "onPublisherEvent", "audioLevel")).payload.getDouble("audioLevel"), 0);
        single(bridge.events(11, "onSubscriberEvent", "reconnected"));
        single(bridge.events(11, "onSubscriberEvent", "disconnected"));
        assertEquals("stream lost", single(bridge.events(11, "onSubscriberEvent", "error")).payload.getString("error"));
        assertEquals(0.25, single(bridge.events(11, "onSubscriberEvent", "audioLevel")).payload.getDouble("audioLevel"), 0);
        assertEquals(7, single(bridge.events(11, "onSubscriberEvent", "audioStatistics")).payload.getInt("audioPacketsReceived"));
        ReadableMap videoStats = single(bridge.events(11, "onSubscriberEvent", "videoStatistics")).payload;
        assertEquals(9, videoStats.getInt("videoBytesReceived"));
        assertEquals(1234.5, videoStats.getDouble("timestamp"), 0);
        assertEquals(640.0, videoStats.getMap("videoInfo").getDouble("preferredWidth"), 0);
        single(bridge.events(11, "onSubscriberEvent", "dataReceived"));
        assertEquals("quality", single(bridge.events(11, "onSubscriberEvent", "videoDisabled")).payload.getString("reason"));
        assertEquals("subscribeToVideo", single(bridge.events(11, "onSubscriberEvent", "videoEnabled")).payload.getString("reason"));
        assertTrue(single(bridge.events(11, "onSubscriberEvent", "videoDisableWarning")).payload.hasKey("videoInfo"));
        assertTrue(single(bridge.events(11, "onSubscriberEvent", "videoDisableWarningLifted")).payload.hasKey("videoInfo"));
    }

    @Test
    public void screenShareZoomsWithinOneToTenTimesAndPans() {
        allowPermissions();
        OpenTokChatView view = chatView(11, "state", "active");
        // A Session and a Publisher built straight from the SDK join view 11's room as a desktop
        // sharing its screen, so view 11's first subscriber is the screen stream.
        Session desktop = new Session.Builder(bridge.activity, "key", sessionId).build();
        desktop.connect("desktop-token");
        Publisher screen = new Publisher.Builder(bridge.activity).renderer(new TextureViewRenderer(bridge.activity)).build();
        screen.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
        desktop.publish(screen);
        bridge.idle();
        OpenTokChatSubscriberView share = subscribersOf(view).get(0);
        View renderer = share.getRendererView();

        // The first finger stays at 100,300 throughout. The expected 1000/300, about 3.33, is the
        // finger spacing at 1100 (1000 px) over the spacing at the first move to 400 (300 px), not
        // over the 200 px at pointer down.
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        // The pointer index 1, shifted into the action's pointer bits, marks the second finger as
        // the one that went down.
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 300, 300));
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 400, 300));
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 1100, 300));
        assertEquals(1000f / 300, renderer.getScaleX(), 0.001);
        // A spacing of 9000 px would scale far past the limit, so the scale is expected to stop at
        // 10.
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 9100, 300));
        assertEquals(10, renderer.getScaleX(), 0);
        // Narrowing the fingers to 400 px apart after the clamp is expected to bring the scale to
        // its lower limit of 1, not below; Y is checked because the zoom is expected to be
        // uniform.
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 500, 300));
        assertEquals(1, renderer.getScaleY(), 0);
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300));

        // After the pinch ends, a one-finger drag of 30 px right and 40 px down is expected to
        // move the renderer to 30,40.
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        share.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
        assertEquals(30, renderer.getX(), 0);
        assertEquals(40, renderer.getY(), 0);
    }

    @Test
    public void emptyTokenEndsInSessionError() {
        allowPermissions();
        // The test relies on this empty token replacing token-11, since chatView puts the caller's
        // props after its defaults.
        chatView(11, "token", "");
        assertTrue(single(bridge.events(11, "onSessionEvent", "error")).payload.getString("error").length() > 0);
        assertTrue(bridge.events(11, "onPublisherEvent", "connected").isEmpty());
    }

    @Test
    public void refusedPermissionsAreAskedOnceMoreThenEndInError() {
        // With rationale on, a refusal is expected to show an explanation whose OK asks again with
        // the same request code; with rationale off, a second refusal shows a dialog that points
        // to the app settings.
        for (String permission : PERMISSIONS) {
            shadowOf(bridge.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        chatView(11);
        bridge.answerPermissionPrompt(false);
        int firstRequest = shadowOf(bridge.activity).getLastRequestedPermission().requestCode;
        pressOkay("camera and mic");
        assertEquals(firstRequest, shadowOf(bridge.activity).getLastRequestedPermission().requestCode);
        // Two shown dialogs: the one shown at start-up plus a single explanation, so asking again
        // must not open another.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        for (String permission : PERMISSIONS) {
            shadowOf(bridge.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        bridge.answerPermissionPrompt(false);
        // No error has been sent yet: the session error waits until the settings dialog is
        // dismissed.
        assertTrue(bridge.events.isEmpty());
        pressOkay("app settings");
        assertEquals("Unable to acquire permissions", single(bridge.events(11, "onSessionEvent", "error")).payload.getString("error"));
    }

    @Test
    public void permissionHelperReportsGeneralErrorWithoutPermissionAwareActivity() {
        final List<RNPermissionHelper.ErrorStatus> errors = new ArrayList<>();
        // The context is built on the application and no activity is resumed on it, so the helper
        // is expected to report GENERAL_ERROR once and never call success.
        new RNPermissionHelper(new ReactApplicationContext(bridge.activity.getApplication()))
                .checkPermissions(new RNPermissionHelperRequest(PERMISSIONS, "ask", "ask again") {
                    @Override
                    public void success() {
                        // A null entry marks a success call, so the list would no longer equal the
                        // expected single GENERAL_ERROR if success ran.
                        errors.add(null);
                    }

                    @Override
                    public void error(RNPermissionHelper.ErrorStatus error, Exception e) {
                        errors.add(error);
                    }
                });
        assertEquals(Arrays.asList(RNPermissionHelper.ErrorStatus.GENERAL_ERROR), errors);
    }

    @Test
    public void detachingLeavesTheRoomAndReattachingJoinsAgain() {
        allowPermissions();
        OpenTokChatView view = chatView(11, "state", "active");
        OpenTokChatView other = chatView(22, "state", "active");
        assertEquals(1, subscribersOf(other).size());

        // Detaching view 11 is expected to remove all of its children and end its stream for view
        // 22, which gets one disconnected session event.
        bridge.detach(view);
        assertEquals(0, view.getChildCount());
        assertEquals(0, subscribersOf(other).size());
        assertEquals(1, bridge.events(22, "onSessionEvent", "disconnected").size());
        // The extra idle shows that no late callback posts further events for the detached view.
        int eventsSoFar = bridge.events.size();
        bridge.idle();
        assertEquals(eventsSoFar, bridge.events.size());

        // Reattaching joins again: a second publisher connected event, and a subscriber restored
        // on each side.
        bridge.attach(view);
        assertEquals(2, bridge.events(11, "onPublisherEvent", "connected").size());
        assertEquals(1, subscribersOf(view).size());
        assertEquals(1, subscribersOf(other).size());
    }

    @Test
    public void droppedSessionReconnectsWhileAttached() {
        allowPermissions();
        OpenTokChatView view = chatView(11, "state", "waiting");
        chatView(22, "state", "active");
        // The session is taken by reflection and ended without detaching the view, so the view has
        // to notice the drop by itself.
        Session session = ReflectionHelpers.getField(view, "mSession");
        session.disconnect();
        bridge.idle();
        single(bridge.events(11, "onPublisherEvent", "disconnected"));
        // The first join plus the reconnect give two connected events; a waiting view keeps only
        // its publisher as a child.
        assertEquals(2, bridge.events(11, "onPublisherEvent", "connected").size());
        assertEquals(1, view.getChildCount());
        // The stream that waited before the drop waits once, not twice.
        bridge.setProps(CHAT, view, "state", "active");
        assertEquals(1, subscribersOf(view).size());
    }

    /** Places and attaches a chat view for this test's session with the given props. */
    private OpenTokChatView chatView(int tag, Object... props) {
        // Defaults give each view this test's session and a token of its own per tag; the caller's
        // props follow them.
        List<Object> all = new ArrayList<>(Arrays.<Object>asList("apiKey", "key", "sessionID", sessionId, "token", "token-" + tag));
        all.addAll(Arrays.asList(props));
        // The list alternates keys and values, and the bridge builds the props map from it in
        // order.
        OpenTokChatView view = (OpenTokChatView) bridge.createView(CHAT, tag, all.toArray());
        bridge.attach(view);
        return view;
    }

    private void allowPermissions() {
        shadowOf(bridge.activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private void pressOkay(String messagePart) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(messagePart));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bridge.idle();
    }

    private static JsBridge.Event single(List<JsBridge.Event> events) {
        assertEquals(events.toString(), 1, events.size());
        return events.get(0);
    }

    private static OpenTokChatPublisherView publisherOf(OpenTokChatView view) {
        List<OpenTokChatPublisherView> found = childrenOf(view, OpenTokChatPublisherView.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static List<OpenTokChatSubscriberView> subscribersOf(OpenTokChatView view) {
        return childrenOf(view, OpenTokChatSubscriberView.class);
    }

    private static <T> List<T> childrenOf(OpenTokChatView view, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (type.isInstance(view.getChildAt(i))) found.add(type.cast(view.getChildAt(i)));
        }
        return found;
    }

    /**
     * The cast truncates: at density 1.5, 1 dp gives 1 px and 75 dp gives 112 px.
     */
    private static int px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A touch with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // Pointer ids follow the pair index, so pointer 0 is the first finger in every event;
        // integer division drops an odd trailing value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come meta and button state 0, x and y precision 1, and device,
        // edge flags, source and flags 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
