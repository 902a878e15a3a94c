// Stand-in for the Flutter engine (not served). See README.
package io.flutter.plugin.common;

/** A named channel of method calls over a BinaryMessenger. */
public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** What a Result sends back through the messenger when the call ends in an error. */
    public static final class Error {
        public final String code;
        public final String message;
        public final Object details;

        public Error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "error(" + code + ", " + message + ")";
        }
    }

    /** What a Result sends back when the method is unknown to the handler. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        // Calls and replies travel as plain Java objects in this stub, whereas Flutter's
        // MethodChannel encodes them to bytes with a MethodCodec.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            try {
                handler.onMethodCall(call, resultFor(reply));
            } catch (RuntimeException e) {
                reply.reply(new Error("error", e.toString(), null));
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            if (reply instanceof Error) {
                Error e = (Error) reply;
                callback.error(e.code, e.message, e.details);
            } else if (reply == NOT_IMPLEMENTED) {
                callback.notImplemented();
            } else {
                callback.success(reply);
            }
        });
    }

    static Result resultFor(final BinaryMessenger.Reply reply) {
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(new Error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(NOT_IMPLEMENTED);
            }
        };
    }
}
