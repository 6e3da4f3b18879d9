/*
 * Turns raw HTTP replies into DataHandledCallBack calls. With isHandleData false, the body passes
 * through untouched. Otherwise it must be a JSON object: code 0 yields the data object as a
 * string, and any other code either toasts the server message or, with isShowToast false, passes
 * the whole body on. Error paths also report the reply to the current session's OnPayListener
 * through handleExceptionCallBack.
 */
package com.dalvinia.pay_library;

import android.app.Activity;
import android.util.Log;

import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.okhttp.DataHandledCallBack;
import com.dalvinia.pay_library.okhttp.ResponeCallBack;
import com.dalvinia.pay_library.utils.ToastManager;

import org.json.JSONObject;

/**
 * 数据处理类
 */
public class ResponeDataHandle implements ResponeCallBack {
    private static final String TAG = "ResponeDataHandle";

    Activity mActivity;
    DataHandledCallBack dataHandledCallBack;
    boolean isHandleData = true;
    boolean isShowToast = true;

    public ResponeDataHandle(Activity mActivity, DataHandledCallBack dataHandledCallBack) {
        this.mActivity = mActivity;
        this.dataHandledCallBack = dataHandledCallBack;
    }

    public ResponeDataHandle(Activity mActivity, DataHandledCallBack dataHandledCallBack, boolean isHandleData) {
        this.mActivity = mActivity;
        this.dataHandledCallBack = dataHandledCallBack;
        this.isHandleData = isHandleData;
    }

    public ResponeDataHandle(Activity mActivity, DataHandledCallBack dataHandledCallBack, boolean isHandleData,
                             boolean isShowToast) {
        this.mActivity = mActivity;
        this.dataHandledCallBack = dataHandledCallBack;
        this.isHandleData = isHandleData;
        this.isShowToast = isShowToast;
    }

    @Override
    public void onFailure(final String errorMsg) {
        handleExceptionCallBack(errorMsg);
        dataHandledCallBack.onFailure(errorMsg);
    }

    @Override
    public void onResponse(final String response) {
        try {
            if (!isHandleData) {
                dataHandledCallBack.onSuccess(response);
            } else {
                JSONObject jsonObject = new JSONObject(response);
                Log.d(TAG, "onResponse: 收到的信息是" + jsonObject);

                //接口返回数据类型为null时，此处code为-1
                if (jsonObject.has("code") && jsonObject.optInt("code", -1) == 0) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Missing data is reported as a failure, yet onSuccess still runs with null,
                    // so callers must check for it.
                    if (data == null) {
                        handleExceptionCallBack(response);
                    }
                    dataHandledCallBack.onSuccess(data == null ? null : data.toString());
                } else {

                    // This branch never calls the callback, so it dismisses loading itself, and
                    // the caller's onSuccess and onFailure do not run.
                    if (isShowToast) {
                        //记录异常情况
                        handleExceptionCallBack(response);
                        final String msg =  jsonObject.has("msg")? jsonObject.getString("msg") : "服务器异常，稍后再试";
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OKHttpUtil.dissmissLoading();
                                ToastManager.showShortToast(mActivity, msg);
                            }
                        });
                    } else {
                        dataHandledCallBack.onSuccess(response);
                    }
                }
            }
        } catch (Exception e) {
            // Also reached when the callback's own onSuccess throws, since it runs inside this
            // try; the callback then gets onFailure as well.
            handleExceptionCallBack(response);
            dataHandledCallBack.onFailure(e.toString());
            e.printStackTrace();
        }
    }

    private void handleExceptionCallBack(String resultInfo) {
        final ConfigModel mConfigModel = RequestPayUtils.getConfigModel();
        // Skipped unless a session, its listener and its activity all exist; the report is posted
        // to that activity's UI thread.
        if (mConfigModel != null && mConfigModel.getOnPayListener() != null && mConfigModel.getActivity() != null) {
            mConfigModel.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConfigModel.getOnPayListener().onPayFailure(resultInfo);
                }
            });
        }

    }
}
