/*
 * Unit tests that feed JSON strings straight into JSONObjectUtil's static parsers and request
 * builders, then check the models, pairs, maps and bodies they produce. Most tests pair a normal
 * input with an edge case: invalid JSON, a null or blank field, a wrong code, or a number given as
 * text.
 */
package com.dalvinia.pay_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.CourseModel;
import com.dalvinia.pay_library.model.OrderInfoModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.dalvinia.pay_library.okhttp.EnvType;
import com.dalvinia.pay_library.utils.JSONObjectUtil;
import com.dalvinia.pay_library.utils.Pair;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The parsers and request bodies that the pay flows rest on. */
public class JSONObjectUtilTest {

    @Test
    public void rightsParserChecksOnlyTheFirstCardAndAlwaysGivesABaseCard() {
        // Of the two rights cards only the first ends up checked, and its rightsNum string "2" has
        // to come out as the int 2.
        CourseModel course = JSONObjectUtil.parseInterestsResqJson("{\"baseAmount\":{\"code\":7,\"price\":99,\"amount\":80,"
                + "\"courseName\":\"C\"},\"rightsAmountList\":[{\"code\":1,\"amount\":50,\"rightsNum\":\"2\"},{\"code\":2}]}");
        // price 99 and amount 80 are ints in the JSON but read back as doubles, hence 99.0 and
        // 80.0.
        assertEquals("99.0 80.0 7 C", course.getCoursePrice() + " " + course.getBaseInterestCardModel().getAmount() + " "
                + course.getBaseInterestCardModel().getCode() + " " + course.getCourseName());
        assertEquals(2, course.getInterestCardModelList().size());
        assertTrue(course.getInterestCardModelList().get(0).isChecked());
        assertFalse(course.getInterestCardModelList().get(1).isChecked());
        assertEquals(2, course.getInterestCardModelList().get(0).getRightsNum());

        // Unparseable input still yields a model with a non-null base card and an empty card list,
        // so callers need no null check.
        CourseModel empty = JSONObjectUtil.parseInterestsResqJson("not json");
        assertNotNull(empty.getBaseInterestCardModel());
        assertTrue(empty.getInterestCardModelList().isEmpty());
    }

    @Test
    public void payMethodParserEmptiesANullProtocolAndPrefixesIcons() {
        Pair<String, List<PayMethodModel>> methods = JSONObjectUtil.parsePayMethodRespJson(
                "{\"protocol\":null,\"payChannel\":[{\"code\":\"ALIPAY\",\"icon\":\"a.png\",\"payType\":0}]}");
        // A JSON null protocol becomes "", and the relative icon "a.png" gains the image host
        // prefix.
        assertEquals("", methods.first);
        assertEquals("https://img.paylib.example/a.png", methods.second.get(0).getIcon());
        assertEquals("<p>x</p>", JSONObjectUtil.parsePayMethodRespJson("{\"protocol\":\"  <p>x</p> \"}").first);
        assertEquals("", JSONObjectUtil.parsePayMethodRespJson("{\"protocol\":\"   \"}").first);
    }

    @Test
    public void orderStateIsPaidOnlyForCodeZeroAndStatusTwo() {
        // Paid needs both code 0 and data.status 2. The qrCode gets the same prefix as icons, and
        // is "" when absent.
        Pair<Boolean, String> paid = JSONObjectUtil.parseOrderStateRespJson("{\"code\":0,\"data\":{\"status\":2,\"qrCode\":\"q.png\"}}");
        assertTrue(paid.first);
        assertEquals("https://img.paylib.example/q.png", paid.second);
        assertEquals("", JSONObjectUtil.parseOrderStateRespJson("{\"code\":0,\"data\":{\"status\":2}}").second);
        assertFalse(JSONObjectUtil.parseOrderStateRespJson("{\"code\":0,\"data\":{\"status\":1}}").first);
        assertFalse(JSONObjectUtil.parseOrderStateRespJson("{\"code\":3,\"data\":{\"status\":2}}").first);
        assertFalse(JSONObjectUtil.parseOrderStateRespJson("{\"code\":0}").first);
    }

    @Test
    public void payDataParsersReadTheAlipayBodyAndTheWechatFields() {
        // payUrl holds a JSON string whose body field becomes alipayOrderInfo; a payUrl that is
        // not JSON gives an empty map.
        assertEquals("x=1", JSONObjectUtil.parseReqAlipayJson("{\"payUrl\":\"{\\\"body\\\":\\\"x=1\\\"}\"}").get("alipayOrderInfo"));
        assertTrue(JSONObjectUtil.parseReqAlipayJson("{\"payUrl\":\"x=1\"}").isEmpty());
        Map<String, String> wechat = JSONObjectUtil.parseReqWechatJson("{\"appId\":\"wx\",\"timeStamp\":1234}");
        // The numeric timeStamp 1234 comes back as the string "1234". The TreeMap sorts the keys
        // so that the string comparison is stable.
        assertEquals("{appId=wx, timeStamp=1234}", new java.util.TreeMap<>(wechat).toString());
    }

    @Test
    public void orderRequestLeavesOutNullsAndLetsHeaderParamsWin() throws Exception {
        // The header value C2 has to win over the config's course code C1 in the body.
        ConfigModel config = new ConfigModel(null, EnvType.QA, false, false, true, null, "C1", "app", null, "t");
        config.setCheckedRightsCode(5);
        config.getHeaderParams().put("courseCode", "C2");
        JSONObject body = new JSONObject(JSONObjectUtil.creatOrderReqJson(config));
        // A null field is left out of the body instead of being written as JSON null.
        assertFalse(body.has("user_id"));
        assertEquals("C2 ANDROID 5 true", body.getString("courseCode") + " " + body.getString("endpoint") + " "
                + body.getInt("checkedRightsCode") + " " + body.getBoolean("isVipUser"));
        assertFalse(new JSONObject(JSONObjectUtil.createInterestsReqJson(config)).has("checkedRightsCode"));
    }

    @Test
    public void orderParserCoercesNumbersAndResultInfoCarriesTheOrder() throws Exception {
        // orderType given as the string "0" reads as the int 0, and the non-numeric price "x"
        // falls back to 0.0 instead of failing.
        OrderInfoModel order = JSONObjectUtil.parseCreatOrderResqJson("{\"orderNo\":\"N1\",\"orderType\":\"0\",\"price\":\"x\",\"openid\":\"o\"}");
        assertEquals("N1 0 0.0 o", order.getOrderNo() + " " + order.getOrderType() + " " + order.getPrice() + " " + order.getOpenid());

        ConfigModel config = new ConfigModel(null, EnvType.QA, false, false, false, "u", "C1", "app", null, "t");
        config.setOrderInfoModel(order);
        // A failed result with null data gives msg 支付失败, payStatus 0, the orderNo from the
        // config's order, and no data key at all.
        JSONObject failure = new JSONObject(JSONObjectUtil.createPayResultInfo(false, null, config));
        assertEquals("支付失败 0 N1", failure.getString("msg") + " " + failure.getInt("payStatus") + " " + failure.getString("orderNo"));
        assertFalse(failure.has("data"));
    }
}
