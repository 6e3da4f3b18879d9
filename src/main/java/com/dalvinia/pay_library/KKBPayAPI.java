/*
 * Entry point that apps use to start payments. pay stores a ConfigModel built from the caller's
 * arguments in RequestPayUtils, initialises ImageLoader, then requests the interests list.
 * wechatPay and aliPay each turn a parameter map into a WechatPayReq or AliPayReq, adapt that
 * request's callbacks to the caller's OnPayListener, and hand it to the matching API singleton.
 * dispose clears the stored configuration and cancels all OkHttp requests.
 */
package com.dalvinia.pay_library;

import android.app.Activity;

import com.dalvinia.pay_library.listener.OnPayActivityListener;
import com.dalvinia.pay_library.listener.OnPayDialogListener;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.listener.OnWechatPayListener;
import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.okhttp.EnvType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

/**
 * description : 付款商API类
 */
public class KKBPayAPI {

    /**
     * 单例
     */
    private static KKBPayAPI mInstance;

    /**
     * Lazily creates the single instance with a check, lock on mLock, check sequence, so
     * concurrent first calls create it only once.
     */
    public static KKBPayAPI getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new KKBPayAPI();
                }
            }
        }
        return mInstance;
    }

    /**
     * 同步锁
     */
    private static final Object mLock = new Object();


    /**
     * 支付
     *
     * @param activity       Activity
     * @param envType        环境
     * @param isEnableLog    是否开启Log
     * @param userId         用戶ID
     * @param orderCommodity 商品ID(即其他平台列表中的终端名称)
     * @param orderStrategy  订单组策略
     * @param courseId       课程Id
     * @param courseType     课程类型
     * @param onPayListener  支付监听
     */
    public void pay(Activity activity, EnvType envType, boolean isEnableLog, boolean isCustomSuccessPage, boolean isCanDiscount, String userId, String orderCommodity, String channelCode, int orderStrategy, String courseId, String courseType, String mobile, OnPayListener onPayListener, String xCSUToken) {
        // Forwards with a null OnPayDialogListener; the next overload then adds a null
        // OnPayActivityListener.
        pay(activity, envType, isEnableLog, isCustomSuccessPage, isCanDiscount, userId, orderCommodity, channelCode, orderStrategy, courseId, courseType,mobile, onPayListener,null, xCSUToken);
    }

    public void pay(Activity activity, EnvType envType, boolean isEnableLog, boolean isCustomSuccessPage, boolean isCanDiscount, String userId, String orderCommodity, String channelCode, int orderStrategy, String courseId, String courseType, String mobile, OnPayListener onPayListener, OnPayDialogListener onPayDialogListener, String xCSUToken) {
        // Forwards with a null OnPayActivityListener to the full overload.
        pay(activity, envType, isEnableLog, isCustomSuccessPage, isCanDiscount, userId, orderCommodity, channelCode, orderStrategy, courseId, courseType,mobile, onPayListener,onPayDialogListener,null, xCSUToken);
    }

    /**
     * 支付
     *
     * @param activity           Activity
     * @param envType            环境
     * @param isEnableLog        是否开启Log
     * @param userId             用戶ID
     * @param orderCommodity     商品ID(即其他平台列表中的终端名称)
     * @param orderStrategy      订单组策略
     * @param courseId           课程Id
     * @param courseType         课程类型
     * @param onPayListener      支付监听
     */
    public void pay(Activity activity, EnvType envType, boolean isEnableLog, boolean isCustomSuccessPage, boolean isCanDiscount, String userId, String orderCommodity, String channelCode, int orderStrategy, String courseId, String courseType, String mobile, OnPayListener onPayListener, OnPayDialogListener onPayDialogListener, OnPayActivityListener onPayActivityListener, String xCSUToken) {
        //保存配置信息
        ConfigModel configModel = new ConfigModel(activity, envType, isEnableLog, isCustomSuccessPage, isCanDiscount, userId, orderCommodity, channelCode,  onPayListener, xCSUToken);
        // These four values go through setters rather than the ConfigModel constructor.
        configModel.setCourseId(courseId);
        configModel.setCourseType(courseType);
        configModel.setOnPayDialogListener(onPayDialogListener);
        configModel.setOnPayActivityListener(onPayActivityListener);
        // -1 means "not given" and leaves the ConfigModel's own default strategy. Any other value,
        // including 0, overrides it.
        if (orderStrategy != -1){
            configModel.setOrderStrategy(orderStrategy);
        }
        // Clears the model's header map so that mobile is the only entry added here.
        configModel.getHeaderParams().clear();
        configModel.getHeaderParams().put("mobile", mobile);
        // Stored before any request is made in this method; dispose sets it back to null.
        RequestPayUtils.setConfigModel(configModel);

        //Activity拿ApplicationContext用于创建ImageLoaderConfiguration
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));

        // Called last, once the model is stored and ImageLoader is initialised.
        RequestPayUtils.getInterestsList();
    }

    /**
     * 微信支付
     *
     * @param activity       Activity
     * @param onPayListener  支付监听
     * @param wechatParams   微信支付必要的字段
     */
    public void wechatPay(Activity activity, Map<String, String> wechatParams, final OnPayListener onPayListener) {
        // A null map returns without any callback, so the listener never hears of the attempt.
        if (wechatParams == null) {
            return;
        }
        // Missing keys yield null fields in the request; only packageValue has a fallback.
        String appId = wechatParams.get("appId");
        String partnerId = wechatParams.get("partnerId");
        String prepayId = wechatParams.get("prepayId");
        String nonceStr = wechatParams.get("nonceStr");
        String timeStamp = wechatParams.get("timeStamp");
        String sign = wechatParams.get("sign");
        String packageValue = wechatParams.get("packageValue");
        // For example, a map without "packageValue" sends "Sign=WXPay".
        packageValue = packageValue == null ? "Sign=WXPay" : packageValue;
        //创建微信支付请求Req
        WechatPayReq wechatPayReq = new WechatPayReq.Builder()
                .with(activity)
                .setAppId(appId)
                .setPartnerId(partnerId)
                .setPrepayId(prepayId)
                .setPackageValue(packageValue)
                .setNonceStr(nonceStr)
                .setTimeStamp(timeStamp)
                .setSign(sign)
                .create();
        // 微信支付结果回调
        wechatPayReq.setOnWechatPayListener(new OnWechatPayListener() {
            @Override
            public void onPaySuccess(int code) {
                // The numeric code is appended to a fixed message, so code 0 gives "支付成功0".
                onPayListener.onPaySuccess("支付成功" + code);
            }

            @Override
            public void onPayFailure(int code) {
                onPayListener.onPayFailure("支付失败" + code);
            }
        });
        //微信支付请求
        WechatPayAPI.getInstance().sendPayReq(wechatPayReq);
    }

    /**
     * 支付宝支付
     *
     * @param activity       Activity
     * @param onPayListener  支付监听
     * @param aliPayParams   支付宝支付必要的字段
     */
    public void aliPay(Activity activity, Map<String, String> aliPayParams, final OnPayListener onPayListener) {
        // As with WeChat, a null map ends the call silently.
        if (aliPayParams == null) {
            return;
        }
        // Only the "alipayOrderInfo" key is read. If it is absent, the request carries a null
        // order string.
        String aliPayOrderInfo = aliPayParams.get("alipayOrderInfo");
        //创建支付宝请求Req
        AliPayReq aliPayReq = new AliPayReq.Builder()
                .with(activity)
                .setAliPayOrderInfo(aliPayOrderInfo)
                .create();
        // 支付宝支付结果回调
        aliPayReq.setOnAliPayListener(new AliPayReq.OnAliPayListener() {
            @Override
            public void onPaySuccess(String resultInfo) {
                // Forwards the Alipay result text unchanged, unlike the WeChat path, which builds
                // a message from a code.
                onPayListener.onPaySuccess(resultInfo);
            }

            @Override
            public void onPayFailure(String resultInfo) {
                onPayListener.onPayFailure(resultInfo);
            }
        });
        //支付宝支付请求
        AliPayAPI.getInstance().sendPayReq(aliPayReq);
    }


    /**
     * Static, so it needs no instance. After it runs, only a new pay call stores a configuration
     * again.
     */
    public static void dispose() {
        //重置配置信息
        RequestPayUtils.setConfigModel(null);
        //取消所有请求
        OKHttpUtil.getInstance().cancelAllRequest();
    }
}
