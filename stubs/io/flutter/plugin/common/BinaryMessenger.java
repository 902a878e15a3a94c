// Stand-in for the Flutter engine (not served): an in-process messenger, no codec. See README.
package io.flutter.plugin.common;

/** Routes messages by channel name between the platform side and the Dart side. */
public interface BinaryMessenger {
    /** A handler for messages arriving on a channel; reply may be null. */
    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    interface Reply {
        void reply(Object reply);
    }

    /** Platform side: handle what Dart sends on this channel. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Platform side: send a message to the Dart side of this channel. */
    void send(String channel, Object message, Reply callback);
}
