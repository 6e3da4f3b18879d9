/*
 * Robolectric tests that start the whole app through AppHost and drive a pay flow, either from a
 * Dart openPay call or from a direct KKBPayAPI call. Each test checks the requests recorded by
 * PayServer, the screens and toasts the user sees, and the method calls heard on the Dart side.
 * Every test begins from a fresh launch with the debounce clocks reset and the recorded requests
 * cleared, and ends by clearing the paid flags so they don't carry into the next test. Waits run
 * the host until a condition holds, for up to ten seconds.
 */
package com.dalvinia.pay_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static payserver.AppHost.openPayArguments;

import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.dalvinia.pay_library.okhttp.EnvType;
import com.dalvinia.pay_library.ui.PayBottomDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payserver.AppHost;
import payserver.PayServer;

/** The pay flows, each run from the Dart side's openPay (or the public KKBPayAPI call). */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    /**
     * A freshly launched app for each test; its server keeps the requests the app makes.
     */
    private AppHost host;

    /** Each test is a new start of the app: the debounce clocks start afresh. */
    static void resetDebounces() throws Exception {
        // Both debounce classes keep lastClickTime in a static field, which outlives a test;
        // without zeroing it, a test's first tap could fall inside the previous test's debounce
        // window and be ignored.
        for (Class<?> debounce : new Class<?>[]{RequestPayUtils.FastRequest.class, PayBottomDialog.FastClick.class}) {
            Field last = debounce.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        }
    }

    @Before
    public void launch() throws Exception {
        resetDebounces();
        host = AppHost.launch();
        // Launching may already have sent requests, so they are cleared; after that,
        // requests(path) counts only what the test itself causes.
        host.server.requests().clear();
    }

    @After
    public void unpaid() {
        PayTask.setPaid(false);
        WXAPIFactory.setPaid(false);
    }

    /** The events that the Sensors SDK stored, once the named ones are all there. */
    public static List<JSONObject> sdkEvents(AppHost host, List<String> names) {
        List<JSONObject> events = new ArrayList<>();
        assertTrue(host.runUntil(() -> {
            // The whole events table is read again on each poll, and the list is cleared first so
            // rows are not added twice.
            events.clear();
            try (Cursor cursor = host.mainActivity.getContentResolver().query(
                    Uri.parse("content://com.valrito.qingchunban_app.SensorsDataContentProvider/events"), null, null, null, null)) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                    // Each stored row holds the event JSON followed by a tab and more text;
                    // cutting at the last tab leaves parseable JSON.
                    events.add(new JSONObject(data.substring(0, data.lastIndexOf('\t'))));
                }
            } catch (JSONException e) {
                // Rethrown unchecked because the BooleanSupplier lambda cannot throw a checked
                // exception.
                throw new IllegalStateException(e);
            }
            // Done once every wanted name appears; other events and repeats may be present too.
            return events.stream().map(event -> event.optString("event")).collect(Collectors.toList()).containsAll(names);
        }, 10000));
        return events;
    }

    private boolean await(BooleanSupplier condition) {
        return host.runUntil(condition, 10000);
    }

    private <T extends View> T view(int id) {
        // Views are looked up on whichever activity is on top, so after navigation the same id
        // resolves in the new screen.
        return host.topActivity().findViewById(id);
    }

    /** A user's tap, which comes after the app's one-second debounce. */
    private void tap(int id) {
        host.run(1100);
        view(id).performClick();
    }

    private boolean heard(String call) {
        // Matches by prefix, so a call name followed by the start of its argument, as in
        // "onPayActivityListener 0", also works.
        return await(() -> host.dartHeard().stream().anyMatch(c -> c.startsWith(call)));
    }

    private JSONObject heardJson(String method) throws Exception {
        assertTrue(heard(method));
        for (String call : host.dartHeard()) {
            // A heard call is the method name, a space, then its JSON argument; including the
            // space in the match skips a longer name that starts the same way.
            if (call.startsWith(method + " ")) {
                return new JSONObject(call.substring(method.length() + 1));
            }
        }
        throw new AssertionError(method);
    }

    private List<PayServer.Request> requests(String path) {
        List<PayServer.Request> found = new ArrayList<>();
        for (PayServer.Request request : host.server.requests()) {
            // A prefix match on the encoded path, so a path ending in / collects every request
            // beneath it.
            if (request.url.encodedPath().startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void openPaySheet(Map<String, Object> args) {
        host.openPay(args);
        // The sheet counts as open once its pay button exists on the top activity.
        assertTrue(await(() -> view(R.id.btn_once_pay) != null));
    }

    /** openPay for JAVA101, then the order from PayActivity with its first card checked. */
    private void openPaySheetFromPayActivity() {
        host.openPay(openPayArguments("JAVA101"));
        assertTrue(await(() -> host.topActivity() instanceof PayActivity));
        // Building the order from PayActivity sends the checked card, and then the sheet opens.
        tap(R.id.btn_build_order);
        assertTrue(await(() -> view(R.id.btn_once_pay) != null));
    }

    private String orderNo() {
        return RequestPayUtils.getConfigModel().getOrderInfoModel().getOrderNo();
    }

    private View card(int index) {
        ListView list = view(R.id.lv_interests);
        // The list's children include header views, so the header count is added to reach the card
        // at index.
        return list.getChildAt(index + list.getHeaderViewsCount());
    }

    private String price() {
        // Lets the price text update after a card click before it is read.
        host.run(100);
        return ((TextView) view(R.id.tv_course_price)).getText().toString();
    }

    @Test
    public void openPayWithRightsShowsTheCardsAndThePriceOfTheCheckedOne() throws Exception {
        Map<String, Object> args = openPayArguments("JAVA101");
        args.put("userId", 42);
        args.put("isEnableLog", true);
        args.put("isCanDiscount", true);
        args.put("orderStrategy", 3);
        host.openPay(args);
        // The config is read right after openPay returns, before any screen has opened.
        ConfigModel config = RequestPayUtils.getConfigModel();
        assertEquals(EnvType.QA, config.getEnvType());
        assertTrue(config.isEnableLog() && config.isCanDiscount() && !config.isCustomSuccessPage());
        assertEquals("42 JAVA101 app 3 101 vip token-10001 13800000000", config.getUserId() + " " + config.getCourseCode() + " "
                + config.getChannelCode() + " " + config.getOrderStrategy() + " " + config.getCourseId() + " "
                + config.getCourseType() + " " + config.getxCSUToken() + " " + config.getHeaderParams().get("mobile"));

        assertTrue(await(() -> host.topActivity() instanceof PayActivity));
        PayServer.Request rights = requests("/price-web/order/rights").get(0);
        assertEquals("opentest.payments.example", rights.host);
        // userId, given as the int 42, is sent as the string "42" in the rights body.
        assertEquals("42", new JSONObject(rights.body).getString("userId"));
        assertEquals("Java 工程师就业班", ((TextView) view(R.id.tv_course_name)).getText().toString());
        TextView original = view(R.id.tv_original_price);
        assertEquals("1999.0", original.getText().toString());
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        List<String> texts = host.screenTexts();
        assertTrue(texts.containsAll(List.of("老学员专享", "立减500元", "权益剩余: 2次", "限时优惠", "立减200元")));
        assertFalse(texts.contains("权益剩余: 0次"));
        // The first card is checked on open, so the price is 1999 less its 500 off, which is 1499.
        assertEquals("1499.0", price());

        // Checking the second card switches to its 200 off, giving 1799; clicking it again
        // unchecks it and restores the full 1999.
        card(1).performClick();
        assertEquals("1799.0", price());
        card(1).performClick();
        assertEquals("1999.0", price());

        view(R.id.btn_close).performClick();
        assertTrue(heard("onPayActivityListener 0"));
    }

    @Test
    public void payEventsReachTheSensorsSdk() throws Exception {
        // Calls the plugin the way Dart would; the url argument becomes the project of the SDK's
        // server URL.
        host.dart().call("flutter_native_plugin", "initSensorSdk", Collections.singletonMap("url", "production"));
        assertEquals("https://event-report.valrito.com/sa?project=production", SensorsDataAPI.sharedInstance().getServerUrl());
        PayTask.setPaid(true);
        openPaySheetFromPayActivity();
        tap(R.id.tv_agreement_name);
        view(R.id.img_close).performClick();
        view(R.id.img_selected_agreement).performClick();
        ((ListView) view(R.id.lv_pay_methods)).getChildAt(1).performClick();
        host.server.payOrder(orderNo());
        tap(R.id.btn_once_pay);

        List<String> names = new ArrayList<>();
        for (String event : new String[]{"discount_pv", "discount_confirm_clk", "paymenttype_pv", "paymenttype_agreement_clk",
                "paymenttype_agreement_pv", "paymenttype_list_clk", "paymenttype_confirm_clk", "paymentsuccess_pv"}) {
            names.add("KMOS_payment_" + event);
        }
        for (JSONObject event : sdkEvents(host, names)) {
            // Only the expected events are checked; the table may hold others.
            if (names.contains(event.optString("event"))) {
                JSONObject properties = event.getJSONObject("properties");
                assertEquals("10001 101 vip Java 工程师就业班", properties.getString("uid") + " " + properties.getString("course_id")
                        + " " + properties.getString("course_type") + " " + properties.getString("course_name"));
                // Only the list click carries pay_type, here "0"; in every other event it has to
                // be empty or absent.
                assertEquals(event.getString("event").endsWith("list_clk") ? "0" : "", properties.optString("pay_type"));
            }
        }
    }

    @Test
    public void createOrderSendsTheCheckedCardAndOpensTheAlipaySheet() throws Exception {
        openPaySheetFromPayActivity();

        // The create request carries the user's token header and rights code 1001 of the card that
        // is checked on open.
        PayServer.Request order = requests("/api/csu/young-app/order/create").get(0);
        assertEquals("test-csu-api.payments.example", order.host);
        assertEquals("token-10001", order.headers.get("X-CSU-TOKEN"));
        assertEquals("YOUR_TEST_X_ID", order.headers.get("X-CSU-APPID"));
        assertEquals(1001, new JSONObject(order.body).getInt("checkedRightsCode"));
        PayServer.Request channels = requests("/vipcourse/client/app/pay/channel").get(0);
        // The channel query carries the user's openid, the new order number and the price after
        // the checked card, 1499.0.
        assertEquals("openid_10001 " + orderNo() + " 1499.0", channels.url.queryParameter("openid") + " "
                + channels.url.queryParameter("no") + " " + channels.url.queryParameter("amount"));

        ListView methods = view(R.id.lv_pay_methods);
        assertEquals(2, methods.getAdapter().getCount());
        PayMethodModel first = (PayMethodModel) methods.getAdapter().getItem(0);
        PayMethodModel second = (PayMethodModel) methods.getAdapter().getItem(1);
        // Both channels have the code ALIPAY, and only the first starts out checked.
        assertEquals("ALIPAY ALIPAY", first.getCode() + " " + second.getCode());
        assertTrue(first.isChecked() && !second.isChecked());

        assertEquals(View.VISIBLE, view(R.id.ll_agreement).getVisibility());
        tap(R.id.tv_agreement_name);
        WebView agreement = view(R.id.webView);
        // The agreement HTML is loaded into the WebView as data, exactly as the protocol text
        // gives it.
        assertEquals("<h3>课程购买协议</h3><p>购买后即可开始学习。</p>", shadowOf(agreement).getLastLoadDataWithBaseURL().data);
        view(R.id.img_close).performClick();

        // The agreement is still unticked, so paying is refused with a toast, the sheet stays open
        // and no payorder request goes out.
        tap(R.id.btn_once_pay);
        assertEquals("请勾选协议后支付", AppHost.lastToast());
        assertNotNull(view(R.id.btn_once_pay));
        assertTrue(requests("/vipcourse/payorder/").isEmpty());
    }

    @Test
    public void paySheetWithoutAlipayAsksForAMethod() {
        openPaySheet(openPayArguments("WX401"));
        // WX401's list has no channels, so the pay tap asks for a method instead of paying.
        assertEquals(0, ((ListView) view(R.id.lv_pay_methods)).getAdapter().getCount());
        tap(R.id.btn_once_pay);
        assertEquals("请选择支付方式", AppHost.lastToast());
        assertNotNull(view(R.id.btn_once_pay));
    }

    @Test
    public void openPayWithoutRightsCreatesTheOrderAtOnce() throws Exception {
        // PY201 opens no PayActivity, so the order is made at once with checkedRightsCode 0 and
        // price 699.0, and no agreement row shows.
        openPaySheet(openPayArguments("PY201"));
        assertFalse(host.topActivity() instanceof PayActivity);
        assertEquals(0, new JSONObject(requests("/api/csu/young-app/order/create").get(0).body).getInt("checkedRightsCode"));
        assertEquals("699.0", requests("/vipcourse/client/app/pay/channel").get(0).url.queryParameter("amount"));
        ListView methods = view(R.id.lv_pay_methods);
        assertEquals(1, methods.getAdapter().getCount());
        assertEquals(View.GONE, view(R.id.ll_agreement).getVisibility());
    }

    @Test
    public void unpaidAlipayToastsAndReportsTheFailure() throws Exception {
        openPaySheet(openPayArguments("PY201"));
        // This unpaid run has to end in resultStatus 6001: Dart hears onPayFailure with payStatus
        // 0 and the result text, the user sees 支付失败, and exactly one payorder request ending in /0
        // goes out.
        tap(R.id.btn_once_pay);
        JSONObject failure = heardJson("onPayFailure");
        assertEquals(0, failure.getInt("payStatus"));
        assertEquals(orderNo(), failure.getString("orderNo"));
        assertTrue(failure.getString("data").startsWith("resultStatus={6001}"));
        assertEquals("支付失败", AppHost.lastToast());
        assertEquals(1, requests("/vipcourse/payorder/openid_10001/" + orderNo() + "/0").size());
    }

    @Test
    public void paidAlipayReportsSuccessAndShowsTheQrCode() throws Exception {
        PayTask.setPaid(true);
        openPaySheetFromPayActivity();
        // Ticks the agreement, which the JAVA101 sheet requires before paying.
        view(R.id.img_selected_agreement).performClick();
        host.server.payOrder(orderNo());
        tap(R.id.btn_once_pay);

        JSONObject success = heardJson("onPaySuccess");
        assertEquals(1, success.getInt("payStatus"));
        assertEquals(orderNo(), success.getString("orderNo"));
        assertTrue(heard("onPayActivityListener"));
        // The success popup's QR image is loaded from the server once the order is paid.
        assertTrue(await(() -> view(R.id.img_teach_qrcode) != null
                && ((ImageView) view(R.id.img_teach_qrcode)).getDrawable() != null));
        assertFalse(requests("/images/qr_java.png").isEmpty());
    }

    @Test
    public void customSuccessPageShowsNoPopupAndClearsTheConfig() throws Exception {
        PayTask.setPaid(true);
        Map<String, Object> args = openPayArguments("PY201");
        args.put("isCustomSuccessPage", true);
        openPaySheet(args);
        host.server.payOrder(orderNo());
        tap(R.id.btn_once_pay);
        assertEquals(1, heardJson("onPaySuccess").getInt("payStatus"));
        // Gives a popup time to appear; with isCustomSuccessPage none does, and the config is
        // cleared after success.
        host.run(500);
        assertNull(view(R.id.img_teach_qrcode));
        assertNull(RequestPayUtils.getConfigModel());
    }

    @Test
    public void freeCourseIsPaidAtOnce() throws Exception {
        // FREE301 is reported paid without any pay sheet, so no channel request is made.
        host.openPay(openPayArguments("FREE301"));
        assertEquals(1, heardJson("onPaySuccess").getInt("payStatus"));
        assertTrue(await(() -> view(R.id.img_teach_qrcode) != null));
        assertTrue(requests("/vipcourse/client/app/pay/channel").isEmpty());
    }

    @Test
    public void orderStateCutOffReportsTheFailureAndHidesTheLoading() {
        // The next order state response is cut short; Dart has to hear the ProtocolException, and
        // the loading indicator has to go away.
        host.server.cutNextBody("/vipcourse/order/");
        host.openPay(openPayArguments("FREE301"));
        assertTrue(heard("onPayFailure java.net.ProtocolException"));
        assertTrue(await(() -> !loadingShown(host.topActivity().getWindow().getDecorView())));
    }

    private static boolean loadingShown(View view) {
        // Any ProgressBar anywhere under the decor view counts as the loading indicator.
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loadingShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void freeCourseNeverPaidFailsAfterFivePolls() throws Exception {
        host.openPay(openPayArguments("FREE302"));
        assertEquals(0, heardJson("onPayFailure").getInt("payStatus"));
        assertEquals("报名失败", AppHost.lastToast());
        // Five order state polls, all unpaid, end in the 报名失败 toast and onPayFailure with status
        // 0.
        assertEquals(5, requests("/vipcourse/order/").size());
    }

    @Test
    public void dismissingThePaySheetTellsDart() {
        openPaySheet(openPayArguments("PY201"));
        // A tap outside the sheet dismisses it and reports 0 to Dart.
        view(R.id.view_out_layout).performClick();
        assertTrue(heard("onPayDialogListener 0"));
        assertNull(view(R.id.btn_once_pay));
    }

    @Test
    public void serverErrorToastsItsMessageAndReportsTheFailure() {
        // The server answers NONE with code 1001; the raw JSON goes to Dart and its message to a
        // toast, and PayActivity does not open.
        host.openPay(openPayArguments("NONE"));
        assertTrue(heard("onPayFailure {\"code\":1001"));
        assertTrue(await(() -> "课程不存在".equals(AppHost.lastToast())));
        assertFalse(host.topActivity() instanceof PayActivity);
    }

    @Test
    public void failedConnectionReportsTheFailure() throws Exception {
        String proxyPort = System.getProperty("https.proxyPort");
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // connections through that proxy port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Map<String, Object> args = openPayArguments("JAVA101");
            args.put("envType", 1);
            host.openPay(args);
            assertTrue(heard("onPayFailure java.net.ConnectException"));
        } finally {
            // Restores the proxy port for later tests even when the assertion fails.
            System.setProperty("https.proxyPort", proxyPort);
        }
    }

    private String[] payResult(boolean alipay, Map<String, String> params) {
        // A one-slot array lets the anonymous listener store the result it receives.
        String[] result = new String[1];
        OnPayListener listener = new OnPayListener() {
            @Override
            public void onPaySuccess(String message) {
                result[0] = "success " + message;
            }

            @Override
            public void onPayFailure(String message) {
                result[0] = "failure " + message;
            }
        };
        if (alipay) {
            KKBPayAPI.getInstance().aliPay(host.mainActivity, params, listener);
        } else {
            KKBPayAPI.getInstance().wechatPay(host.mainActivity, params, listener);
        }
        // The listener may answer later, so the host runs until it has.
        assertTrue(await(() -> result[0] != null));
        return result;
    }

    @Test
    public void wechatPayAnswersThroughTheEntryActivity() {
        Map<String, String> params = new HashMap<>();
        for (String key : new String[]{"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "sign", "packageValue"}) {
            params.put(key, key + "-1");
        }
        // The unpaid run has to end, through the entry activity, in the message 支付失败-2, and the
        // paid run in 支付成功0.
        assertEquals("failure 支付失败-2", payResult(false, params)[0]);
        WXAPIFactory.setPaid(true);
        assertEquals("success 支付成功0", payResult(false, params)[0]);
    }

    @Test
    public void aliPayGivesThePayResultText() {
        Map<String, String> params = new HashMap<>();
        params.put("alipayOrderInfo", "out_trade_no=1");
        // The failure message is PayResult.toString of the returned map, including the empty
        // result.
        assertEquals("failure resultStatus={6001};memo={用户中途取消};result={}", payResult(true, params)[0]);
    }

    @Test
    public void disposeClearsTheConfigAndStopsTheRequests() throws Exception {
        // At a new app start no pay call has made the HTTP helper yet.
        Field helper = OKHttpUtil.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        // dispose runs here before any HTTP helper exists and must not fail.
        KKBPayAPI.dispose();

        host.openPay(openPayArguments("JAVA101"));
        // Disposing right after openPay clears the config, and after that the requests in flight
        // neither open PayActivity nor call Dart.
        KKBPayAPI.dispose();
        assertNull(RequestPayUtils.getConfigModel());
        host.run(1500);
        assertFalse(host.topActivity() instanceof PayActivity);
        assertTrue(host.dartHeard().isEmpty());
    }
}
