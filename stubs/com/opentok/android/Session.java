/*
 * Stand-in for the OpenTok Android SDK, which with its media engine and session service cannot be
 * had here (see README): only what com.sysavan.react.opentok and its tests call.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions with the same session id in this process form one room, which stands in for the
 * session service. Every callback is posted to the main looper and goes to the listener set at
 * delivery time.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        /**
         * The options argument is ignored and dropped in this stub, whereas the SDK's builder
         * applies the given session options to the session it builds.
         */
        public Builder sessionOptions(SessionOptions options) {
            return this;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }

    private static final Map<String, List<Session>> rooms = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> published = new ArrayList<>();

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void connect(String token) {
        if (isEmpty(apiKey) || isEmpty(sessionId) || isEmpty(token)) {
            post(() -> {
                if (sessionListener != null) {
                    sessionListener.onError(this, new OpentokError("Invalid session credentials: apiKey, sessionId and token are required"));
                }
            });
            return;
        }
        if (connection != null) return;

        connection = new Connection("");
        post(() -> {
            if (sessionListener != null) sessionListener.onConnected(this);
        });
        List<Session> room = room();
        for (Session other : room) {
            other.connectionCreated(connection);
            connectionCreated(other.connection);
            for (PublisherKit publisher : other.published) {
                streamReceived(publisher.stream);
            }
        }
        room.add(this);
    }

    public void publish(PublisherKit publisher) {
        if (connection == null || published.contains(publisher)) return;

        final Stream stream = publisher.createStream();
        published.add(publisher);
        post(() -> {
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, stream);
        });
        for (Session other : others()) {
            other.streamReceived(stream);
        }
    }

    public void unpublish(PublisherKit publisher) {
        if (!published.remove(publisher)) return;

        final Stream stream = publisher.stream;
        publisher.stream = null;
        post(() -> {
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
        });
        for (Session other : others()) {
            post(() -> {
                if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
            });
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        subscriber.stream.subscribers.add(subscriber);
        post(() -> {
            if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscriber.stream.subscribers.remove(subscriber);
    }

    public void disconnect() {
        if (connection == null) return;

        for (PublisherKit publisher : new ArrayList<>(published)) {
            unpublish(publisher);
        }
        room().remove(this);
        final Connection gone = connection;
        connection = null;
        for (Session other : room()) {
            post(() -> {
                if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, gone);
            });
        }
        post(() -> {
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    private void connectionCreated(final Connection created) {
        post(() -> {
            if (connectionListener != null) connectionListener.onConnectionCreated(this, created);
        });
    }

    private void streamReceived(final Stream stream) {
        post(() -> {
            if (sessionListener != null) sessionListener.onStreamReceived(this, stream);
        });
    }

    private List<Session> room() {
        synchronized (rooms) {
            if (!rooms.containsKey(sessionId)) rooms.put(sessionId, new ArrayList<Session>());
            return rooms.get(sessionId);
        }
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(room());
        others.remove(this);
        return others;
    }

    /** Delivers a callback on the main looper, as the SDK does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
