/*
 * Runs a payment session through static methods that share one ConfigModel. getInterestsList
 * fetches rights and then either opens PayActivity or goes straight to creatOrder. creatOrder
 * stores the order and moves on to getPayMethodList, or straight to status polling when orderType
 * is 0. getPayMethodList fills the course's pay methods and shows the bottom dialog, and the
 * dialog's choice calls getPayData and then the WeChat or Alipay SDK. After the SDK reports
 * success, getOrderState polls until the order is paid or the retries run out, then notifies the
 * host's OnPayListener. Replies arrive through ResponeDataHandle callbacks, so UI work is posted
 * back with runOnUiThread.
 */
package com.dalvinia.pay_library;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvinia.pay_library.listener.OnPayDialogListener;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.OrderInfoModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.dalvinia.pay_library.okhttp.DataHandledCallBack;
import com.dalvinia.pay_library.okhttp.OnCallBackListener;
import com.dalvinia.pay_library.okhttp.OnRequestListener;
import com.dalvinia.pay_library.ui.PayBottomDialog;
import com.dalvinia.pay_library.utils.JSONObjectUtil;
import com.dalvinia.pay_library.utils.Pair;
import com.dalvinia.pay_library.utils.ToastManager;

import java.util.List;
import java.util.Map;

import razerdp.basepopup.BasePopupWindow;

/**
 * @description: 请求类接口
 */
class RequestPayUtils {
    private static final String TAG = "RequestPayUtils";

    /**
     * Upper bound for requestCount: an unpaid reply retries only while the count is below this, so
     * one checkServerPaySuccess makes at most five status requests.
     */
    private static final int REQUEST_MAX_COUNT = 5;
    /**
     * Gap between polls; five requests add about 4 × 500 = 2000 ms of waiting.
     */
    private static final int REQUEST_DELAY_MILLIS = 500;
    /**
     * Shared poll counter. checkServerPaySuccess sets it to 0 and each getOrderState call
     * increments it before sending, so the two-argument getOrderState continues from whatever
     * count an earlier poll left.
     */
    private static int requestCount;

    /**
     * Session state read by every request method here and by ResponeDataHandle and
     * SensorsKkbPayUtils. Null means no active session, and every entry point then returns early.
     */
    private static ConfigModel mConfigModel;
    /**
     * Indexed by the env type's ordinal, so the enum can have at most three constants, in this
     * order.
     */
    private static final String[] urlList = {
            "https://opentest.payments.example/",
            "https://open2.payments.example/",
            "https://open2.payments.example/"
    };

    protected static void setConfigModel(ConfigModel configModel) {
        mConfigModel = configModel;
    }

    protected static ConfigModel getConfigModel() {
        return mConfigModel;
    }

    /**
     * 获取权益列表
     */
    public static void getInterestsList() {
        // isFastRequest is evaluated first, so the call timestamp is recorded even when no config
        // is set.
        if (FastRequest.isFastRequest() || mConfigModel == null) {
            //禁止快速多次点击
            return;
        }

        // The loading indicator stays up until a later step dismisses it: the PayActivity branch
        // below, getPayMethodList, or the order-state poll.
        OKHttpUtil.showLoading();
        String url = urlList[mConfigModel.getEnvType().ordinal()] + "price-web/order/rights";

        OKHttpUtil.getInstance().postOkhttpRequest(url, JSONObjectUtil.createInterestsReqJson(mConfigModel), false, "", "",
                new ResponeDataHandle(mConfigModel.getActivity(), new DataHandledCallBack() {
                    @Override
                    public void onSuccess(final String responseStr) {
                        // Null means the reply had code 0 but no data object; ResponeDataHandle
                        // has already reported that to the pay listener, so the flow stops here.
                        if (responseStr != null) {
                            CourseModel courseModel = JSONObjectUtil.parseInterestsResqJson(responseStr);
                            mConfigModel.setCourseModel(courseModel);
                            // A non-empty rights list is shown in PayActivity; an empty one skips
                            // that screen. The order is then created with false, because this
                            // method already consumed the fast-click check within the last second
                            // and has already shown the loading indicator.
                            if (courseModel.getInterestCardModelList().size() > 0) {
                                OKHttpUtil.dissmissLoading();
                                mConfigModel.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toOpenPayActivity(mConfigModel.getActivity());
                                    }
                                });
                            } else {
                                //创建订单
                                creatOrder(mConfigModel.getActivity(), false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                    }
                }));
    }

    /**
     * 创建订单
     *
     * @param mActivity
     */
    public static void creatOrder(final Activity mActivity) {
        creatOrder(mActivity, true);
    }

    /**
     * With needCheckFastRequest false, both the fast-click check and showLoading are skipped, so
     * the caller must already have shown loading. A second isFastRequest right after the caller's
     * would see a fast request and drop the order.
     */
    public static void creatOrder(final Activity mActivity, boolean needCheckFastRequest) {
        if (mConfigModel == null) {
            return;
        }

        if (needCheckFastRequest) {
            if (FastRequest.isFastRequest()) {
                //禁止快速多次点击
                return;
            }
            OKHttpUtil.showLoading();
        }

        // The order endpoint and its xId depend only on whether the env ordinal is 2; every other
        // ordinal uses the test host and test xId.
        String url = "";
        String xId = "";
        // envType 为 2 时使用正式地址
        if (mConfigModel.getEnvType().ordinal() == 2) {
            xId = "YOUR_PROD_X_ID";
            url = "https://csu-api.payments.example/api/csu/young-app/order/create";
        } else {
            xId = "YOUR_TEST_X_ID";
            url = "https://test-csu-api.payments.example/api/csu/young-app/order/create";
        }
        Log.d(TAG, "onSuccess:1111 " + url);
        // Unlike the other requests, this one passes true together with the config's CSU token and
        // the chosen xId, with a body built from the config.
        OKHttpUtil.getInstance().postOkhttpRequest(url, JSONObjectUtil.creatOrderReqJson(mConfigModel),
                true, mConfigModel.getxCSUToken(), xId,
                new ResponeDataHandle(mConfigModel.getActivity(), new DataHandledCallBack() {
                    @Override
                    public void onSuccess(final String responseStr) {
                        Log.d(TAG, "onSuccess: " + responseStr);
                        // The order is stored before branching, because getPayMethodList,
                        // getPayData and getOrderState all read its order number and openid.
                        mConfigModel.setOrderInfoModel(JSONObjectUtil.parseCreatOrderResqJson(responseStr));
                        // orderType 0 skips the pay-method dialog and starts polling with
                        // isZeroCourse true. A final failure then shows sign_up_fail instead of
                        // pay_fail.
                        if (mConfigModel.getOrderInfoModel().getOrderType() == 0) {
                            checkServerPaySuccess(mActivity, null, true);
                        } else {
                            getPayMethodList(mActivity);
                        }
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                    }
                }));
    }

    /**
     * 获取支付方式
     * </p>
     *
     * @param mActivity
     */
    public static void getPayMethodList(final Activity mActivity) {
        if (mConfigModel == null) {
            return;
        }

        // Requires a CourseModel already stored in the config, since the reply is written into its
        // pay-method list.
        int envType = mConfigModel.getEnvType().ordinal();
        String url = urlList[envType] + "vipcourse/client/app/pay/channel?courseCode=" +
                mConfigModel.getCourseCode() + "&plantForm=app";

        // openid, order number and price are appended only when an order exists. Without one, the
        // query carries only the course code and platform.
        if (mConfigModel.getOrderInfoModel() != null) {
            url += "&openid=" + mConfigModel.getOrderInfoModel().getOpenid();
            url += "&no=" + mConfigModel.getOrderInfoModel().getOrderNo();
            url += "&amount=" + mConfigModel.getOrderInfoModel().getPrice();
        }

        OKHttpUtil.getInstance().getOkhttpRequest(url,
                new ResponeDataHandle(mConfigModel.getActivity(), new DataHandledCallBack() {
                    @Override
                    public void onSuccess(final String responseStr) {
                        // Clearing before addAll keeps the list from doubling when this runs again
                        // for the same course.
                        mConfigModel.getCourseModel().getPayMethodModelList().clear();
                        // first goes to setProtocol; second holds the pay methods the dialog
                        // lists.
                        Pair<String, List<PayMethodModel>> resqData = JSONObjectUtil.parsePayMethodRespJson(responseStr);
                        mConfigModel.getCourseModel().setProtocol(resqData.first);
                        mConfigModel.getCourseModel().getPayMethodModelList().addAll(resqData.second);
                        // Loading is dismissed here, and the dialog is opened through
                        // runOnUiThread, since this callback is not assumed to run on the UI
                        // thread.
                        OKHttpUtil.dissmissLoading();
                        mConfigModel.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toOpenPayDialog(mActivity);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                    }
                }));
    }

    /**
     * @param payType          支付类型:微信与支付宝
     * @param onRequestListener
     */

    public static void getPayData(int payType, final OnRequestListener onRequestListener) {
        // Shares the one-second guard with the other entry points, so a pay-method tap within a
        // second of the previous guarded call is dropped.
        if (FastRequest.isFastRequest() || mConfigModel == null) {
            //禁止快速多次点击
            return;
        }

        OKHttpUtil.showLoading();

        // Needs the order stored by creatOrder; the path is openid / order number / payType.
        OrderInfoModel orderInfoModel = mConfigModel.getOrderInfoModel();
        String url = urlList[mConfigModel.getEnvType().ordinal()] + "/vipcourse/payorder/" + orderInfoModel.getOpenid() +
                "/" + orderInfoModel.getOrderNo() + "/" + payType;
        OKHttpUtil.getInstance().getOkhttpRequest(url, new ResponeDataHandle(mConfigModel.getActivity(), new DataHandledCallBack() {
            @Override
            public void onSuccess(final String responseStr) {
                // Loading is dismissed only on success. The raw data string goes to the listener,
                // which parses it by pay type.
                OKHttpUtil.dissmissLoading();
                onRequestListener.onRequestSuccess(responseStr);
            }

            @Override
            public void onFailure(final String errorMsg) {
                onRequestListener.onRequestFailure(errorMsg);
            }
        }));
    }

    /**
     * 获取订单状态，并轮询五次
     *
     * @param mActivity
     * @param onDialogListener
     */
    public static void getOrderState(final Activity mActivity, final OnRequestListener onDialogListener) {
        getOrderState(mActivity, onDialogListener, false);
    }

    public static void getOrderState(final Activity mActivity, final OnRequestListener onDialogListener, final boolean isZeroCourse) {
        if (mConfigModel == null) {
            return;
        }

        OKHttpUtil.showLoading();
        // Incremented before sending, so the first call after a reset counts as 1.
        requestCount++;
        OrderInfoModel orderInfoModel = mConfigModel.getOrderInfoModel();
        String url = urlList[mConfigModel.getEnvType().ordinal()] + "/vipcourse/order/" + orderInfoModel.getOrderNo();
        // The reply is passed through raw (isHandleData false) and without an error toast, because
        // parseOrderStateRespJson reads the whole body.
        OKHttpUtil.getInstance().getOkhttpRequest(url, new ResponeDataHandle(mConfigModel.getActivity(), new DataHandledCallBack() {
            @Override
            public void onSuccess(final String resultInfo) {
                final Pair<Boolean, String> pair = JSONObjectUtil.parseOrderStateRespJson(resultInfo);
                // pair.first is the paid flag. pair.second is passed to the result dialog as qrCodeUrl.
                if (pair.first) {
                    // 支付成功
                    OKHttpUtil.dissmissLoading();
                    if (onDialogListener != null) {
                        onDialogListener.onRequestSuccess(resultInfo);
                    }

                    mConfigModel.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Without a custom success page, the library shows its own result
                            // dialog first; the host listener is called in both cases.
                            if (!mConfigModel.isCustomSuccessPage()) {
                                onPayResultSuccess(pair.second, mActivity);
                            }
                            mConfigModel.getOnPayListener().onPaySuccess(JSONObjectUtil.createPayResultInfo(true, resultInfo, mConfigModel));
                            // With a custom page, the session ends here. Otherwise clearing is
                            // left to onPayResultSuccess.
                            if (mConfigModel.isCustomSuccessPage()) {
                                setConfigModel(null);
                            }
                        }
                    });
                } else if (requestCount < REQUEST_MAX_COUNT) {
                    // 轮询5次
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Trace: polls 1 to 4 that come back unpaid each retry after 500 ms on the
                    // main looper. The fifth unpaid reply fails 5 < 5 and drops to the failure
                    // branch.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOrderState(mActivity, onDialogListener, isZeroCourse);
                        }
                    }, REQUEST_DELAY_MILLIS);
                } else {
                    //支付状态失败
                    OKHttpUtil.dissmissLoading();

                    // Built before posting, so the UI runnable only shows the toast and calls
                    // onPayFailure.
                    final String payResultInfo = JSONObjectUtil.createPayResultInfo(false, resultInfo, mConfigModel);
                    mConfigModel.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isZeroCourse) {
                                ToastManager.showShortToast(mConfigModel
                                        .getActivity().getApplicationContext(),R.string.sign_up_fail);
                            } else {
                                ToastManager.showShortToast(mConfigModel
                                        .getActivity().getApplicationContext(),R.string.pay_fail);
                            }
                            mConfigModel.getOnPayListener().onPayFailure(payResultInfo);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String errorMsg) {
            }
        }, false, false));
    }

    private static void toOpenPayActivity(Activity mActivity) {
        // The intent names PayActivity through the application context but is started from the
        // given activity, so no new-task flag is needed.
        Intent intent = new Intent(mActivity.getApplicationContext(), PayActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * 整体弹窗 支付信息弹窗
     *
     * @param activity
     */
    private static void toOpenPayDialog(final Activity activity) {
        // The dialog callback supplies the chosen payType and the dialog's own listener. That
        // listener is handed to checkServerPaySuccess, so the dialog is told when the order is
        // confirmed paid.
        PayBottomDialog.showPayBottomDialog(activity, mConfigModel.getCourseModel(),
                new OnCallBackListener() {
                    @Override
                    public void callBack(final int payType, final Activity dialogActivity,final OnRequestListener onDialogListener) {
                        getPayData(payType, new OnRequestListener() {
                            @Override
                            public void onRequestSuccess(final String responseStr) {
                                try {
                                    // Only 1 and 0 are handled; any other payType fetches pay data
                                    // and then does nothing.
                                    if (payType == 1) { //微信
                                        // Parsing happens inside the try before anything is
                                        // posted, so a malformed reply is printed and dropped
                                        // without launching the SDK.
                                        final Map map = JSONObjectUtil.parseReqWechatJson(responseStr);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                KKBPayAPI.getInstance().wechatPay(activity, map,
                                                        new OnPayListener() {
                                                            @Override
                                                            public void onPaySuccess(String payResult) {
                                                                // SDK success alone does not finish the flow: the
                                                                // poll counter is reset and the server is asked for
                                                                // the order state.
                                                                checkServerPaySuccess(activity, onDialogListener);
                                                            }

                                                            @Override
                                                            public void onPayFailure(String payResult) {
                                                                // SDK failure goes straight to the host listener
                                                                // with a pay_fail toast; no server check is made.
                                                                mConfigModel.getOnPayListener().onPayFailure(JSONObjectUtil.createPayResultInfo(false, payResult, mConfigModel));
                                                                ToastManager.showShortToast(activity
                                                                        .getApplicationContext(),R.string.pay_fail);
                                                            }
                                                        });
                                            }
                                        });
                                    } else if (payType == 0) {//支付宝
                                        final Map map = JSONObjectUtil.parseReqAlipayJson(responseStr);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                KKBPayAPI.getInstance().aliPay(mConfigModel.getActivity(), map,
                                                        new OnPayListener() {
                                                            @Override
                                                            public void onPaySuccess(String payResult) {
                                                                checkServerPaySuccess(activity, onDialogListener);
                                                            }

                                                            @Override
                                                            public void onPayFailure(String payResult) {
                                                                mConfigModel.getOnPayListener().onPayFailure(JSONObjectUtil.createPayResultInfo(false, payResult, mConfigModel));
                                                                ToastManager.showShortToast(activity.getApplicationContext(),R.string.pay_fail);
                                                            }
                                                        });
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFailure(String errorMsg) {

                            }
                        });
                    }
                }, new OnPayDialogListener() {
                    @Override
                    public void onDismiss() {
                        // The config may already be null if a successful payment ended the session
                        // before the dialog closed.
                        if (mConfigModel != null && mConfigModel.getOnPayDialogListener() != null) {
                            mConfigModel.getOnPayDialogListener().onDismiss();
                        }
                    }
                });
    }

    private static void onPayResultSuccess(final String qrCodeUrl, final Activity mActivity) {
        // From PayActivity, the activity is finished and the result dialog appears 200 ms later on
        // the config activity's application context. Only this path clears the session, when that
        // dialog is dismissed.
        if (mActivity instanceof PayActivity) {
            mActivity.finish();
            // Reached from getOrderState's runOnUiThread block, so the no-argument Handler binds
            // to the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PayBottomDialog.showPayResultDialog(mConfigModel
                            .getActivity().getApplicationContext(), qrCodeUrl
                            , new BasePopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    setConfigModel(null);
                                }
                            });
                }
            }, 200);

        } else {
            // Any other activity keeps the session, since this dialog gets no dismiss listener.
            PayBottomDialog.showPayResultDialog(mActivity.getApplicationContext(), qrCodeUrl, null);
        }
    }

    /**
     * 检验服务器支付情况
     */
    private static void checkServerPaySuccess(Activity mActivity, OnRequestListener onRequestListener, boolean isZeroCourse) {
        // Reset before the first poll so each new check gets the full five requests.
        requestCount = 0;
        getOrderState(mActivity, onRequestListener, isZeroCourse);
    }

    private static void checkServerPaySuccess(Activity mActivity, OnRequestListener onRequestListener) {
        checkServerPaySuccess(mActivity, onRequestListener, false);
    }

    /**
     * 快速请求类-处理需求：可能出现某个时间点内多次连续请求的情况
     */
    public static class FastRequest {
        private static long lastClickTime;
        private static final int MIN_CLICK_DELAY_TIME = 1000;

        public static boolean isFastRequest() {
            long currentTime = System.currentTimeMillis();
            // Example: the first call ever compares against 0 and is not fast. Calls at 5000 and
            // 5800 ms give 800 ≤ 1000, so the second is fast.
            boolean isFast = (currentTime - lastClickTime <= MIN_CLICK_DELAY_TIME);
            // Updated even when the call is fast, so a stream of calls under a second apart keeps
            // being rejected.
            lastClickTime = currentTime;
            return isFast;
        }
    }
}
