/*
 * Runs one session from start to finish. The bridge starts the activity and the start-up TLS check
 * is run in place, with its outcome read from the activity's private fields. Then one chat view is
 * placed, attached and given a permission answer, and the collected events and the view tree are
 * printed. Props that are not set on the command line fall back to the example values.
 */
package com.sysavan.app.code3;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.sysavan.react.opentok.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): starts the app under Robolectric as Android's launcher does and
 * prints what shows. Then, doing the part of the JavaScript that React Native can't run here, it
 * places RCTOpenTokChatView with the props given as -D system properties, allows the permission
 * prompt, and prints every event that JavaScript would receive and the views inside the chat view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class Launcher {

    @Test
    public void start() {
        JsBridge bridge = new JsBridge();
        MainActivity activity = bridge.activity;
        // The latest dialog Robolectric has recorded; at this point the splash screen's is
        // expected, and it is null if none was shown.
        Dialog splash = ShadowDialog.getLatestDialog();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("splash dialog showing: " + (splash != null && splash.isShowing()));
        System.out.println("content view: " + content.getChildAt(0).getClass().getName());

        // The check queued at start-up waits in the bridge's queue until here; running it fills
        // the two flags read next.
        bridge.runBackgroundTasks();
        // Private fields are read by reflection and unboxed, so renaming them in MainActivity
        // fails at run time, not at compile time.
        boolean succeeded = ReflectionHelpers.getField(activity, "mSSLTestSuccess");
        boolean retry = ReflectionHelpers.getField(activity, "mRetrySSLTest");
        System.out.println("TLS check at start: " + (succeeded ? "succeeded" : "failed")
                + (retry ? ", runs again at the next resume" : ""));

        // Integer.getInteger falls back to the default when a value is not a number, and
        // parseBoolean reads any text other than true, in any case, as false.
        View chat = bridge.createView("RCTOpenTokChatView", 1,
                "apiKey", System.getProperty("apiKey", "example-key"),
                "sessionID", System.getProperty("sessionID", "example-session"),
                "token", System.getProperty("token", "example-token"),
                "state", System.getProperty("state", "active"),
                "minimizedX", Integer.getInteger("minimizedX", 16),
                "minimizedY", Integer.getInteger("minimizedY", 16),
                "minimizedW", Integer.getInteger("minimizedW", 120),
                "minimizedH", Integer.getInteger("minimizedH", 90),
                "publishVideo", Boolean.parseBoolean(System.getProperty("publishVideo", "true")),
                "publishAudio", Boolean.parseBoolean(System.getProperty("publishAudio", "true")),
                "muteAudio", Boolean.parseBoolean(System.getProperty("muteAudio", "false")));
        // answerPermissionPrompt answers the last request that was made, so it has to follow the
        // placing and attaching of the view.
        bridge.attach(chat);
        bridge.answerPermissionPrompt(true);

        System.out.println("events to JavaScript:");
        for (JsBridge.Event event : bridge.events) {
            System.out.println("  " + event);
        }
        System.out.println("views in the chat view:");
        printViews(chat, "  ");
    }

    /**
     * Prints depth-first, two more spaces per level; getX and getY include any translation, and
     * views not yet laid out show 0x0.
     */
    private static void printViews(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " at " + (int) view.getX() + "," + (int) view.getY()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
