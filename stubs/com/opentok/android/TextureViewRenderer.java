/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

public class TextureViewRenderer extends BaseVideoRenderer {
    private final TextureView view;

    public TextureViewRenderer(Context context) {
        view = new TextureView(context);
    }

    @Override
    public View getView() {
        return view;
    }
}
