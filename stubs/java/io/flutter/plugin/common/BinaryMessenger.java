// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the engine).
// It carries method calls by channel name, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
