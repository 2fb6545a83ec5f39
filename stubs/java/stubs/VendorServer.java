/*
 * Every request goes through handle, which drops the port from Host and logs "host path" to
 * requests. It then answers 503 for a host in down, stores /uplog bodies, returns the build for
 * the version files, or passes the JSON body to answer. A body that isn't a JSON object, or lacks
 * a key that answer reads, gets 400. answer sends update=true to any request carrying a version
 * below min_version, on every path but /info. A code stays in codes until /vc_login consumes it
 * and issues a new cert, and /order then needs that phone and cert. reset() must find
 * vendor.properties, and start() also needs server.p12 under stubs.out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's servers, which can't be had here: one HTTPS server on 127.0.0.1,
 * ports 443 and 4443, that stubs/hosts points the vendor's names at. Its answers come from the
 * requests, its settings (stubs/vendor.properties) and its own state: verification codes,
 * accounts, orders and uploaded logs. No order is ever paid here, so no expiry is ever extended,
 * and it can't ask Google Play about a purchase token, so it refuses every one.
 * A host named in {@link #down} answers 503, as an unreachable server would.
 * Run by the tests and the start in the Robolectric JVM (Conscrypt's TLS there), or by hand:
 * java -cp ... stubs.VendorServer
 */
public class VendorServer {
    public static final Properties settings = new Properties();
    public static final Set<String> down = Collections.synchronizedSet(new HashSet<>());
    /** phone -> the last code sent to it */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** phone -> {cert, expiry in ms} */
    public static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** order id -> order string, none of them paid */
    public static final Map<String, String> orders = new ConcurrentHashMap<>();
    /** "host path" of each request, in order */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** log tag -> the last log uploaded under it */
    public static final Map<String, String> uploads = new ConcurrentHashMap<>();

    private static final SecureRandom random = new SecureRandom();
    private static final String[][] PRICES = {{"1m", "29.00"}, {"3m", "79.00"}, {"6m", "149.00"}, {"12m", "239.00"}};
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start(null);
        System.out.println("vendor server on 127.0.0.1:443 and :4443");
    }

    /** Starts once per JVM; provider is the TLS provider to use ("Conscrypt" under Robolectric), or null. */
    public static synchronized void start(String provider) throws Exception {
        if (started) {
            return;
        }
        reset();
        String out = System.getProperty("stubs.out", "target/stubs");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(out, "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int port : new int[] {443, 4443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "vendor-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", VendorServer::handle);
            server.start();
        }
        started = true;
    }

    /** Reloads the settings and brings every host back up. */
    public static void reset() throws IOException {
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir", "stubs"), "vendor.properties"))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        down.clear();
        requests.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(host + " " + path);
        int status = 200;
        String answer;
        try {
            if (down.contains(host)) {
                status = 503;
                answer = "down";
            } else if (path.equals("/uplog")) {
                String query = exchange.getRequestURI().getQuery();
                uploads.put(query == null ? "" : query.replaceFirst("^tag=", ""), body);
                answer = "ok";
            } else if (path.equals("/version.json") || path.equals("/version-manual.json")) {
                answer = new JSONObject().put("version", settings.getProperty("build")).toString();
            } else {
                answer = answer(path, new JSONObject(body)).toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject answer(String path, JSONObject request) throws JSONException, IOException {
        JSONObject result = new JSONObject();
        // a request from an app older than the API it needs is told to update
        if (!path.equals("/info") && request.has("version")
                && request.getLong("version") < Long.parseLong(settings.getProperty("min_version"))) {
            return result.put("update", "true");
        }
        switch (path) {
            case "/info": {
                long build = Long.parseLong(request.optString("build", "0"));
                result.put("servers", settings.getProperty("servers"));
                result.put("isp", settings.getProperty("isp"));
                for (String key : new String[] {"s01", "nncs1", "nncs2"}) {
                    result.put(key, settings.getProperty(key));
                }
                result.put("update", build < Long.parseLong(settings.getProperty("build")) ? "true" : "false");
                result.put("message", settings.getProperty("message", ""));
                return result;
            }
            case "/verify_code": {
                String phone = request.getString("phone");
                String sign = md5(phone + "_" + request.getString("time")).substring(0, 6);
                if (!sign.equals(request.optString("sign"))) {
                    return result.put("error", "签名错误");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                String line = "SMS to " + phone + ": verification code " + code;
                System.out.println(line);
                writeOut("sms.txt", line + "\n");
                return result.put("error", "");
            }
            case "/vc_login": {
                String phone = request.getString("phone");
                if (!request.getString("code").equals(codes.get(phone))) {
                    return result.put("error", "验证码错误");
                }
                codes.remove(phone);
                String[] account = accounts.get(phone);
                String expiry = account == null ? "0" : account[1];
                String cert = new BigInteger(128, random).toString(16);
                accounts.put(phone, new String[] {cert, expiry});
                return result.put("error", "").put("cert", cert).put("expiry_time", expiry);
            }
            case "/order": {
                String[] account = accounts.get(request.optString("phone"));
                if (account == null || !account[0].equals(request.optString("cert"))) {
                    return result.put("error", "账号验证失败, 请重新登录");
                }
                String orderInfo = "";
                if ("get".equals(request.optString("method"))) {
                    String product = request.optString("product");
                    String price = null;
                    for (String[] p : PRICES) {
                        if (p[0].equals(product)) {
                            price = p[1];
                        }
                    }
                    if (price == null) {
                        return result.put("error", "无效的商品");
                    }
                    String orderId = new BigInteger(64, random).toString(16);
                    orderInfo = "out_trade_no=" + orderId + "&subject=" + product + "&total_amount=" + price
                            + "&platform=" + request.optString("platform");
                    orders.put(orderId, orderInfo);
                }
                return result.put("order_info", orderInfo).put("expiry_time", account[1]);
            }
            case "/purchase":
                return result.put("error_string",
                        "Purchase not verified: the server can't check this token with Google Play");
            default:
                return result.put("error", "unknown path " + path);
        }
    }

    private static void writeOut(String name, String text) throws IOException {
        try (FileOutputStream os = new FileOutputStream(new File(System.getProperty("stubs.out", "target/stubs"), name), true)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
