/*
 * Checks the rules the pay library applies beneath its pay flows, with Robolectric standing in for
 * Android. The first test passes openPay arguments of mixed types through AppHost and reads back
 * the ConfigModel that RequestPayUtils holds. The envelope test installs a new ConfigModel and a
 * ResponeDataHandle, then replays server bodies into the handle. The debounce test times both
 * one-second guards with real sleeps, and the adapter test clicks rows of PayMethodsAdapter. The
 * pay listener, the data callback and the adapter callback all append to the one log list, and
 * respond clears it before each body.
 */
package com.dalvinia.pay_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dalvinia.pay_library.adapter.PayMethodsAdapter;
import com.dalvinia.pay_library.listener.OnPayListener;
import com.dalvinia.pay_library.model.ConfigModel;
import com.dalvinia.pay_library.model.PayMethodModel;
import com.dalvinia.pay_library.okhttp.DataHandledCallBack;
import com.dalvinia.pay_library.okhttp.EnvType;
import com.dalvinia.pay_library.ui.PayBottomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payserver.AppHost;

/** The rules under the pay flows: the plugin's arguments, the envelope, the debounces, the method choice. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * Entries are appended in call order, so a test can see that the pay listener's payFailure
     * comes before the data callback's entry for the same response.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    public void pluginKeepsOnlyArgumentsOfTheRightType() throws Exception {
        AppHost host = AppHost.launch();
        Map<String, Object> args = new HashMap<>();
        // envType and isEnableLog arrive as Strings and courseCode as an Integer; userId is also
        // an Integer, yet it is the one value that is kept, as the text "123".
        args.put("envType", "1");
        args.put("isEnableLog", "true");
        args.put("userId", 123);
        args.put("courseCode", 5);
        host.openPay(args);
        ConfigModel config = RequestPayUtils.getConfigModel();
        // Because envType arrives as the String "1" it is not read, so the environment stays PROD.
        // The String "true" leaves logging off, the Integer courseCode leaves the course code
        // null, and orderStrategy, which was not passed, reads as 1.
        assertEquals(EnvType.PROD, config.getEnvType());
        assertFalse(config.isEnableLog());
        assertEquals("123", config.getUserId());
        assertNull(config.getCourseCode());
        assertEquals(1, config.getOrderStrategy());

        // The same map is sent again with envType as the Integer 1, which selects PRE, and with
        // orderStrategy -1, which is read back as 0.
        args.put("envType", 1);
        args.put("orderStrategy", -1);
        host.openPay(args);
        assertEquals(EnvType.PRE, RequestPayUtils.getConfigModel().getEnvType());
        assertEquals(0, RequestPayUtils.getConfigModel().getOrderStrategy());
        KKBPayAPI.dispose();
    }

    /**
     * Replaces the ConfigModel held statically by RequestPayUtils with one whose pay listener logs
     * "paySuccess"/"payFailure". The returned handle reports to a callback that logs
     * "success"/"failure". Both flags go straight to the handle, and the envelope test shows what
     * each one changes.
     */
    private ResponeDataHandle handle(boolean isHandleData, boolean isShowToast) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RequestPayUtils.setConfigModel(new ConfigModel(activity, EnvType.QA, false, false, false, "u", "C", "app",
                new OnPayListener() {
                    @Override
                    public void onPaySuccess(String info) {
                        log.add("paySuccess " + info);
                    }

                    @Override
                    public void onPayFailure(String info) {
                        log.add("payFailure " + info);
                    }
                }, "t"));
        return new ResponeDataHandle(activity, new DataHandledCallBack() {
            @Override
            public void onSuccess(String data) {
                log.add("success " + data);
            }

            @Override
            public void onFailure(String e) {
                log.add("failure " + e);
            }
        }, isHandleData, isShowToast);
    }

    /**
     * Clears the shared log, delivers the body as the server's response and returns a copy, so a
     * later clear or response cannot change what the caller checks.
     */
    private List<String> respond(ResponeDataHandle handle, String body) {
        log.clear();
        handle.onResponse(body);
        return new ArrayList<>(log);
    }

    @Test
    public void envelopeGivesDataOnCodeZeroAndToastsTheServersMessageOtherwise() {
        ResponeDataHandle handle = handle(true, true);
        // With code 0, only the data object reaches onSuccess, as its JSON text, and the pay
        // listener is not called.
        assertEquals(Arrays.asList("success {\"a\":1}"), respond(handle, "{\"code\":0,\"data\":{\"a\":1}}"));
        // Code 0 with no data still succeeds, with "null" as the data, but the whole body is first
        // reported to the pay listener as a failure.
        assertEquals(Arrays.asList("payFailure {\"code\":0}", "success null"), respond(handle, "{\"code\":0}"));
        // A nonzero code goes only to the pay listener and never to the callback, and the toast
        // shows the server's msg.
        assertEquals(Arrays.asList("payFailure {\"code\":7,\"msg\":\"坏\"}"), respond(handle, "{\"code\":7,\"msg\":\"坏\"}"));
        assertEquals("坏", AppHost.lastToast());
        // When msg is absent, the toast falls back to the fixed text checked below.
        respond(handle, "{\"code\":7}");
        assertEquals("服务器异常，稍后再试", AppHost.lastToast());
        // A body that is not JSON sends the raw body to the pay listener, then the parse
        // exception's text to onFailure.
        List<String> broken = respond(handle, "not json");
        assertEquals("payFailure not json", broken.get(0));
        assertTrue(broken.get(1).startsWith("failure org.json.JSONException"));
        log.clear();
        // A transport failure passes the same message to both, with the pay listener first.
        handle.onFailure("down");
        assertEquals(Arrays.asList("payFailure down", "failure down"), log);

        // With the second flag false, a nonzero code is not treated as a failure, and the whole
        // body goes to onSuccess.
        assertEquals(Arrays.asList("success {\"code\":7}"), respond(handle(true, false), "{\"code\":7}"));
        // With the first flag false, the body is not parsed, so even text that is not JSON reaches
        // onSuccess unchanged.
        assertEquals(Arrays.asList("success raw"), respond(handle(false, true), "raw"));
    }

    @Test
    public void debouncesRejectCallsWithinASecondOfTheLastOneEvenRejectedOnes() throws Exception {
        PayFlowTest.resetDebounces();
        assertFalse(RequestPayUtils.FastRequest.isFastRequest());
        assertFalse(PayBottomDialog.FastClick.isFastClick());
        // 600 ms after the accepted first call, both guards reject.
        Thread.sleep(600);
        assertTrue(RequestPayUtils.FastRequest.isFastRequest());
        assertTrue(PayBottomDialog.FastClick.isFastClick());
        // At about 1200 ms the first call is more than a second old, yet both guards still reject,
        // because the rejected call at 600 ms restarted the window.
        Thread.sleep(600);
        assertTrue(RequestPayUtils.FastRequest.isFastRequest());
        assertTrue(PayBottomDialog.FastClick.isFastClick());
        // 1100 ms after the last rejected call the window has passed, and both guards accept
        // again.
        Thread.sleep(1100);
        assertFalse(RequestPayUtils.FastRequest.isFastRequest());
        assertFalse(PayBottomDialog.FastClick.isFastClick());
    }

    @Test
    public void tappingTheCheckedPayMethodChangesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        PayMethodModel checked = new PayMethodModel();
        checked.setChecked(true);
        PayMethodModel other = new PayMethodModel();
        PayMethodsAdapter adapter = new PayMethodsAdapter(Arrays.asList(checked, other), activity);
        adapter.setPayMethodListCallback(model -> log.add("callback"));
        FrameLayout parent = new FrameLayout(activity);
        // Each getView with a null convertView builds a new row. Clicking the row of the model
        // that is already checked keeps it checked and does not call the callback.
        adapter.getView(0, null, parent).performClick();
        assertTrue(checked.isChecked() && log.isEmpty());
        // Clicking another row moves the check to it, clears the old check and calls the callback
        // exactly once.
        adapter.getView(1, null, parent).performClick();
        assertTrue(other.isChecked() && !checked.isChecked());
        assertEquals(Arrays.asList("callback"), log);
    }
}
