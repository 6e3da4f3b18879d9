/*
 * Two-way callback that hands a string to either onSuccess or onFailure.
 */
package com.dalvinia.pay_library.okhttp;

public interface DataHandledCallBack {
    void onSuccess(String data);
    void onFailure(String e);
}
