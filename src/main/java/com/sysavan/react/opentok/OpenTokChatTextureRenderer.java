package com.sysavan.react.opentok;

import android.content.Context;

import com.opentok.android.TextureViewRenderer;

/**
 * Renders the publisher's video into a TextureView.
 */
public class OpenTokChatTextureRenderer extends TextureViewRenderer {

    public OpenTokChatTextureRenderer(Context context) {
        super(context);
    }
}
