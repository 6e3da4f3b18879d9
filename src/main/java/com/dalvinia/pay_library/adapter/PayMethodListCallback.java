/*
 * Receives the payment method a user newly picked in PayMethodsAdapter.
 */
package com.dalvinia.pay_library.adapter;

import com.dalvinia.pay_library.model.PayMethodModel;

public interface PayMethodListCallback {
    void onItemCallback(PayMethodModel payMethodModel);
}
