/*
 * Holds the settings and running state shared by the payment flow. The constructor fixes the
 * activity, environment, feature flags, user and course identifiers, token and OnPayListener as
 * final fields. Listeners, course data, order data and selection values are mutable and filled in
 * later through setters. Readers must allow for a null course model and for zero defaults on the
 * int fields until they are set.
 */
package com.dalvinia.pay_library.model;

import android.app.Activity;

import com.dalvinia.pay_library.listener.OnPayActivityListener;
import com.dalvinia.pay_library.listener.OnPayDialogListener;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.okhttp.EnvType;
import com.dalvinia.pay_library.okhttp.OnRequestListener;

import java.util.HashMap;
import java.util.Map;

public class ConfigModel {

    /**
     * Starts empty and is never replaced, and the getter returns this same map, so callers add
     * header entries by mutating it directly.
     */
    private final Map<String, Object> headerParams = new HashMap<>();
    private final Activity activity;

    private final EnvType envType;
    private final boolean isEnableLog;
    private final boolean isCustomSuccessPage;
    private final boolean isCanDiscount;
    private final OnPayListener onPayListener;
    private OnRequestListener onRequestListener;
    private final String userId;
    private final String xCSUToken;
    private final String courseCode;
    private final String channelCode;
    /**
     * Fixed for every instance, with no setter.
     */
    private final String endpoint = "ANDROID";
    private OnPayDialogListener onPayDialogListener;
    private OnPayActivityListener onPayActivityListener;
    /**
     * Defaults to 0 until setOrderStrategy is called.
     */
    private int orderStrategy;
    /**
     * These two fields have package access, so other classes in this package can read or write
     * them without the accessors.
     */
    String courseId;
    String courseType;
    private CourseModel courseModel;
    private OrderInfoModel orderInfoModel;
    /**
     * Defaults to 0 until an interest card is chosen and this is set.
     */
    private int checkedRightsCode;

    public Map<String, Object> getHeaderParams() {
        return headerParams;
    }

    /**
     * Only these values are fixed at construction; the request, dialog and activity listeners
     * start null and must be set separately.
     */
    public ConfigModel(Activity activity, EnvType envType, boolean isEnableLog, boolean isCustomSuccessPage, boolean isCanDiscount,
                       String userId, String courseCode, String channelCode, OnPayListener onPayListener,
                       String xCSUToken) {
        this.activity = activity;
        this.envType = envType;
        this.isEnableLog = isEnableLog;
        this.isCustomSuccessPage = isCustomSuccessPage;
        this.isCanDiscount = isCanDiscount;
        this.userId = userId;
        this.courseCode = courseCode;
        this.channelCode = channelCode;
        this.onPayListener = onPayListener;
        this.xCSUToken = xCSUToken;
    }

    public int getOrderStrategy() {
        return orderStrategy;
    }

    public void setOrderStrategy(int orderStrategy) {
        this.orderStrategy = orderStrategy;
    }

    public int getCheckedRightsCode() {
        return checkedRightsCode;
    }

    public void setCheckedRightsCode(int checkedRightsCode) {
        this.checkedRightsCode = checkedRightsCode;
    }

    /**
     * When no order info is set, each call returns a new, unstored OrderInfoModel, so changes made
     * to it do not persist and two calls give different objects.
     */
    public OrderInfoModel getOrderInfoModel() {
        return null == orderInfoModel ? new OrderInfoModel() : orderInfoModel;
    }

    public void setOrderInfoModel(OrderInfoModel orderInfoModel) {
        this.orderInfoModel = orderInfoModel;
    }

    public boolean isEnableLog() {
        return isEnableLog;
    }

    public Activity getActivity() {
        return activity;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public String getUserId() {
        return userId;
    }

    public String getxCSUToken() {
        return xCSUToken;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    /**
     * Returns null until setCourseModel is called, unlike getOrderInfoModel.
     */
    public CourseModel getCourseModel() {
        return courseModel;
    }

    public void setCourseModel(CourseModel courseModel) {
        this.courseModel = courseModel;
    }

    public boolean isCustomSuccessPage() {
        return isCustomSuccessPage;
    }

    public OnPayListener getOnPayListener() {
        return onPayListener;
    }

    public OnRequestListener getOnRequestListener() {
        return onRequestListener;
    }

    public void setOnRequestListener(OnRequestListener onRequestListener) {
        this.onRequestListener = onRequestListener;
    }

    public boolean isCanDiscount() {
        return isCanDiscount;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public OnPayDialogListener getOnPayDialogListener() {
        return onPayDialogListener;
    }

    public void setOnPayDialogListener(OnPayDialogListener onPayDialogListener) {
        this.onPayDialogListener = onPayDialogListener;
    }

    public OnPayActivityListener getOnPayActivityListener() {
        return onPayActivityListener;
    }

    public void setOnPayActivityListener(OnPayActivityListener onPayActivityListener) {
        this.onPayActivityListener = onPayActivityListener;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
