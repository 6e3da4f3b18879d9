/*
 * Application class whose onCreate only calls super. initSensorSdk starts the analytics SDK
 * against a QA or production project, then records an app-install event with fixed properties.
 * getChannelName reads the CHANNEL_ID manifest meta-data. onCreate calls neither helper.
 */
package com.valrito.qingchunban_app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 初始化sdk
     */
    void initSensorSdk(String url){
        String absoluteUrl;
        // Only the exact string "qa" picks the QA project. Any other value, including "QA",
        // selects production, and a null url throws.
        if(url.equals("qa")){
            absoluteUrl = "https://event-report.valrito.com/sa?project=default";
        }else {
            absoluteUrl = "https://event-report.valrito.com/sa?project=production";
        }
        SAConfigOptions saConfigOptions= new SAConfigOptions(absoluteUrl);
        saConfigOptions.enableLog(false);
        // The flags are OR-ed into one bitmask, so clicks, starts, ends and screen views are all
        // tracked automatically.
        saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_CLICK |
                SensorsAnalyticsAutoTrackEventType.APP_START |
                    SensorsAnalyticsAutoTrackEventType.APP_END |
                        SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN);
        SensorsDataAPI.startWithConfigOptions(this,saConfigOptions);
        // Called after startWithConfigOptions, so sharedInstance refers to the configured SDK.
        trackAppInstall();
    }




    /**
     * 追踪渠道是否安装
     */
    private void trackAppInstall() {
        // A JSON or SDK exception is printed and swallowed, so initSensorSdk still returns
        // normally.
        try {
            // 用来记录Android设备的渠道 ID
            JSONObject properties = new JSONObject();

            properties.put("KKB_QINGCHUNBAN_APP_channel_download", "_default_");
            properties.put("platform_type", "Android");
            properties.put("product_name", "青春版");
            properties.put("sub_product_name", "开课吧青春版APP");
            properties.put("system_type", "用户端");

            SensorsDataAPI.sharedInstance().trackAppInstall(properties);
            Log.d(TAG, "trackAppInstall: 收到消息");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    String getChannelName(){
        String channel = "";
        try {
            PackageManager packageManager = this.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the meta-data bundle is null, the exception is caught and "" is returned. If the
            // bundle lacks CHANNEL_ID, getString returns null.
            channel = applicationInfo.metaData.getString("CHANNEL_ID");
        } catch (Exception e) {
            Log.i("获取渠道名失败", "=" + e.toString());
        }
        return channel;
    }


}
