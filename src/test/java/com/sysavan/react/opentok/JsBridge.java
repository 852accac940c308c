package com.sysavan.react.opentok;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecomponent.splashscreen.RCTSplashScreen;
import com.sysavan.app.code3.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in, for the launcher and the tests, for React Native's native bridge, whose JavaScript
 * engine can't load on this JVM: starts MainActivity from the manifest as Android's launcher does,
 * places views through the app's own view managers as React Native's UIManager does, and collects
 * every event that JavaScript would receive. Needs {@code @Config(shadows = ShadowArguments.class)}.
 */
public class JsBridge {

    /** Arguments.createMap() gives a WritableNativeMap, which needs React Native's native library. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** An event as JavaScript receives it. */
    public static class Event {
        public final int viewTag;
        public final String name;
        public final ReadableMap payload;

        Event(int viewTag, String name, ReadableMap payload) {
            this.viewTag = viewTag;
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + " tag=" + viewTag + " " + payload;
        }
    }

    public final List<Event> events = new ArrayList<>();
    /** AsyncTasks wait here until runBackgroundTasks(), so a test sees each one that starts. */
    public final List<Runnable> backgroundTasks = new ArrayList<>();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ReactApplicationContext reactContext;
    private final ThemedReactContext themedContext;

    public JsBridge() {
        // A device's installer sets it; React Native's SoLoader.init reads it.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
        // Each run is a new process on a device, but the splash screen keeps its dialog statically.
        ReflectionHelpers.setStaticField(RCTSplashScreen.class, "dialog", null);
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactContext = new ReactApplicationContext(activity.getApplicationContext());
        reactContext.initializeWithInstance(proxy(CatalystInstance.class, (instance, method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return proxy(ReactQueueConfiguration.class, (queues, m, a) -> null);
                case "getJSModule":
                    return proxy(RCTEventEmitter.class, (emitter, m, a) -> {
                        if (m.getName().equals("receiveEvent")) {
                            events.add(new Event((Integer) a[0], (String) a[1], (ReadableMap) a[2]));
                        }
                        return null;
                    });
                default:
                    return method.getReturnType() == boolean.class ? false : null;
            }
        }));
        reactContext.onHostResume(activity);
        themedContext = new ThemedReactContext(reactContext, activity);
    }

    /** Creates a view with the app's own manager of that name, gives it its tag and its props. */
    public View createView(String name, int tag, Object... props) {
        View view = viewManager(name).createView(themedContext, null);
        view.setId(tag);
        setProps(name, view, props);
        return view;
    }

    @SuppressWarnings("unchecked")
    public void setProps(String name, View view, Object... props) {
        viewManager(name).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
        idle();
    }

    private ViewManager viewManager(String name) {
        ReactApplication app = (ReactApplication) activity.getApplication();
        for (ViewManager manager : app.getReactNativeHost().getReactInstanceManager().getOrCreateViewManagers(reactContext)) {
            if (manager.getName().equals(name)) return manager;
        }
        throw new IllegalArgumentException("No view manager " + name);
    }

    public void attach(View view) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        idle();
    }

    public void detach(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
        idle();
    }

    /** Answers the last permission prompt as the user does: the activity pauses, gets the result and resumes. */
    public void answerPermissionPrompt(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        idle();
    }

    /** Runs the AsyncTasks that have started, and those they start, then what they post. */
    public void runBackgroundTasks() {
        while (!backgroundTasks.isEmpty()) {
            backgroundTasks.remove(0).run();
            idle();
        }
    }

    /** The events of one view with that name and type. */
    public List<Event> events(int viewTag, String name, String type) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.viewTag == viewTag && event.name.equals(name) && type.equals(event.payload.getString("type"))) found.add(event);
        }
        return found;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
