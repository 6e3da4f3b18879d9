/*
 * Connects a Flutter engine to the payment library. onAttachedToEngine creates the channel and
 * registers this handler, and the ActivityAware callbacks keep the current activity. onMethodCall
 * reads each optional argument with a type check and a default, calls KKBPayAPI.pay on the UI
 * thread, and forwards the four payment callbacks back over the channel. Those callbacks read the
 * shared channel and activity fields when they fire, so they use whichever values are stored at
 * that moment.
 */
package com.valrito.qingchunban_app;

import android.app.Activity;

import com.dalvinia.pay_library.KKBPayAPI;
import com.dalvinia.pay_library.listener.OnPayActivityListener;
import com.dalvinia.pay_library.listener.OnPayDialogListener;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.okhttp.EnvType;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the "kkb_pay_plugin" channel to KKBPayAPI. Only "openPay" is handled: its Result is
 * answered at once with null, and payment outcomes go back to Dart as separate invokeMethod calls.
 */
public class KkbPayPlugin implements FlutterPlugin,MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Created in onAttachedToEngine; invokeMethod on it sends the payment events to Dart.
     */
    private MethodChannel channel;
    /**
     * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges; the detach callbacks
     * leave it unchanged.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel =  new MethodChannel(binding.getBinaryMessenger(), "kkb_pay_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unregisters the handler; the channel field itself keeps its value.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The method name is compared exactly, so any other name, including a differently cased
        // one, gets notImplemented.
        if (call.method.equals("openPay")) {
            // If no activity has been attached yet, nothing opens; the call is still answered.
            if (activity!=null){
                // Flutter calls handlers on the main thread, where runOnUiThread runs the block at
                // once. So pay has already started before result.success below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EnvType envType = EnvType.PROD;
                        // Only an Integer equal to QA's or PRE's ordinal changes the environment.
                        // A value equal to neither, or a string, keeps PROD.
                        if (call.hasArgument("envType")&&call.argument("envType")instanceof Integer) {
                            int env = call.argument("envType");
                            if (env==EnvType.QA.ordinal()){
                                envType = EnvType.QA;
                            }else if (env==EnvType.PRE.ordinal()){
                                envType = EnvType.PRE;
                            }
                        }
                        boolean isEnableLog = false;
                        // Booleans default to false and are replaced only by a real Boolean; a
                        // string "true" is ignored.
                        if (call.hasArgument("isEnableLog")&&call.argument("isEnableLog")instanceof Boolean) {
                            isEnableLog = call.argument("isEnableLog");
                        }
                        boolean isCustomSuccessPage = false;
                        if (call.hasArgument("isCustomSuccessPage")&&call.argument("isCustomSuccessPage")instanceof Boolean) {
                            isCustomSuccessPage = call.argument("isCustomSuccessPage");
                        }
                        boolean isCanDiscount = false;
                        if (call.hasArgument("isCanDiscount")&&call.argument("isCanDiscount")instanceof Boolean) {
                            isCanDiscount = call.argument("isCanDiscount");
                        }
                        String userId = null;
                        // Unlike the other strings, userId accepts any non-null type and is
                        // converted with toString, so a Dart int 42 becomes "42".
                        if (call.hasArgument("userId")&&call.argument("userId")!=null) {
                            userId = call.argument("userId").toString();
                        }
                        String courseCode = null;
                        // courseCode is passed to pay as its orderCommodity argument.
                        if (call.hasArgument("courseCode")&&call.argument("courseCode")instanceof String) {
                            courseCode = call.argument("courseCode");
                        }
                        String channelCode = null;
                        if (call.hasArgument("channelCode")&&call.argument("channelCode")instanceof String) {
                            channelCode = call.argument("channelCode");
                        }
                        // Defaults to 1, not -1, so pay always sets an order strategy unless Dart
                        // sends -1 itself.
                        int orderStrategy = 1;
                        if (call.hasArgument("orderStrategy")&&call.argument("orderStrategy")instanceof Integer) {
                            orderStrategy = call.argument("orderStrategy");
                        }
                        String courseId = null;
                        if (call.hasArgument("courseId")&&call.argument("courseId")instanceof String) {
                            courseId = call.argument("courseId");
                        }
                        String courseType = null;
                        if (call.hasArgument("courseType")&&call.argument("courseType")instanceof String) {
                            courseType = call.argument("courseType");
                        }
                        // mobile stays null when absent; pay still puts it into the header map.
                        String mobile = null;
                        if (call.hasArgument("mobile")&&call.argument("mobile")instanceof  String) {
                            mobile = call.argument("mobile");
                        }
                        String xCSUToken = null;
                        if (call.hasArgument("xCSUToken")&&call.argument("xCSUToken")instanceof  String) {
                            xCSUToken = call.argument("xCSUToken");
                        }
                        KKBPayAPI.getInstance().pay(activity,envType, isEnableLog, isCustomSuccessPage,  isCanDiscount, userId, courseCode, channelCode, orderStrategy,courseId,courseType,mobile,
                                new OnPayListener() {
                                    @Override
                                    public void onPaySuccess(String resultInfo) {
                                        // The success and failure callbacks post back to the UI
                                        // thread before invokeMethod, since Flutter channel calls
                                        // are made from the main thread. The result text is sent
                                        // as the argument.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                channel.invokeMethod("onPaySuccess", resultInfo);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onPayFailure(String resultInfo) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                channel.invokeMethod("onPayFailure", resultInfo);
                                            }
                                        });

                                    }
                                }, new OnPayDialogListener() {
                                    @Override
                                    public void onDismiss() {
                                        // The dialog and activity callbacks call invokeMethod
                                        // directly with the argument 0, without posting to the UI
                                        // thread.
                                        channel.invokeMethod("onPayDialogListener",0);
                                    }
                                }, new OnPayActivityListener() {
                                    @Override
                                    public void onDestroy() {
                                        channel.invokeMethod("onPayActivityListener",0);
                                    }
                                }, xCSUToken);
                    }
                });

            }
            // Answered with null whether or not an activity was present, so Dart cannot tell from
            // this reply whether the payment opened.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // A null activity from the binding leaves the previous one in place.
        if (binding.getActivity()!=null){
            activity = binding.getActivity();
        }
    }

    /**
     * Does nothing, so the activity from before the configuration change stays stored until
     * reattachment replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    /**
     * Also does nothing. The last activity stays referenced, and later openPay calls still use it.
     */
    @Override
    public void onDetachedFromActivity() {

    }

}
