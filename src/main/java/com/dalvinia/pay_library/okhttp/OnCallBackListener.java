/*
 * Receives the chosen pay type, the activity, and a listener for reporting the request's outcome.
 */
package com.dalvinia.pay_library.okhttp;

import android.app.Activity;

public interface OnCallBackListener {
    void callBack(int type, Activity activity, OnRequestListener listener);
}
