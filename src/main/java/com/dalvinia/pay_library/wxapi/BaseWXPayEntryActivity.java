/*
 * Passes each launching intent to the WeChat API of the request in flight, and the SDK then calls
 * onResp. A pay answer's error code goes on to WechatPayAPI, and the activity finishes either way.
 */
package com.dalvinia.pay_library.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvinia.pay_library.WechatPayAPI;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调: WeChat starts the app's wxapi.WXPayEntryActivity, which extends this, with its
 * answer to the pay request.
 */
public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WechatPayAPI.getInstance().getWXApi();
        // When no request was sent, or the SDK cannot handle the intent, the activity closes at
        // once, because no callback would arrive to finish it.
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatPayAPI.getInstance().onResp(resp.errCode);
        }
        finish();
    }
}
