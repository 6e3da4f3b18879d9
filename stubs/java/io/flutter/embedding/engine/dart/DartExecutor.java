// Stand-in for the Flutter engine's Dart side. The start and the tests play Dart through it:
// call() hands a method call to a channel's handler and returns its Result, and every call
// that a plugin invokes towards Dart is kept, in order, for received().
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, MethodCall>> calls = new ArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, MethodCall call) {
        calls.add(new AbstractMap.SimpleImmutableEntry<>(channel, call));
    }

    /** Dart calls a method on a channel; with no handler the call is notImplemented, as in Flutter. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The calls that plugins made towards Dart on this channel, in order. */
    public synchronized List<MethodCall> received(String channel) {
        List<MethodCall> list = new ArrayList<>();
        for (Map.Entry<String, MethodCall> call : calls) {
            if (call.getKey().equals(channel)) {
                list.add(call.getValue());
            }
        }
        return list;
    }

    /** What a handler answered: "success", "error" or "notImplemented", or null while it has not. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }
}
