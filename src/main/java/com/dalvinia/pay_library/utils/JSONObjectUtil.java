/*
 * Converts between the library's models and the JSON strings it sends and receives. The request
 * builders flatten a ConfigModel plus its header params into a JSON string, and the parsers turn
 * response strings into maps, models or Pairs. Parse errors are caught and printed, and the caller
 * gets whatever was filled so far: an empty map, a model with defaults, or a false result. Fields
 * missing from a response are simply not set, and icon and QR paths are prefixed with
 * IMAGE_SERVER_URL.
 */
package com.dalvinia.pay_library.utils;

import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.InterestCardModel;
import com.dalvinia.pay_library.model.OrderInfoModel;
import com.dalvinia.pay_library.model.PayMethodModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectUtil {
    /**
     * Prepended by plain string concatenation to the icon and qrCode values taken from responses.
     */
    private static final String IMAGE_SERVER_URL = "https://img.paylib.example/";

    /**
     * Copies up to seven known keys into a new map as strings and skips absent ones. optString
     * turns numbers into text, so timeStamp 123 becomes "123", and unparseable input leaves the
     * map empty.
     */
    public static Map<String, String> parseReqWechatJson(String responseStr) {
        Map<String, String> tmpMap = new HashMap<>();
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("appId"))
                tmpMap.put("appId", json.optString("appId"));
            if (json.has("partnerId"))
                tmpMap.put("partnerId", json.optString("partnerId"));
            if (json.has("prepayId"))
                tmpMap.put("prepayId", json.optString("prepayId"));
            if (json.has("nonceStr"))
                tmpMap.put("nonceStr", json.optString("nonceStr"));
            if (json.has("timeStamp"))
                tmpMap.put("timeStamp", json.optString("timeStamp"));
            if (json.has("sign"))
                tmpMap.put("sign", json.optString("sign"));
            if (json.has("packageValue"))
                tmpMap.put("packageValue", json.optString("packageValue"));
        } catch (Exception e) {
            e.printStackTrace();

        }
        return tmpMap;
    }

    /**
     * payUrl holds a JSON document encoded as a string, so it is parsed a second time. Example: a
     * payUrl whose value is {"body":"abc"} yields alipayOrderInfo=abc. A payUrl that is not valid
     * JSON, or has no body, leaves the map empty.
     */
    public static Map<String, String> parseReqAlipayJson(String responseStr) {
        Map<String, String> tmpMap = new HashMap<>();
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("payUrl")) {
                String pay_url_body = json.optString("payUrl");
                json = new JSONObject(pay_url_body);
                if (json.has("body"))
                    tmpMap.put("alipayOrderInfo", json.optString("body"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpMap;
    }

    /**
     * The fixed keys are written first and the header params last, so a header key such as
     * courseCode overwrites the fixed value. isVipUser takes its value from isCanDiscount. In this
     * org.json, putting a null value removes the key, so null fields are simply omitted.
     */
    public static String creatOrderReqJson(ConfigModel configModel) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", configModel.getUserId());
            json.put("orderStrategy", configModel.getOrderStrategy());
            json.put("courseCode", configModel.getCourseCode());
            json.put("channelCode", configModel.getChannelCode());
            json.put("endpoint", configModel.getEndpoint());
            json.put("checkedRightsCode", configModel.getCheckedRightsCode());
            json.put("isVipUser", configModel.isCanDiscount());
            //添加其它信息
            if (!configModel.getHeaderParams().isEmpty()) {
                Map<String, Object> params = configModel.getHeaderParams();
                for (String key : params.keySet()) {
                    json.put(key, params.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Absent fields keep the model's defaults. optDouble converts numeric strings, so price "12.5"
     * becomes 12.5, and a non-numeric price becomes 0. Only JSONException is caught here.
     */
    public static OrderInfoModel parseCreatOrderResqJson(String responseStr) {
        OrderInfoModel orderModel = new OrderInfoModel();
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("orderNo")) {
                orderModel.setOrderNo(json.optString("orderNo"));
            }
            if (json.has("orderType")) {
                orderModel.setOrderType(json.optInt("orderType"));
            }
            if (json.has("openid")) {
                orderModel.setOpenid(json.optString("openid"));
            }
            if (json.has("price")) {
                orderModel.setPrice(json.optDouble("price", 0));
            }
            if (json.has("courseCode")) {
                orderModel.setCourseCode(json.optString("courseCode"));
            }
            if (json.has("vipOrderType")) {
                orderModel.setVipOrderType(json.optInt("vipOrderType"));
            }
            if (json.has("userMark")) {
                orderModel.setUserMark(json.optString("userMark"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderModel;

    }

    /**
     * Follows the same pattern as creatOrderReqJson, but the key is userId rather than user_id,
     * and endpoint and checkedRightsCode are left out.
     */
    public static String createInterestsReqJson(ConfigModel configModel) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", configModel.getUserId());
            json.put("orderStrategy", configModel.getOrderStrategy());
            json.put("courseCode", configModel.getCourseCode());
            json.put("channelCode", configModel.getChannelCode());
            json.put("isVipUser", configModel.isCanDiscount());
            if (!configModel.getHeaderParams().isEmpty()) {
                Map<String, Object> params = configModel.getHeaderParams();
                for (String key : params.keySet()) {
                    json.put(key, params.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The base card and both lists are set before parsing, so they are non-null even when the
     * input is bad.
     */
    public static CourseModel parseInterestsResqJson(String responseStr) {
        CourseModel courseModel = new CourseModel();
        List<InterestCardModel> interestCardModels = new ArrayList<>();
        List<PayMethodModel> payMethodModels = new ArrayList<>();
        courseModel.setBaseInterestCardModel(new InterestCardModel());
        courseModel.setInterestCardModelList(interestCardModels);
        courseModel.setPayMethodModelList(payMethodModels);
        try {
            JSONObject json = new JSONObject(responseStr);
            // baseAmount is skipped unless it is a JSON object, as optJSONObject returns null for
            // other types.
            if (json.has("baseAmount") && json.optJSONObject("baseAmount") != null) {//获取兴趣卡
                JSONObject jsonObject = json.getJSONObject("baseAmount");
                if (jsonObject.has("code")) {
                    courseModel.getBaseInterestCardModel().setCode(jsonObject.optInt("code"));
                }
                if (jsonObject.has("price")) {
                    // The price is stored as text by concatenating a double, so 99 becomes "99.0"
                    // and a missing number becomes "0.0".
                    courseModel.setCoursePrice(jsonObject.optDouble("price", 0) + "");
                }
                if (jsonObject.has("amount")) {
                    courseModel.getBaseInterestCardModel().setAmount(jsonObject.optDouble("amount", 0));
                }
                if (jsonObject.has("courseName")) {
                    courseModel.setCourseName(jsonObject.optString("courseName"));
                }
            }
            if (json.has("rightsAmountList") && json.optJSONArray("rightsAmountList") != null) {
                JSONArray jsonArray = json.getJSONArray("rightsAmountList");
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmpJson = (JSONObject) jsonArray.get(i);
                        InterestCardModel interestCardModel = new InterestCardModel();
                        // Only the first rights card starts checked, which gives a default
                        // selection.
                        if (i == 0) {
                            interestCardModel.setChecked(true);
                        }
                        if (tmpJson.has("code")) {
                            interestCardModel.setCode(tmpJson.optInt("code"));
                        }
                        if (tmpJson.has("amount")) {
                            interestCardModel.setAmount(tmpJson.optDouble("amount", 0));
                        }
                        if (tmpJson.has("rightsName")) {
                            interestCardModel.setRightsName(tmpJson.optString("rightsName"));
                        }
                        if (tmpJson.has("rightsRemark")) {
                            interestCardModel.setRightsRemark(tmpJson.optString("rightsRemark"));
                        }
                        if (tmpJson.has("rightsNum")) {
                            interestCardModel.setRightsNum(tmpJson.optInt("rightsNum"));
                        }

                        courseModel.getInterestCardModelList().add(interestCardModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return courseModel;

    }

    /**
     * Returns the protocol paired with the method list. The list is empty when payChannel is
     * missing or is not an array.
     */
    public static Pair<String, List<PayMethodModel>> parsePayMethodRespJson(String responseStr) {
        List<PayMethodModel> list = new ArrayList<>();
        String protocol = "";
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("protocol")) {
                protocol = json.optString("protocol");
                // optString yields the text "null" for a JSON null, so that literal is also mapped
                // to "", as is a blank string. Any other value is trimmed, so " <p>x</p> " becomes
                // "<p>x</p>". The payment sheet hides its agreement row for an empty protocol.
                if (protocol != null && (protocol.equals("null") || protocol.trim().equals("")))
                    protocol = "";
                else
                    protocol = protocol.trim();
            }
            if (json.has("payChannel") && json.optJSONArray("payChannel") != null) {
                JSONArray jsonArray = json.getJSONArray("payChannel");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmpJson = (JSONObject) jsonArray.get(i);
                        PayMethodModel payMethodModel = new PayMethodModel();
                        if (tmpJson.has("id")) {
                            payMethodModel.setId(tmpJson.optInt("id"));
                        }
                        if (tmpJson.has("name")) {
                            payMethodModel.setName(tmpJson.optString("name"));
                        }
                        if (tmpJson.has("code")) {
                            payMethodModel.setCode(tmpJson.optString("code"));
                        }
                        if (tmpJson.has("icon")) {
                            payMethodModel.setIcon(IMAGE_SERVER_URL + tmpJson.optString("icon"));
                        }
                        if (tmpJson.has("status")) {
                            payMethodModel.setStatus(tmpJson.optInt("status"));
                        }
                        if (tmpJson.has("payType")) {
                            payMethodModel.setPayType(tmpJson.optInt("payType"));
                        }

                        // Every entry is kept whatever its status, and none is checked here; the
                        // payment sheet checks the first ALIPAY entry.
                        list.add(payMethodModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(protocol, list);
    }

    /**
     * Returns true with a QR URL only when code is 0 and data.status is 2. Any other case,
     * including a missing data object (getJSONObject throws), returns (false, ""). Example: code
     * 0, status 2, qrCode "a.png" gives (true, IMAGE_SERVER_URL + "a.png"). Status 2 with no
     * qrCode gives (true, "").
     */
    public static Pair<Boolean, String> parseOrderStateRespJson(String responseStr) {
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("code")) {
                // The -1 fallback means a non-numeric code never matches 0.
                if (json.optInt("code", -1) == 0) {
                    JSONObject resultJson = json.getJSONObject("data");

                    if (resultJson.has("status")) {
                        int status = resultJson.optInt("status", -1);
                        if (status == 2) {
                            String qrCode = "";
                            if (resultJson.has("qrCode")) {
                                qrCode = IMAGE_SERVER_URL + resultJson.optString("qrCode");
                            }
                            return new Pair<>(true, qrCode);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new Pair<>(false, "");
    }

    /**
     * payStatus is 1 for success and 0 for failure, alongside a fixed success or failure message.
     * A null data argument drops the data key. getOrderInfoModel() must be non-null, because only
     * JSONException is caught.
     */
    public static String createPayResultInfo(boolean isSuccess, String data, ConfigModel configModel) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", isSuccess ? "支付成功" : "支付失败");
            json.put("payStatus", isSuccess ? 1 : 0);
            json.put("data", data);
            json.put("orderNo", configModel.getOrderInfoModel().getOrderNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
