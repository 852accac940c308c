/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Draws no frames: there is no media engine. It holds its view and the styles set on it. */
public abstract class BaseVideoRenderer {
    private final Map<String, String> styles = new HashMap<>();

    public abstract View getView();

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }
}
