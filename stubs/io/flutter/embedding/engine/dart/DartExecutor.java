// Stand-in for the Flutter engine (not served): no Dart VM runs here. See README.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

/**
 * The messenger between the platform and Dart. Both ends live in this process: the platform side
 * sets handlers through {@link #setMessageHandler} and sends through {@link #send}; whoever plays
 * Dart sets its handlers through {@link #setDartHandler} and sends through {@link #sendFromDart}.
 * Messages to the platform are handled on the main thread, as the engine does.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public synchronized void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, Reply callback) {
        MessageHandler handler;
        synchronized (this) {
            handler = dartHandlers.get(channel);
        }
        if (handler != null) {
            handler.onMessage(message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /** Dart side: receive what the platform sends on this channel (method calls and events). */
    public synchronized void setDartHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart side: send a message to the platform's handler of this channel; false if it has none. */
    public boolean sendFromDart(final String channel, final Object message, final Reply reply) {
        final MessageHandler handler;
        synchronized (this) {
            handler = platformHandlers.get(channel);
        }
        if (handler == null) {
            return false;
        }
        Runnable deliver = () -> handler.onMessage(message, reply == null ? r -> { } : reply);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
        return true;
    }
}
