/*
 * Checks MainActivity's start-up under Robolectric: the application class, the splash and the
 * React root it shows, and the TLS check it runs through OkHttpHandler, which is pointed here at
 * local sockets so that each outcome can be forced. The bridge holds the activity's AsyncTasks in
 * a queue, so each test decides when a check runs and can count the checks that a resume starts.
 * The setup empties the queue first, so each test begins with no check pending.
 */
package com.sysavan.app.code3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.sysavan.react.opentok.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class MainActivityTest {

    private JsBridge bridge;
    private MainActivity activity;

    @Before
    public void start() {
        bridge = new JsBridge();
        activity = bridge.activity;
        // The check that onCreate starts goes to a host that can't be reached here.
        bridge.runBackgroundTasks();
    }

    @Test
    public void startsUnderMainApplicationWithSplashAndReactRoot() {
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
    }

    /**
     * A server that answers in plain HTTP makes the HTTPS handshake fail; the test expects that
     * failure to show the Play Services error dialog, and cancelling that dialog to bring up a
     * dialog whose OK button finishes the activity.
     */
    @Test
    public void handshakeFailureLeadsThroughPlayServicesToUnsupportedDialogThatFinishes() throws Exception {
        try (ServerSocket server = plainTextServer()) {
            check("https://localhost:" + server.getLocalPort() + "/");
        }

        DialogFragment playServicesDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("GooglePlayServicesErrorDialog");
        assertNotNull(playServicesDialog);
        // Cancelling, not a button press, is the path under test; idle runs what the cancel posts
        // to the main looper.
        playServicesDialog.getDialog().cancel();
        bridge.idle();

        AlertDialog unsupported = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = unsupported.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("doesn't support"));
        assertFalse(activity.isFinishing());
        unsupported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bridge.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Over plain http the request succeeds against the local server; after that, neither the
     * provider callback nor a pause and resume may queue another check.
     */
    @Test
    public void successfulCheckIsNotRepeated() throws Exception {
        try (ServerSocket server = plainTextServer()) {
            check("http://localhost:" + server.getLocalPort() + "/");
        }
        assertTrue(field("mSSLTestSuccess"));

        activity.onProviderInstalled();
        bridge.controller.pause().resume();
        assertEquals(0, bridge.backgroundTasks.size());
    }

    @Test
    public void unreachableServerOrReturnFromErrorDialogRetriesOnceAtNextResume() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port; closing the socket at once leaves a port with no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        check("http://localhost:" + closedPort + "/");
        assertTrue(field("mRetrySSLTest"));
        resumeStartsChecks(1);
        resumeStartsChecks(0);

        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        resumeStartsChecks(1);
    }

    /** Answers every connection with an empty HTTP response, in plain text. */
    private static ServerSocket plainTextServer() throws Exception {
        // The accept loop runs on its own thread and ends when closing the server makes accept
        // throw, which the caller's try-with-resources does.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // With Content-Length 0 and Connection: close, the client can finish reading
                    // at once; each socket is closed after its reply.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    return;
                }
            }
        }).start();
        return server;
    }

    /**
     * Starts one check as the activity does and runs it to the end, including what it posts back
     * to the main thread.
     */
    private void check(String url) {
        activity.new OkHttpHandler().execute(url);
        bridge.runBackgroundTasks();
    }

    /**
     * Expects exactly count checks queued by one pause and resume, then drops them unrun so the
     * next call counts from zero.
     */
    private void resumeStartsChecks(int count) {
        bridge.controller.pause().resume();
        assertEquals(count, bridge.backgroundTasks.size());
        bridge.backgroundTasks.clear();
    }

    /**
     * The generic result is unboxed to boolean, so a missing or non-boolean field fails at run
     * time.
     */
    private boolean field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }
}
