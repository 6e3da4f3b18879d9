/*
 * Builds and shows three bottom popups with the razerdp QuickPopup library: the payment-method
 * sheet, a result sheet that loads a QR image, and an agreement viewer that renders HTML in a
 * WebView. The payment sheet narrows the course's method list to "ALIPAY" entries and checks the
 * first one. When the pay button is pressed, it reads the checked method back, enforces the
 * agreement flag, and hands the pay type to the caller's OnCallBackListener. The sheet closes once
 * that request reports either outcome. The agreement flag lives on the CourseModel and is shared
 * by the checkbox, the pay button and the protocol check, while FastClick's static timestamp
 * throttles taps on the pay button and on the agreement link.
 */
package com.dalvinia.pay_library.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvinia.pay_library.R;
import com.dalvinia.pay_library.SensorsKkbPayUtils;
import com.dalvinia.pay_library.adapter.PayMethodListCallback;
import com.dalvinia.pay_library.adapter.PayMethodsAdapter;
import com.dalvinia.pay_library.listener.OnPayDialogListener;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.dalvinia.pay_library.okhttp.OnCallBackListener;
import com.dalvinia.pay_library.okhttp.OnRequestListener;
import com.dalvinia.pay_library.utils.ToastManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import razerdp.basepopup.BasePopupWindow;
import razerdp.basepopup.QuickPopupBuilder;
import razerdp.widget.QuickPopup;

public class PayBottomDialog {

    /**
     * The activity, course model (with a non-null method list) and onCallBackListener are
     * dereferenced without checks, and only onPayDialogListener may be null. The method returns as
     * soon as the sheet is shown, and all payment work happens later in click handlers.
     */
    public static void showPayBottomDialog(final Activity mActivity,
                                           final CourseModel courseModel,
                                           final OnCallBackListener onCallBackListener,
                                           OnPayDialogListener onPayDialogListener) {
        SensorsKkbPayUtils.track("paymenttype_pv");

        // The popup and the toasts use the application context, while the activity itself is kept
        // for runOnUiThread and is passed on to the listener.
        QuickPopupBuilder builder = QuickPopupBuilder.with(mActivity.getApplicationContext()).contentView(R.layout.pay_dialog_layout);
        final QuickPopup mPopupWindow = new QuickPopup(mActivity.getApplicationContext(), builder);
        View contentView = mPopupWindow.getContentView();
        mPopupWindow.setBackgroundColor(Color.parseColor("#50000000"));
        // Clears the popup's own show and dismiss animations and relies on the
        // BottomDialog_Animation window style instead.
        mPopupWindow.setDismissAnimation(null);
        mPopupWindow.setShowAnimation(null);
        mPopupWindow.setPopupAnimationStyle(R.style.BottomDialog_Animation);
        // A tap on the area outside the sheet closes it, which also fires the dismiss listener
        // below.
        contentView.findViewById(R.id.view_out_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // Every way the sheet closes (an outside tap, request success or request failure) reaches
        // onPayDialogListener if one was given.
        mPopupWindow.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (onPayDialogListener != null) {
                    onPayDialogListener.onDismiss();
                }
            }
        });
        ListView lv_pay_methods = contentView.findViewById(R.id.lv_pay_methods);

        //重置支付方式列表 只保留支付宝支付 其它的统一删除
        if (!courseModel.getPayMethodModelList().isEmpty()) {
            // Filter in place: the adapter and getSelectedPayType both read this same list, so a
            // filtered copy would not take effect. A null code throws here, because equals is
            // called on it.
            List<PayMethodModel> tempPayMethodList = new ArrayList<>();
            for (int i = 0; i < courseModel.getPayMethodModelList().size(); i++) {
                // Example: codes [WXPAY, ALIPAY, CARD] leave only the ALIPAY entry. If nothing
                // matches, the list becomes empty, no entry is checked, and the pay button later
                // shows the choose-a-method toast.
                if (courseModel.getPayMethodModelList().get(i).getCode().equals("ALIPAY")) {
                    tempPayMethodList.add(courseModel.getPayMethodModelList().get(i));
                }
            }
            courseModel.getPayMethodModelList().clear();
            courseModel.getPayMethodModelList().addAll(tempPayMethodList);
            // Marking the first remaining method checked means getSelectedPayType finds a choice
            // without any tap.
            if (!courseModel.getPayMethodModelList().isEmpty()) {
                courseModel.getPayMethodModelList().get(0).setChecked(true);
            }
        }
        PayMethodsAdapter payMethodsAdapter = new PayMethodsAdapter(courseModel.getPayMethodModelList(), mActivity.getApplicationContext());
        // When an item is picked, the pay button switches to its selected background; nothing here
        // switches it back.
        payMethodsAdapter.setPayMethodListCallback(new PayMethodListCallback() {
            @Override
            public void onItemCallback(PayMethodModel payMethodModel) {
                SensorsKkbPayUtils.track("paymenttype_list_clk");
                contentView.findViewById(R.id.btn_once_pay).setBackgroundResource(R.drawable.btn_selected_bg_shape);
            }
        });
        lv_pay_methods.setAdapter(payMethodsAdapter);
        contentView.findViewById(R.id.btn_once_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FastClick's timestamp is static and shared with the agreement link, so a tap
                // within a second of a tap on either one is ignored.
                if (FastClick.isFastClick()) {
                    return;
                }
                // -1 is the no-selection result, returned when no entry is checked, for example
                // after filtering emptied the list.
                int payType = getSelectedPayType(courseModel);
                if (payType == -1) {
                    ToastManager.showShortToast(mActivity.getApplicationContext(), "请选择支付方式");
                    return;
                }
                // For a null or empty protocol this check always passes, because the setup below
                // presets the flag to true.
                if (!courseModel.isCheckedAgreement()) {
                    ToastManager.showShortToast(mActivity.getApplicationContext(), "请勾选协议后支付");
                    return;
                }
                SensorsKkbPayUtils.track("paymenttype_confirm_clk");
                // The sheet stays open until the listener reports back. Both outcomes only dismiss
                // it, and they post to the UI thread so the callback can arrive from any thread.
                onCallBackListener.callBack(payType, mActivity, new OnRequestListener() {
                    @Override
                    public void onRequestSuccess(String data) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPopupWindow.dismiss();
                            }
                        });

                    }

                    @Override
                    public void onRequestFailure(String msg) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPopupWindow.dismiss();
                            }
                        });
                    }
                });

            }
        });
        final ImageView imgSelectedAgreement = contentView.findViewById(R.id.img_selected_agreement);
        View ll_agreement = contentView.findViewById(R.id.ll_agreement);
        // A null or empty protocol hides the agreement row and counts as accepted. A non-empty
        // protocol keeps whatever flag the model already holds.
        if (courseModel.getProtocol() == null) {
            courseModel.setCheckedAgreement(true);
            ll_agreement.setVisibility(View.GONE);
        } else if (courseModel.getProtocol().equals("")) {
            courseModel.setCheckedAgreement(true);
            ll_agreement.setVisibility(View.GONE);
        }

        // Shows the flag's current state before any tap.
        imgSelectedAgreement.setImageResource(courseModel.isCheckedAgreement() ? R.mipmap.selected : R.mipmap.unselected);
        imgSelectedAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!courseModel.isCheckedAgreement()) {
                    SensorsKkbPayUtils.track("paymenttype_agreement_pv");
                }
                // Toggles the shared flag that the pay button checks. The event above is sent only
                // when the flag goes from unchecked to checked.
                courseModel.setCheckedAgreement(!courseModel.isCheckedAgreement());
                imgSelectedAgreement.setImageResource(courseModel.isCheckedAgreement() ? R.mipmap.selected : R.mipmap.unselected);
            }
        });
        contentView.findViewById(R.id.tv_agreement_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClick.isFastClick()) {
                    return;
                }
                SensorsKkbPayUtils.track("paymenttype_agreement_clk");
                // Opens the HTML viewer over the sheet using the raw protocol string.
                showPayAgreeMentDialog(mActivity.getApplicationContext(), courseModel.getProtocol());
            }
        });
        mPopupWindow.showPopupWindow();

    }


    /**
     * A call within 1000 ms of the previous call counts as fast, and the boundary is inclusive.
     * lastClickTime updates on every call, rejected ones included. Example: calls at t, t+900 and
     * t+2100 return false, true, false, because the third is measured from t+900.
     */
    public static class FastClick {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        private static long lastClickTime = 0;

        public static boolean isFastClick() {
            boolean flag = false;
            long curClickTime = System.currentTimeMillis();
            if ((curClickTime - lastClickTime) <= MIN_CLICK_DELAY_TIME) {
                flag = true;
            }
            lastClickTime = curClickTime;
            return flag;
        }
    }

    /**
     * Returns the payType of the first checked entry in list order, or -1 when no entry is
     * checked.
     */
    private static int getSelectedPayType(CourseModel courseModel) {
        for (PayMethodModel payMethodModel : courseModel.getPayMethodModelList()) {
            if (payMethodModel.isChecked()) {
                return payMethodModel.getPayType();
            }
        }
        return -1;
    }

    /**
     * Builds the sheet on the caller's context and attaches the caller's dismiss listener
     * directly.
     */
    public static void showPayResultDialog(final Context mContext, String qrCodeUrl, BasePopupWindow.OnDismissListener onDismissListener) {
        SensorsKkbPayUtils.track("paymentsuccess_pv");

        QuickPopupBuilder builder = QuickPopupBuilder.with(mContext).contentView(R.layout.pay_success_dialog_layout);
        final QuickPopup mPopupWindow = new QuickPopup(mContext, builder);
        View contentView = mPopupWindow.getContentView();
        mPopupWindow.setBackgroundColor(Color.parseColor("#50000000"));
        mPopupWindow.setDismissAnimation(null);
        mPopupWindow.setShowAnimation(null);
        mPopupWindow.setOnDismissListener(onDismissListener);
        mPopupWindow.setPopupAnimationStyle(R.style.BottomDialog_Animation);

        contentView.findViewById(R.id.view_out_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        ImageView img_teach_qrcode = contentView.findViewById(R.id.img_teach_qrcode);
        // A null URL becomes an empty string before ImageLoader loads it into the view.
        ImageLoader.getInstance().displayImage(qrCodeUrl == null ? "" : qrCodeUrl, img_teach_qrcode);
        mPopupWindow.showPopupWindow();

    }

    /**
     * Either the outside area or the close icon dismisses the viewer.
     */
    private static void showPayAgreeMentDialog(Context mContext, String agreementHtml) {
        QuickPopupBuilder builder = QuickPopupBuilder.with(mContext).contentView(R.layout.pay_agreement_dialog_layout);
        final QuickPopup mPopupWindow = new QuickPopup(mContext, builder);
        View contentView = mPopupWindow.getContentView();
        // The backdrop is transparent here, unlike the other two sheets.
        mPopupWindow.setBackgroundColor(Color.TRANSPARENT);
        mPopupWindow.setDismissAnimation(null);
        mPopupWindow.setShowAnimation(null);
        mPopupWindow.setPopupAnimationStyle(R.style.BottomDialog_Animation);

        contentView.findViewById(R.id.view_out_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        WebView webView = contentView.findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (agreementHtml != null) {
            // Loads the string as inline UTF-8 HTML with no base URL. A null string leaves the
            // view blank.
            webView.loadDataWithBaseURL(null, agreementHtml, "text/html", "UTF-8", null);
        }
        mPopupWindow.showPopupWindow();
    }

}
