/*
 * Stand-in for the Flutter engine's MethodChannel (the engine is not served here). A plugin sets
 * its handler on a channel; invokeMethod, called by the host in Dart's place on a channel of the
 * same messenger and name, hands the call to that handler and its reply to the given Result. As in
 * Flutter, an exception thrown by the handler is answered as the error "error".
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MethodChannel {
    private static final Map<BinaryMessenger, Map<String, MethodCallHandler>> handlers = new WeakHashMap<>();
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        synchronized (handlers) {
            handlers.computeIfAbsent(messenger, key -> new HashMap<>()).put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler;
        synchronized (handlers) {
            handler = handlers.getOrDefault(messenger, new HashMap<>()).get(name);
        }
        if (handler == null) {
            callback.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), callback);
        } catch (RuntimeException e) {
            callback.error("error", e.getMessage(), null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
