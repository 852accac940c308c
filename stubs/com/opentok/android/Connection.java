/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getData() {
        return data;
    }
}
