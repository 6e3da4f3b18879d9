/*
 * Single no-argument onDestroy hook that ConfigModel stores for the payment flow.
 */
package com.dalvinia.pay_library.listener;

public interface OnPayActivityListener {
    void onDestroy();
}
