package com.dalvinia.pay_library;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * description : 微信支付API. It keeps the request in flight, whose listener hears WeChat's
 * answer when the app's WXPayEntryActivity passes it on.
 */
public class WechatPayAPI {

    private static WechatPayAPI mInstance;

    private static final Object mLock = new Object();

    private WechatPayReq mWechatPayReq;

    public static WechatPayAPI getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new WechatPayAPI();
                }
            }
        }
        return mInstance;
    }

    /**
     * 发送微信支付请求
     */
    void sendPayReq(WechatPayReq wechatPayReq) {
        mWechatPayReq = wechatPayReq;
        wechatPayReq.send();
    }

    /**
     * The WeChat API of the request in flight, or null when none was sent.
     */
    public IWXAPI getWXApi() {
        return mWechatPayReq == null ? null : mWechatPayReq.getWXApi();
    }

    /**
     * 微信支付结果: error code 0 is success, any other a failure.
     */
    public void onResp(int errCode) {
        if (mWechatPayReq != null) {
            mWechatPayReq.onResp(errCode);
        }
    }
}
