/*
 * Binds a list of InterestCardModel items to rows for an AdapterView and keeps at most one of them
 * checked. getView fills each row's name, remark, remaining count and check icon, using one
 * highlight color for the checked item. A tap toggles that row through refreshList, which rewrites
 * every model's checked flag and calls notifyDataSetChanged so all rows redraw. The optional
 * CardInterestListCallback is then told which model was tapped. Selection lives only in the
 * models, so whoever holds the same list sees the same flags.
 */
package com.dalvinia.pay_library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinia.pay_library.R;
import com.dalvinia.pay_library.model.InterestCardModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class InterestsCardAdapter extends BaseAdapter {

    private CardInterestListCallback mCardInterestListCallback;

    private List<InterestCardModel> listDatas;
    private Context mContext;

    /**
     * A null list becomes an empty one, so getCount and getView never dereference null; a non-null
     * list is kept by reference, not copied.
     */
    public InterestsCardAdapter(List<InterestCardModel> listDatas, Context mContext) {
        this.mContext = mContext;
        if (listDatas == null) {
            this.listDatas = new ArrayList<>();
        } else {
            this.listDatas = listDatas;
        }
    }

    public void setCardInterestListCallback(CardInterestListCallback cardInterestListCallback) {
        this.mCardInterestListCallback = cardInterestListCallback;
    }

    @Override
    public int getCount() {
        return listDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return listDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final InterestCardModel interestCardModel = listDatas.get(i);
        // Recycled rows are reused as they are, so every field and the click listener below must
        // be reset on each call or a row would show a previous item's state.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_interest_layout, null);
        }
        int colorTxtSelectedColor = Color.parseColor("#2259FD");

        TextView tv_card_interest_name = view.findViewById(R.id.tv_card_interest_name);
        tv_card_interest_name.setText(interestCardModel.getRightsName());
        tv_card_interest_name.setTextColor(interestCardModel.isChecked() ? colorTxtSelectedColor : Color.parseColor("#666666"));

        TextView tv_card_discount_value = view.findViewById(R.id.tv_card_discount_value);
        tv_card_discount_value.setText(interestCardModel.getRightsRemark());
        tv_card_discount_value.setTextColor(interestCardModel.isChecked() ? colorTxtSelectedColor : Color.BLACK);

        TextView tv_card_count = view.findViewById(R.id.tv_card_count);
        // The count row is hidden when rightsNum is zero or negative; with 3 it reads "权益剩余: 3次".
        if (interestCardModel.getRightsNum() > 0) {
            tv_card_count.setVisibility(View.VISIBLE);
            tv_card_count.setText("权益剩余: " + interestCardModel.getRightsNum() + "次");
            tv_card_count.setTextColor(interestCardModel.isChecked() ? colorTxtSelectedColor : Color.parseColor("#999999"));
        } else {
            tv_card_count.setVisibility(View.GONE);
        }

        // The listener is attached again on each bind so it captures this row's current position
        // and model rather than a recycled one.
        view.findViewById(R.id.ll_item_interest_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A second tap on the checked item clears the selection: -1 matches no index in
                // refreshList, so every item ends unchecked.
                if (interestCardModel.isChecked()) {
                    refreshList(-1);
                } else {
                    refreshList(i);
                }

                // The callback runs after refreshList, so the model it receives already carries
                // its new checked flag, which is false when the tap deselected it.
                if (mCardInterestListCallback != null) {
                    mCardInterestListCallback.onItemCallback(interestCardModel);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        ImageView imgSelected = view.findViewById(R.id.img_selected);
        imgSelected.setImageResource(interestCardModel.isChecked() ? R.mipmap.selected : R.mipmap.unselected);

        return view;
    }

    /**
     * Sets checked only on the item at index selected and clears all others, which keeps at most
     * one item checked; for example, with three items and selected 1, the flags become false,
     * true, false.
     */
    private void refreshList(int selected) {
        for (int i = 0; i < listDatas.size(); i++) {
            listDatas.get(i).setChecked(i == selected);
        }
        notifyDataSetChanged();
    }
}
