/*
 * Reports a payment outcome as text: a result string on success, a message on failure.
 */
package com.dalvinia.pay_library.listener;

public interface OnPayListener {
    /**
     * 支付成功
     */
    void onPaySuccess(String resultInfo);

    /**
     * 支付失败
     */
    void onPayFailure(String message);

}
