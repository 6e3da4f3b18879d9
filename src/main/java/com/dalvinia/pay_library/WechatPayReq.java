/*
 * Carries the fields of one WeChat pay order, which the nested Builder fills and create copies in,
 * then sends them through the WeChat SDK and routes the answer to a listener. send must run before
 * getWXApi returns anything, because the API object is only made there. The answer comes back
 * later through onResp, which sends error code 0 one way and every other code the other. The
 * listener is set on the built request, not on the Builder.
 */
package com.dalvinia.pay_library;

import android.app.Activity;

import com.dalvinia.pay_library.listener.OnWechatPayListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Description 微信支付请求Req
 */
class WechatPayReq {

    /**
     * Activity handed to the WeChat SDK factory; only Builder.create sets it.
     */
    private Activity mActivity;
    private String appId;
    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    /**
     * Null until send runs; each send makes a new API object and replaces the previous one.
     */
    private IWXAPI mWXApi;

    private OnWechatPayListener mOnWechatPayListener;

    public WechatPayReq() {
    }

    /**
     * Registers the app with WeChat and sends the pay request; WeChat answers through the app's
     * WXPayEntryActivity.
     */
    public void send() {
        // The app id is registered before sendReq, as the WeChat SDK expects.
        mWXApi = WXAPIFactory.createWXAPI(mActivity, appId);
        mWXApi.registerApp(appId);

        // Each field is copied as given; the builder checks nothing, so an unset value reaches
        // WeChat as null.
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        mWXApi.sendReq(request);
    }

    IWXAPI getWXApi() {
        return mWXApi;
    }

    void onResp(int errCode) {
        // With no listener set, the result is dropped.
        if (mOnWechatPayListener == null) {
            return;
        }
        // For example, errCode -2 goes to onPayFailure with -2, and errCode 0 goes to onPaySuccess
        // with 0.
        if (errCode == 0) {
            mOnWechatPayListener.onPaySuccess(errCode);
        } else {
            mOnWechatPayListener.onPayFailure(errCode);
        }
    }

    public WechatPayReq setOnWechatPayListener(OnWechatPayListener onWechatPayListener) {
        mOnWechatPayListener = onWechatPayListener;
        return this;
    }

    public static class Builder {

        private Activity activity;
        private String appId;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public Builder() {

        }

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public Builder setPrepayId(String prepayId) {
            this.prepayId = prepayId;
            return this;
        }

        public Builder setPackageValue(String packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public Builder setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
            return this;
        }

        public Builder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        /**
         * Copies every builder field into a new request; unset fields stay null, and the listener
         * has to be set on the result afterwards.
         */
        public WechatPayReq create() {
            WechatPayReq req = new WechatPayReq();
            req.mActivity = this.activity;
            req.appId = this.appId;
            req.partnerId = this.partnerId;
            req.prepayId = this.prepayId;
            req.packageValue = this.packageValue;
            req.nonceStr = this.nonceStr;
            req.timeStamp = this.timeStamp;
            req.sign = this.sign;
            return req;
        }
    }
}
