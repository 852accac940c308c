/*
 * Names the three event channels the OpenTok chat views send to JavaScript; toString gives the
 * registration name passed to receiveEvent.
 */
package com.sysavan.react.opentok;

/**
 * Event definitions
 */
enum Events {
    EVENT_PUBLISHER		("onPublisherEvent"),
    EVENT_SUBSCRIBER	("onSubscriberEvent"),
    EVENT_SESSION		("onSessionEvent");
    
    private final String mName;

    private Events(String name)
    {
        mName = name;
    }

    public String toString()
    {
        return mName;
    }
}
