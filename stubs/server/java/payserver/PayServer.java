// Replacement for the payment server, which cannot be had here: a small working server on
// loopback (okhttp's mockwebserver) that serves every host the app names over HTTPS, in HTTP/1.1.
// The app reaches it through settings alone: the JVM's https proxy points here, and TrustSetup made
// the trust store that trusts its certificate. Its data is courses.json; its images are placeholders.
//
// It answers in the app's envelope ({"code":0,"data":...} or a non-zero code with a msg):
//   POST <env>/price-web/order/rights                  the course's base card and rights cards
//   POST <csu>/api/csu/young-app/order/create          a new order for the chosen rights card
//   GET  <env>/vipcourse/client/app/pay/channel?...    the course's protocol and pay channels
//   GET  <env>/vipcourse/payorder/<openid>/<no>/<type> pay data: 0 Alipay, 1 WeChat
//   GET  <env>/vipcourse/order/<no>                    the order state: 2 with the QR code once paid
//   GET  <img>/images/<name>                           the images that courses.json names
// A free order is paid at once, unless its course has closed its sign-up. Any other order is
// paid only when the payment provider says so: here, a test's own call to payOrder. A test can
// also have the next response on a path break off halfway through its body (cutNextBody).
package payserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayServer extends Dispatcher {
    private static PayServer instance;

    private final JSONObject data;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger orderCount = new AtomicInteger();
    private volatile String cutPath;

    /** One request as it reached the server: its host, method, path and query, headers and body. */
    public static class Request {
        public final String host;
        public final String method;
        public final HttpUrl url;
        public final Headers headers;
        public final String body;

        Request(String host, String method, HttpUrl url, Headers headers, String body) {
            this.host = host;
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }
    }

    private static class Order {
        final String orderNo;
        final String openid;
        final String courseCode;
        final double price;
        volatile boolean paid;

        Order(String orderNo, String openid, String courseCode, double price) {
            this.orderNo = orderNo;
            this.openid = openid;
            this.courseCode = courseCode;
            this.price = price;
        }
    }

    private PayServer() throws JSONException {
        data = new JSONObject(resourceText("courses.json"));
    }

    /** Starts the server once and points the JVM's https proxy at it. */
    public static synchronized PayServer start() throws Exception {
        if (instance == null) {
            PayServer payServer = new PayServer();
            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            MockWebServer server = new MockWebServer();
            server.setDispatcher(payServer);
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            server.useHttps(serverCertificates().sslSocketFactory(), true);
            server.start();
            System.setProperty("https.proxyHost", server.getHostName());
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
            instance = payServer;
        }
        return instance;
    }

    private static HandshakeCertificates serverCertificates() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(TrustSetup.KEY_STORE))) {
            keys.load(in, TrustSetup.PASSWORD);
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("payserver");
        PrivateKey key = (PrivateKey) keys.getKey("payserver", TrustSetup.PASSWORD);
        HeldCertificate held = new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
        return new HandshakeCertificates.Builder().heldCertificate(held).build();
    }

    /** The payment provider tells the server that this order is paid. */
    public void payOrder(String orderNo) {
        orders.get(orderNo).paid = true;
    }

    /** The next response whose path starts with pathPrefix breaks off halfway through its body. */
    public void cutNextBody(String pathPrefix) {
        cutPath = pathPrefix;
    }

    /** The requests that reached the server, in order. */
    public List<Request> requests() {
        return requests;
    }

    /** The proxy's CONNECT is answered by turning the tunnel into TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest recorded) {
        if (recorded.getMethod().equals("CONNECT")) {
            return peek();
        }
        // The app's URLs may hold a doubled slash.
        String host = recorded.getHeader("Host").replaceFirst(":\\d+$", "");
        HttpUrl url = HttpUrl.get("https://" + host + recorded.getPath().replaceAll("/{2,}", "/"));
        Request request = new Request(host, recorded.getMethod(), url, recorded.getHeaders(), recorded.getBody().readUtf8());
        requests.add(request);
        MockResponse response = answer(request);
        if (cutPath != null && url.encodedPath().startsWith(cutPath)) {
            cutPath = null;
            response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        return response;
    }

    private MockResponse answer(Request request) {
        HttpUrl url = request.url;
        try {
            if (request.host.startsWith("img.")) {
                return image(url.encodedPath().substring(1));
            }
            String path = url.encodedPath();
            List<String> segments = url.pathSegments();
            if (path.equals("/price-web/order/rights")) {
                return rights(new JSONObject(request.body));
            } else if (path.equals("/api/csu/young-app/order/create")) {
                return createOrder(new JSONObject(request.body), request.headers.get("X-CSU-TOKEN"));
            } else if (path.equals("/vipcourse/client/app/pay/channel")) {
                return payChannels(url);
            } else if (path.startsWith("/vipcourse/payorder/") && segments.size() == 5) {
                return payData(segments.get(2), segments.get(3), segments.get(4));
            } else if (path.startsWith("/vipcourse/order/") && segments.size() == 3) {
                return orderState(segments.get(2));
            }
            return error(404, "接口不存在: " + path);
        } catch (JSONException e) {
            return error(400, "请求参数错误");
        }
    }

    private MockResponse rights(JSONObject body) throws JSONException {
        JSONObject course = course(body.optString("courseCode"));
        if (course == null) {
            return error(1001, "课程不存在");
        }
        JSONObject base = course.getJSONObject("base");
        JSONObject baseAmount = new JSONObject()
                .put("code", base.getInt("code"))
                .put("price", course.getDouble("price"))
                .put("amount", base.getDouble("amount"))
                .put("courseName", course.getString("courseName"));
        return ok(new JSONObject().put("baseAmount", baseAmount).put("rightsAmountList", course.getJSONArray("rights")));
    }

    private MockResponse createOrder(JSONObject body, String token) throws JSONException {
        if (token == null || token.isEmpty()) {
            return error(401, "登录已失效，请重新登录");
        }
        String courseCode = body.optString("courseCode");
        JSONObject course = course(courseCode);
        if (course == null) {
            return error(1001, "课程不存在");
        }
        double price = chosenCard(course, body.optInt("checkedRightsCode")).getDouble("amount");
        String orderNo = String.format("QCB%08d", orderCount.incrementAndGet());
        Order order = new Order(orderNo, "openid_" + body.optString("user_id"), courseCode, price);
        int orderType = price == 0 ? 0 : 1;
        order.paid = orderType == 0 && course.optBoolean("signUpOpen", true);
        orders.put(orderNo, order);
        return ok(new JSONObject()
                .put("orderNo", orderNo)
                .put("orderType", orderType)
                .put("openid", order.openid)
                .put("price", price)
                .put("courseCode", courseCode));
    }

    /** The rights card with the checked code, or else the base card. */
    private static JSONObject chosenCard(JSONObject course, int checkedRightsCode) throws JSONException {
        JSONArray rights = course.getJSONArray("rights");
        for (int i = 0; i < rights.length(); i++) {
            if (rights.getJSONObject(i).getInt("code") == checkedRightsCode) {
                return rights.getJSONObject(i);
            }
        }
        return course.getJSONObject("base");
    }

    private MockResponse payChannels(HttpUrl url) throws JSONException {
        String courseCode = url.queryParameter("courseCode");
        JSONObject course = course(courseCode);
        if (course == null) {
            return error(1001, "课程不存在");
        }
        String orderNo = url.queryParameter("no");
        if (orderNo != null && (!orders.containsKey(orderNo) || !orders.get(orderNo).courseCode.equals(courseCode))) {
            return error(1002, "订单不存在");
        }
        return ok(new JSONObject().put("protocol", course.getString("protocol")).put("payChannel", course.getJSONArray("channels")));
    }

    private MockResponse payData(String openid, String orderNo, String payType) throws JSONException {
        Order order = orders.get(orderNo);
        if (order == null || !order.openid.equals(openid)) {
            return error(1002, "订单不存在");
        }
        String subject = course(order.courseCode).getString("courseName");
        if (payType.equals("0")) {
            String orderString = "out_trade_no=" + order.orderNo + "&total_amount=" + order.price + "&subject=" + subject;
            return ok(new JSONObject().put("payUrl", new JSONObject().put("body", orderString).toString()));
        } else if (payType.equals("1")) {
            JSONObject wechat = data.getJSONObject("wechat");
            String nonceStr = Integer.toHexString(order.orderNo.hashCode());
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepayId = "wx" + order.orderNo;
            String sign = sha256(wechat.getString("appId") + wechat.getString("partnerId") + prepayId + nonceStr + timeStamp);
            return ok(new JSONObject()
                    .put("appId", wechat.getString("appId"))
                    .put("partnerId", wechat.getString("partnerId"))
                    .put("prepayId", prepayId)
                    .put("packageValue", "Sign=WXPay")
                    .put("nonceStr", nonceStr)
                    .put("timeStamp", timeStamp)
                    .put("sign", sign));
        }
        return error(1004, "不支持的支付方式");
    }

    private MockResponse orderState(String orderNo) throws JSONException {
        Order order = orders.get(orderNo);
        if (order == null) {
            return error(1002, "订单不存在");
        }
        JSONObject state = new JSONObject().put("orderNo", orderNo).put("status", order.paid ? 2 : 1);
        if (order.paid) {
            state.put("qrCode", course(order.courseCode).getString("qrCode"));
        }
        return ok(state);
    }

    private MockResponse image(String path) {
        InputStream in = PayServer.class.getResourceAsStream(path);
        if (in == null) {
            return new MockResponse().setResponseCode(404);
        }
        try (InputStream image = in) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().readFrom(image));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private JSONObject course(String courseCode) throws JSONException {
        return data.getJSONObject("courses").optJSONObject(courseCode);
    }

    private static MockResponse ok(JSONObject payload) throws JSONException {
        return json(new JSONObject().put("code", 0).put("data", payload));
    }

    private static MockResponse error(int code, String msg) {
        try {
            return json(new JSONObject().put("code", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static String resourceText(String name) {
        try (Scanner scanner = new Scanner(PayServer.class.getResourceAsStream(name), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
