/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.view.View;

/** Draws no frames: there is no media engine. It holds its view. */
public abstract class BaseVideoRenderer {
    public abstract View getView();

    public void setStyle(String key, String value) {
        // With no frames drawn, a scaling style changes nothing.
    }
}
