/*
 * Shows the course being bought, with its name, its struck-through original price and a list of
 * interest cards whose selection sets the displayed pay price. Everything is read from the course
 * model in the config held by RequestPayUtils, so that config must be set before the activity
 * starts. initView has to run before initData, because initData writes into the header text views
 * that initView builds through buildHeaderView. The confirm button stores the chosen card code in
 * the config and calls RequestPayUtils.creatOrder; page-view and click events go through
 * SensorsKkbPayUtils, and onDestroy tells the config's listener.
 */
package com.dalvinia.pay_library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinia.pay_library.adapter.CardInterestListCallback;
import com.dalvinia.pay_library.adapter.InterestsCardAdapter;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.InterestCardModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class PayActivity extends Activity {
    /**
     * Set from the config in initData and used by the click handler and setPayPrice afterwards.
     */
    CourseModel mCourseModel;
    private ListView      lvInterests;//权益列表
    private TextView      tvCourseName;//课程名称
    private TextView      tvCoursePrice;//实际价格
    private TextView      tvOriginalPrice;//原价

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_activity);
        initView();
        initData();
        // The page-view event is tracked after the views are filled.
        SensorsKkbPayUtils.track("discount_pv");
    }

    private void initData() {
        mCourseModel = RequestPayUtils.getConfigModel().getCourseModel();
        InterestsCardAdapter adapter = new InterestsCardAdapter(mCourseModel.getInterestCardModelList(), getApplicationContext());
        // Each item callback from the adapter recomputes the pay price for the chosen card.
        adapter.setCardInterestListCallback(new CardInterestListCallback() {
            @Override
            public void onItemCallback(InterestCardModel model) {
                setPayPrice(model);
            }
        });
        lvInterests.setAdapter(adapter);
        // Without cards, the pay price is simply the course price.
        if (mCourseModel.getInterestCardModelList() == null || mCourseModel.getInterestCardModelList().isEmpty()) {
            if (mCourseModel.getCoursePrice() != null) {
                tvCoursePrice.setText(mCourseModel.getCoursePrice());
            }
        }
        else {
            // With cards, the first card is passed in, but setPayPrice shows its amount only if
            // some card is already checked; otherwise the base card's amount is shown.
            setPayPrice(mCourseModel.getInterestCardModelList().get(0));
        }
        if (mCourseModel.getCoursePrice() != null) {
            tvOriginalPrice.setText(mCourseModel.getCoursePrice());
        }
        if (mCourseModel.getCourseName() != null) {
            tvCourseName.setText(mCourseModel.getCourseName());
        }
    }

    private void initView() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        lvInterests = findViewById(R.id.lv_interests);
        // The header is added here, before initData sets the adapter, since ListView on older
        // Android releases rejects headers added after setAdapter.
        lvInterests.addHeaderView(buildHeaderView());
        findViewById(R.id.btn_build_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //下一步
                SensorsKkbPayUtils.track("discount_confirm_clk");
                boolean isHasCheck = false;
                // The first checked card's code is stored, and later checked cards are ignored.
                for (InterestCardModel model:mCourseModel.getInterestCardModelList()) {
                    if (model.isChecked()) {
                        isHasCheck = true;
                        RequestPayUtils.getConfigModel().setCheckedRightsCode(model.getCode());
                        break;
                    }
                }
                // When no card is checked, the base card's code is used, so an order always
                // carries a rights code.
                if (!isHasCheck) {
                    RequestPayUtils.getConfigModel().setCheckedRightsCode(mCourseModel.getBaseInterestCardModel().getCode());
                }
                RequestPayUtils.creatOrder(PayActivity.this);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
    }
    /**
     * The argument's amount is shown whenever any card in the list is checked, whether or not it
     * is the argument itself; with none checked, the base card's amount is shown instead. For
     * example, with card A checked, a callback for card B displays B's amount.
     */
    private void setPayPrice(InterestCardModel model) {
        boolean isHasCheck = false;
        for (InterestCardModel cardModel:mCourseModel.getInterestCardModelList()) {
            if (cardModel.isChecked()) {
                isHasCheck = true;
                break;
            }
        }
        if (isHasCheck) {
            if (tvCoursePrice != null && model.getAmount() != null) {
                tvCoursePrice.setText(model.getAmount());
            }
        }
        else {
            tvCoursePrice.setText(mCourseModel.getBaseInterestCardModel().getAmount());
        }

    }
    private View buildHeaderView() {
        // Inflated without a parent; the three header text views are bound here, so they stay null
        // until initView runs.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.header_pay_layout, null);
        tvCourseName = view.findViewById(R.id.tv_course_name);
        tvCoursePrice = view.findViewById(R.id.tv_course_price);
        tvOriginalPrice = view.findViewById(R.id.tv_original_price);
        // Adds the strike-through flag so the original price appears crossed out.
        tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        return view;
    }
    @Override
    protected void onDestroy() {
        // The config's listener is told about the destroy before the activity's own teardown.
        if (RequestPayUtils.getConfigModel() != null
                && RequestPayUtils.getConfigModel().getOnPayActivityListener() != null) {
            RequestPayUtils.getConfigModel().getOnPayActivityListener().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

}
