package com.valrito.qingchunban_app.wxapi;

import com.dalvinia.pay_library.wxapi.BaseWXPayEntryActivity;

/**
 * 微信支付回调
 *
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
