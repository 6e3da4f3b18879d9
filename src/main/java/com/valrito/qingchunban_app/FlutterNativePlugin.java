/*
 * On attach it registers itself as the handler of its method channel and caches the application
 * context cast to MainApplication, so each known call is answered by that object. Detaching
 * removes the handler.
 */
package com.valrito.qingchunban_app;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the "flutter_native_plugin" channel to MainApplication: "initSensorSdk" starts the
 * Sensors SDK with the "url" argument, "getChannelName" answers the manifest's CHANNEL_ID.
 */
public class FlutterNativePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private MainApplication application;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_native_plugin");
        channel.setMethodCallHandler(this);
        // The cast throws a ClassCastException unless the app's Application class is
        // MainApplication.
        application = (MainApplication) binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("initSensorSdk")) {
            // A missing url argument arrives as null; the call answers success with null once
            // initSensorSdk returns.
            application.initSensorSdk(call.argument("url"));
            result.success(null);
        } else if (call.method.equals("getChannelName")) {
            result.success(application.getChannelName());
        } else {
            result.notImplemented();
        }
    }
}
