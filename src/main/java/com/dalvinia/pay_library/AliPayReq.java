/*
 * Runs one Alipay payment for a prepared order string and reports the outcome through a listener.
 * The Builder copies an activity and the order info into a new request. send starts a worker
 * thread that calls PayTask.payV2 and posts the result map to mHandler. mHandler's handleMessage
 * runs on the looper of the thread that built the request and calls onPaySuccess for status "9000"
 * or onPayFailure for any other status.
 */
package com.dalvinia.pay_library;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.dalvinia.pay_library.alipay.PayResult;

import java.util.Map;

/**
 * Description 阿里支付请求Req
 */
class AliPayReq {
    /**
     * 支付结果消息标识
     */
    private static final int SDK_PAY_FLAG = 1;

    private Activity mActivity;
    /**
     * 支付宝签名（格式化后的）
     */
    private String aliPayOrderInfo;

    private OnAliPayListener mOnAliPayListener;

    public AliPayReq() {
    }

    /**
     * Created by the field initializer with the no-argument Handler constructor, so it is tied to
     * the looper of the thread that constructs the request. That thread must have a looper, and
     * the listener callbacks arrive there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Both branches pass payResult.toString(). If no listener is set when the
                        // message is handled, the outcome is dropped.
                        if(mOnAliPayListener != null) mOnAliPayListener.onPaySuccess(payResult.toString());
                    } else {
                        if(mOnAliPayListener != null) mOnAliPayListener.onPayFailure(payResult.toString());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread rather than the
     * caller's. The order string is captured before that thread starts.
     */
    public void send() {

        final String orderInfo = aliPayOrderInfo;

        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public AliPayReq setOnAliPayListener(OnAliPayListener onAliPayListener) {
        mOnAliPayListener = onAliPayListener;
        return this;
    }


    public static class Builder {

        private Activity activity;

        private String aliPayOrderInfo;

        public Builder() {

        }

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setAliPayOrderInfo(String aliPayOrderInfo) {
            this.aliPayOrderInfo = aliPayOrderInfo;
            return this;
        }

        public AliPayReq create() {
            AliPayReq req = new AliPayReq();
            req.mActivity = this.activity;
            req.aliPayOrderInfo = this.aliPayOrderInfo;
            return req;
        }
    }

    public interface OnAliPayListener {

        void onPaySuccess(String resultInfo);

        void onPayFailure(String resultInfo);
    }
}
