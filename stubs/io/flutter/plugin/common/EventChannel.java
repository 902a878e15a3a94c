// Stand-in for the Flutter engine (not served). See README.
package io.flutter.plugin.common;

/**
 * A named stream from the platform to Dart. Dart listens with the method call "listen" and stops
 * with "cancel"; each event the sink sends reaches the Dart side of the channel as a message.
 */
public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        final EventSink sink = new EventSink() {
            @Override
            public void success(Object event) {
                messenger.send(name, event, null);
            }
        };
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            MethodChannel.Result result = MethodChannel.resultFor(reply);
            try {
                if ("listen".equals(call.method)) {
                    handler.onListen(call.arguments, sink);
                    result.success(null);
                } else if ("cancel".equals(call.method)) {
                    handler.onCancel(call.arguments);
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            } catch (RuntimeException e) {
                result.error("error", e.toString(), null);
            }
        });
    }
}
