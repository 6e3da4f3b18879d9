/*
 * Keeps a single lazily created instance, made under a shared lock on the first getInstance call,
 * whose package-level sendPayReq simply hands an Alipay request to the request's own send.
 */
package com.dalvinia.pay_library;

/**
 * description : 支付宝支付API
 */
public class AliPayAPI {

    private static AliPayAPI mInstance;

    private static final Object mLock = new Object();

    public static AliPayAPI getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new AliPayAPI();
                }
            }
        }
        return mInstance;
    }

    /**
     * 发送支付宝支付请求
     */
    void sendPayReq(AliPayReq aliPayReq) {
        aliPayReq.send();
    }
}
