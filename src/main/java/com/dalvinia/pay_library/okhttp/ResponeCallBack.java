/*
 * Two-outcome callback that takes a string for either a response or a failure.
 */
package com.dalvinia.pay_library.okhttp;

public interface ResponeCallBack {
    void onFailure(String data);
    void onResponse(String response);
}
