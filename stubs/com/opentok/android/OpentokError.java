/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
