package com.valrito.android.wxapi;

import com.dalvinia.pay_library.wxapi.BaseWXPayEntryActivity;

/**
 * 微信支付回调
 *
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
