/*
 * Receives the interest card model a user tapped in InterestsCardAdapter.
 */
package com.dalvinia.pay_library.adapter;

import com.dalvinia.pay_library.model.InterestCardModel;

public interface CardInterestListCallback {
    void onItemCallback(InterestCardModel cardModel);
}
