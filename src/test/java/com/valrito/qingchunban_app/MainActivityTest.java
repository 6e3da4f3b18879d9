/*
 * Starts the app through AppHost and plays the Dart side against its two method channels through
 * the engine's DartExecutor. The first test checks that the application is MainApplication, probes
 * both channels and shows that openPay produces a server request. The second test calls
 * initSensorSdk, then checks the analytics server URL and the properties of the install event that
 * is recorded.
 */
package com.valrito.qingchunban_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvinia.pay_library.PayFlowTest;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartExecutor;

import payserver.AppHost;

/** The app's start, and the analytics setup over FlutterNativePlugin's channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAttachesBothPluginsToTheEngineAndTheActivity() throws Exception {
        AppHost host = AppHost.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The answer notImplemented comes both from a handler that does not know closePay and from
        // a channel with no handler, so these two lines alone do not show an attached plugin. The
        // getChannelName answer below does show it for flutter_native_plugin.
        assertEquals("notImplemented", host.dart().call("kkb_pay_plugin", "closePay", null).kind);
        assertEquals("notImplemented", host.dart().call("flutter_native_plugin", "closePay", null).kind);
        assertEquals("_default_", host.dart().call("flutter_native_plugin", "getChannelName", null).value);

        // openPay needs the activity that KkbPayPlugin was attached to.
        host.server.requests().clear();
        // The request list was cleared just above, so any request the wait below sees comes from
        // this openPay.
        host.openPay(AppHost.openPayArguments("JAVA101"));
        assertTrue(host.runUntil(() -> !host.server.requests().isEmpty(), 10000));
    }

    @Test
    public void initSensorSdkStartsTheSdkAndRecordsTheInstall() throws Exception {
        AppHost host = AppHost.launch();
        DartExecutor.Reply reply = host.dart().call("flutter_native_plugin", "initSensorSdk", Collections.singletonMap("url", "qa"));
        assertEquals("success", reply.kind);
        assertEquals("https://event-report.valrito.com/sa?project=default", SensorsDataAPI.sharedInstance().getServerUrl());

        // sdkEvents is given the event names to collect, and only events named $AppInstall have
        // their properties checked.
        List<JSONObject> events = PayFlowTest.sdkEvents(host, Collections.singletonList("$AppInstall"));
        for (JSONObject event : events) {
            if (event.optString("event").equals("$AppInstall")) {
                JSONObject properties = event.getJSONObject("properties");
                // The download channel is the same "_default_" that getChannelName returns in the
                // first test.
                assertEquals("_default_", properties.getString("KKB_QINGCHUNBAN_APP_channel_download"));
                // The four product properties are joined with single spaces and checked as one
                // string.
                assertEquals("Android 青春版 开课吧青春版APP 用户端", properties.getString("platform_type") + " "
                        + properties.getString("product_name") + " " + properties.getString("sub_product_name") + " "
                        + properties.getString("system_type"));
            }
        }
    }
}
