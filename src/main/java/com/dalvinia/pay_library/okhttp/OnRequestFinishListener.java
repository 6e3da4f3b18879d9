/*
 * Single-method callback that hands over a string message when a request finishes.
 */
package com.dalvinia.pay_library.okhttp;

public interface OnRequestFinishListener {
    void onFinish(String msg);
}
