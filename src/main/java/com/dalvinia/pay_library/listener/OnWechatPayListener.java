/*
 * Reports a payment outcome as an integer error code, for both success and failure.
 */
package com.dalvinia.pay_library.listener;

public interface OnWechatPayListener {
    void onPaySuccess(int errCode);

    void onPayFailure(int errCode);
}
