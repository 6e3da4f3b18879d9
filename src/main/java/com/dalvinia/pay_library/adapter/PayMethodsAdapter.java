/*
 * Binds PayMethodModel items to rows showing a name, an icon and a check mark, and keeps exactly
 * the last-picked method checked. A tap on an unchecked row marks it through refreshList, which
 * rewrites all checked flags and redraws the list, then hands the model to PayMethodListCallback.
 * Unlike the interest card list, a tap on the checked row does not clear it.
 */
package com.dalvinia.pay_library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinia.pay_library.R;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class PayMethodsAdapter extends BaseAdapter {

    private PayMethodListCallback payMethodListCallback;

    private List<PayMethodModel> listDatas;
    private Context mContext;

    /**
     * A null list becomes an empty one; a non-null list is kept by reference, so checked flags set
     * here show up in the caller's models.
     */
    public PayMethodsAdapter(List<PayMethodModel> listDatas, Context mContext) {
        this.mContext = mContext;
        if (listDatas == null) {
            this.listDatas = new ArrayList<>();
        } else {
            this.listDatas = listDatas;
        }
    }

    public void setPayMethodListCallback(PayMethodListCallback payMethodListCallback) {
        this.payMethodListCallback = payMethodListCallback;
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
        final PayMethodModel payMethodModel = listDatas.get(i);
        // Recycled rows keep their old name, icon and listener until they are overwritten below.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_pay_method_layout, null);
        }
        TextView tv_pay_method_name = view.findViewById(R.id.tv_pay_method_name);
        tv_pay_method_name.setText(payMethodModel.getName());

        ImageView img_pay_method_icon = view.findViewById(R.id.img_pay_method_icon);
        // The icon is loaded from the model's icon value by Universal Image Loader into this row's
        // ImageView.
        ImageLoader.getInstance().displayImage(payMethodModel.getIcon(), img_pay_method_icon);

        view.findViewById(R.id.ll_item_pay_method_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both conditions must hold: tapping the already checked method does nothing, and
                // with no callback set a tap leaves the selection unchanged.
                if (!payMethodModel.isChecked() && payMethodListCallback != null) {
                    refreshList(i);
                    payMethodListCallback.onItemCallback(payMethodModel);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        ImageView imgSelected = view.findViewById(R.id.img_selected);
        imgSelected.setImageResource(payMethodModel.isChecked() ? R.mipmap.selected : R.mipmap.unselected);

        return view;
    }

    /**
     * Checks only the item at index selected and unchecks the rest, then redraws all rows.
     */
    private void refreshList(int selected) {
        for (int i = 0; i < listDatas.size(); i++) {
            listDatas.get(i).setChecked(i == selected);
        }
        notifyDataSetChanged();
    }
}
