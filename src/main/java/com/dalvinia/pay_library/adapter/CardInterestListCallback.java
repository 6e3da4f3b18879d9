package com.dalvinia.pay_library.adapter;

import com.dalvinia.pay_library.model.InterestCardModel;

public abstract interface CardInterestListCallback {
    /**
     * Fired on each card tap, after checked flags are already updated.
     */
    public abstract void onItemCallback(InterestCardModel cardModel);
}
