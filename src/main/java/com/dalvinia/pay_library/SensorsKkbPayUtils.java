/*
 * Sends analytics events through the Sensors Data SDK. track prefixes the event name and attaches
 * properties read from the current payment session, printing and ignoring any exception thrown
 * while building the JSON or sending. Common fields are added only when a session exists, and
 * pay_type only for paymenttype_list_clk.
 */
package com.dalvinia.pay_library;

import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付埋点，事件名为 KMOS_payment_ + event
 * 参数：
 * uid 用户ID
 * course_id 课程ID
 * course_type 课程类型
 * course_name 课程名称
 * pay_type（仅 paymenttype_list_clk） -1未确定 0支付宝支付 1微信支付
 */
public class SensorsKkbPayUtils {

    private static final String EVENT_PREFIX = "KMOS_payment_";

    public static void track(String event) {

        Map<String, String> trackData = createTrackData(event);

        try {
            JSONObject object = new JSONObject(trackData);
            SensorsDataAPI.sharedInstance().track(EVENT_PREFIX + event, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> createTrackData(String event) {
        Map<String, String> map = new HashMap<>();
        ConfigModel mConfigModel = RequestPayUtils.getConfigModel();

        // With no session the map stays empty, and the event is still sent without properties.
        if (mConfigModel == null) {
            return map;
        }

        map.put("uid", mConfigModel.getUserId());
        map.put("course_id", mConfigModel.getCourseId());
        map.put("course_type", mConfigModel.getCourseType());
        if (mConfigModel.getCourseModel() != null) {
            map.put("course_name", mConfigModel.getCourseModel().getCourseName());
        }

        // These branches add nothing beyond the common fields.
        if (event.equals("discount_pv") || event.equals("discount_confirm_clk")
                || event.equals("paymenttype_pv")) {
        } else if (event.equals("paymenttype_list_clk")) {
            // Needs a CourseModel, since getPayMethod dereferences it, and this runs outside
            // track's try. Example: no checked method gives "-1"; a checked method with pay type 1
            // gives "1".
            map.put("pay_type", "" + getPayMethod(mConfigModel.getCourseModel()));
        } else if (event.equals("paymenttype_agreement_pv") ||
                event.equals("paymenttype_agreement_clk")
                || event.equals("paymenttype_confirm_clk") ||
                event.equals("paymentsuccess_pv")) {

        }

        return map;
    }

    private static int getPayMethod(CourseModel courseModel) {
        int payMethod = -1;

        // Returns the first checked entry's pay type, so if several are checked the earliest wins.
        if (courseModel.getPayMethodModelList() != null) {
            Iterator<PayMethodModel> iterator = courseModel.getPayMethodModelList().iterator();
            while (iterator.hasNext()) {
                PayMethodModel payMethodModel = iterator.next();
                if (payMethodModel.isChecked()) {
                    payMethod = payMethodModel.getPayType();
                    break;
                }
            }
        }

        return payMethod;
    }
}
