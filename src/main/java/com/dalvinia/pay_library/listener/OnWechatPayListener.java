package com.dalvinia.pay_library.listener;

/**
 * Both outcomes receive the raw integer error code, not a message.
 */
public abstract interface OnWechatPayListener {
    public abstract void onPaySuccess(int errCode);

    public abstract void onPayFailure(int errCode);
}
