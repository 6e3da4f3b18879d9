/*
 * Reports a request's outcome; the payment sheet dismisses itself on either of these calls.
 */
package com.dalvinia.pay_library.okhttp;

public interface OnRequestListener {
    void onRequestSuccess(String data);

    void onRequestFailure(String msg);
}
