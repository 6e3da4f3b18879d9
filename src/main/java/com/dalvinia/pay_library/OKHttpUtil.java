/*
 * Sends asynchronous JSON POST and GET requests through one shared OkHttpClient, decodes each
 * response body to a string and hands it to a ResponeCallBack, and can cancel calls by tag or all
 * at once. getInstance fills the static client, mediaType and loading popup from the config model
 * held by RequestPayUtils, and the request methods read those static fields, so getInstance must
 * have run once with a config set before any request. A single non-dismissable loading popup is
 * kept in static state and is shown or hidden by posting to the config activity's UI thread, which
 * lets the OkHttp worker threads close it on failure.
 */
package com.dalvinia.pay_library;

import android.content.Context;
import android.graphics.Color;

import com.dalvinia.pay_library.okhttp.ResponeCallBack;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.widget.QuickPopup;

class OKHttpUtil {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile OKHttpUtil mInstance;
    private static final Object mLock = new Object();

    /**
     * Shared by every helper, including one returned before a config exists; null until the first
     * configured getInstance call builds it.
     */
    private static OkHttpClient client;
    private static MediaType mediaType;
    /**
     * Built from the application context once, either by getInstance or by showLoading, and reused
     * afterwards.
     */
    private static QuickPopup mQuickPopup;

    /**
     * Lazily builds the shared client on first use. The first call with a config needs its
     * activity to be non-null, and reads the log flag only once, so later config changes do not
     * rebuild the client. Before any config is set, a helper without a client is returned and not
     * kept; its cancels do nothing.
     */
    public static OKHttpUtil getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    if (RequestPayUtils.getConfigModel() == null) {
                        return new OKHttpUtil();
                    }
                    mediaType = MediaType.parse("application/json");
                    boolean enableLog = RequestPayUtils.getConfigModel().isEnableLog();
                    if (mQuickPopup == null) {
                        mQuickPopup = createLoading(RequestPayUtils.getConfigModel().getActivity().getApplicationContext());
                    }
                    if (enableLog) {
                        // BODY level logs the headers and full bodies of each request and
                        // response.
                        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
                        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
                    } else {
                        client = new OkHttpClient();
                    }

                    mInstance = new OKHttpUtil();
                }
            }
        }
        return mInstance;
    }

    private OKHttpUtil() {

    }

    /**
     * Android Post请求
     *
     * @param url  请求地址
     * @param json 请求参数
     */
    public void postOkhttpRequest(String url, String json, final boolean isToken, final String token, final String appId, final ResponeCallBack callback) {
        // Delegates with a null tag, so a request sent this way can't be singled out by
        // cancelTagRequest, only stopped by cancelAllRequest.
        postOkhttpRequest(url, json, callback, isToken, token, appId, null);
    }

    /**
     * Android Post请求
     *
     * @param url      请求地址
     * @param json     请求参数
     * @param callback 回调
     * @param tag      取消请求的标记
     */
    public void postOkhttpRequest(String url, String json, final ResponeCallBack callback, final boolean isToken, final String token, final String appId,
                                  Object tag) {
        // A null or empty string is replaced by an empty JSON object, so the server gets valid
        // JSON.
        if (json == null || json.equals("")) {
            json = "{}";
        }
        // The body is the raw JSON string typed application/json.
        RequestBody requestBody = RequestBody.create(mediaType, json);
        // With isToken, the token and appId travel in the X-CSU-TOKEN and X-CSU-APPID headers;
        // without it, neither is sent. The tag is stored on the request so the cancel methods can
        // match it later.
        Request request = isToken ?
                new Request.Builder()
                        .url(url)
                        .addHeader("X-CSU-TOKEN", token)
                        .addHeader("X-CSU-APPID", appId)
                        .post(requestBody)
                        .tag(tag)
                        .build()
                : new Request.Builder()
                .url(url)
                .post(requestBody)
                .tag(tag)
                .build();
        // Both callbacks run on an OkHttp worker thread, not the UI thread. Only the failure paths
        // dismiss the loading popup here.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dissmissLoading();
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status, including error codes, reaches callback.onResponse with the
                // body text. If reading the body throws, the response is closed and the callback
                // hears onFailure, as when the call fails.
                try {

                    ResponseBody responseBody = response.body();
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();


                    // The charset comes from the Content-Type header and falls back to UTF-8 when
                    // the header is absent or names no charset; for example, a type of
                    // application/json; charset=GBK is decoded as GBK.
                    Charset charset = StandardCharsets.UTF_8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(StandardCharsets.UTF_8);
                    }
                    String data = buffer.readString(charset);

                    callback.onResponse(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    response.close();
                    // Calling onFailure directly reuses the failure path, so the loading popup is
                    // dismissed and the callback gets e.toString().
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * Android Get请求
     *
     * @param url      请求地址
     * @param callback 回调
     */
    public void getOkhttpRequest(String url, final ResponeCallBack callback) {
        getOkhttpRequest(url, callback, null);
    }

    /**
     * Android Get请求
     *
     * @param url      请求地址
     * @param callback 回调
     * @param tag      请求标记
     */
    public void getOkhttpRequest(String url, final ResponeCallBack callback, Object tag) {
        // A plain GET that carries no extra headers; the tag is kept for cancellation.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .tag(tag)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dissmissLoading();
                callback.onFailure(e.toString());

            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read and decoded exactly as in the POST path above.
                try {
                    ResponseBody responseBody = response.body();
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();


                    Charset charset = StandardCharsets.UTF_8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(StandardCharsets.UTF_8);
                    }

                    String data = buffer.readString(charset);

                    callback.onResponse(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    response.close();
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * 取消请求
     *
     * @param tag 请求标记
     */
    public void cancelTagRequest(Object tag) {
        // A null tag cancels nothing.
        if (tag == null) {
            return;
        }
        if (client == null) {
            return;
        }
        // Both the queued and running lists are searched, since a tagged call may be waiting in
        // the dispatcher or already executing; matching uses equals on the stored tag.
        try {
            for (Call call : client.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag()))
                    call.cancel();
            }
            for (Call call : client.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag()))
                    call.cancel();
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the caller never sees it, but calls later
            // in the lists are left uncancelled.
            e.printStackTrace();
        }
    }

    /**
     * 取消所有请求
     */
    public void cancelAllRequest() {
        // A helper obtained before any config has no client, so this call does nothing.
        if (client == null) {
            return;
        }
        try {
            for (Call call : client.dispatcher().queuedCalls()) {
                call.cancel();
            }
            for (Call call : client.dispatcher().runningCalls()) {
                call.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup has a transparent background and no show or dismiss animation, and touches outside
     * it don't close it.
     */
    private static QuickPopup createLoading(Context context) {
        QuickPopupBuilder builder = QuickPopupBuilder.with(context)
                .contentView(R.layout.loading_dialog_layout);
        QuickPopup popup = new QuickPopup(context, builder);
        popup.setBackgroundColor(Color.TRANSPARENT);
        popup.setDismissAnimation(null);
        popup.setShowAnimation(null);
        popup.setOutSideDismiss(false);
        return popup;
    }

    /**
     * Returns silently when no config or activity is set; otherwise builds the popup if needed and
     * posts the show to the activity's UI thread.
     */
    public static void showLoading() {
        if (RequestPayUtils.getConfigModel() == null) {
            return;
        }
        if (RequestPayUtils.getConfigModel().getActivity() == null) {
            return;
        }
        if (mQuickPopup == null) {
            mQuickPopup = createLoading(RequestPayUtils.getConfigModel().getActivity().getApplicationContext());
        }
        // isShowing is checked on the calling thread before the show is posted.
        if (mQuickPopup != null && !mQuickPopup.isShowing()) {
            RequestPayUtils.getConfigModel().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mQuickPopup.showPopupWindow();
                }
            });
        }
    }

    /**
     * Called from OkHttp worker threads in the failure paths, so the dismiss is posted to the
     * config activity's UI thread; it does nothing when no config, activity or visible popup
     * exists.
     */
    public static void dissmissLoading() {
        if (RequestPayUtils.getConfigModel() == null) {
            return;
        }
        if (RequestPayUtils.getConfigModel().getActivity() == null) {
            return;
        }
        if (mQuickPopup != null && mQuickPopup.isShowing()) {
            RequestPayUtils.getConfigModel().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mQuickPopup.dismiss();
                }
            });

        }
    }
}
