/*
 * Exposes OpenTokChatView to React Native under the name RCTOpenTokChatView. Each prop is
 * forwarded unchanged to the matching view setter; after every batch of prop updates the publisher
 * is resized, so the four minimized values take effect together. Each Events value is registered
 * as a direct event whose registration name equals its string form.
 */
package com.sysavan.react.opentok;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class OpenTokChatViewManager extends SimpleViewManager<OpenTokChatView> {

    private final ReactApplicationContext appContext;
    public static final String REACT_CLASS = "RCTOpenTokChatView";


    /**
     * The application context is stored so that every view created below shares it.
     */
    public OpenTokChatViewManager(ReactApplicationContext reactContext) {
        appContext = reactContext;
    }

    @ReactProp(name = "apiKey")
    public void setApiKey(OpenTokChatView view, String apiKey) {
        view.setApiKey(apiKey);
    }

    @ReactProp(name = "sessionID")
    public void setSessionId(OpenTokChatView view, String sessionID) {
        view.setSessionId(sessionID);
    }

    @ReactProp(name = "token")
    public void setToken(OpenTokChatView view, String token) {
        view.setToken(token);
    }

    @ReactProp(name = "sourceCamera")
    public void setCameraPosition(OpenTokChatView view, String cameraPosition) {
        view.setCameraPosition(cameraPosition);
    }

    @ReactProp(name = "publishVideo")
    public void setVideoIsOn(OpenTokChatView view, boolean videoOn) {
        view.setVideoIsOn(videoOn);
    }

    /**
     * publishAudio controls the local microphone, not playback.
     */
    @ReactProp(name = "publishAudio")
    public void setAudioIsOn(OpenTokChatView view, boolean audioOn) {
        view.setMicIsOn(audioOn);
    }

    @ReactProp(name = "muteAudio")
    public void setMuteAudio(OpenTokChatView view, boolean audioMuted) {
        view.setMuteAudio(audioMuted);
    }

    @ReactProp(name = "minimizedW")
    public void setMinimizedW(OpenTokChatView view, int minW) {
        view.setMinimizedW(minW);
    }

    @ReactProp(name = "minimizedH")
    public void setMinimizedH(OpenTokChatView view, int minH) {
        view.setMinimizedH(minH);
    }

    @ReactProp(name = "minimizedY")
    public void setMinimizedY(OpenTokChatView view, int minY) {
        view.setMinimizedY(minY);
    }

    @ReactProp(name = "minimizedX")
    public void setMinimizedX(OpenTokChatView view, int minX) {
        view.setMinimizedX(minX);
    }

    @Override
    protected void onAfterUpdateTransaction(OpenTokChatView view) {
        super.onAfterUpdateTransaction(view);
        view.resizePublisherView();
    }

    @ReactProp(name = "state")
    public void setState(OpenTokChatView view, String state) {
        view.setState(state);
    }

    @Override
    protected OpenTokChatView createViewInstance(ThemedReactContext reactContext) {
        return new OpenTokChatView(reactContext, appContext);
    }


    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
    // For each Events value E, the map gets key E.toString() mapped to a registrationName of the
    // same string.
    MapBuilder.Builder builder = MapBuilder.builder();
    for (Events event : Events.values()) {
        builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
    }
    return builder.build();
}

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
