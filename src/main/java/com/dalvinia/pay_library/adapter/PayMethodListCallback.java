package com.dalvinia.pay_library.adapter;

import com.dalvinia.pay_library.model.PayMethodModel;

public abstract interface PayMethodListCallback {
    /**
     * Fired only when an unchecked method is tapped; the model is already checked.
     */
    public abstract void onItemCallback(PayMethodModel payMethodModel);
}
