/*
 * Stand-in for the web hosts the code names (not rebuilt): pay.example, the game's order
 * server (billing: every order it makes is unpaid; only a test's own markPaid call pays one),
 * bookstore.k-touch.cn, the KPay client's download server, and smk.zaltedex.com, the SMK
 * plugin's version file and installer. One server on 127.0.0.1:80; stubs/hosts maps the three
 * names here. The installers it serves are the placeholder files under stubs/www.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class StandInServer {
    /** The key the order server shares with Alipay's POST_VERIFY_KEY. */
    private static final String POST_VERIFY_KEY = "YOUR_POST_VERIFY_KEY";
    private static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));
    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    private static final Properties catalogue = new Properties();
    private static boolean started;
    private static int orders;
    /** Whether smk.zaltedex.com serves its version file. */
    public static volatile boolean smkVersionServed = true;

    /** Starts the server once per JVM; a copy of this class in another Robolectric sandbox finds the port taken and goes on. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(DIR, "products.properties")), StandardCharsets.UTF_8)) {
            catalogue.load(reader);
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/alipay/requestOrderInfo.php", StandInServer::requestOrderInfo);
        server.createContext("/client/download", StandInServer::clientDownload);
        server.createContext("/android/version.json", StandInServer::smkVersion);
        server.createContext("/", StandInServer::file);
        server.start();
    }

    /** A test's own call: the order server answers this player's product as paid. */
    public static void markPaid(String deviceId, String gameIdentifier, String productIdentifier) {
        paid.add(deviceId + "/" + gameIdentifier + "/" + productIdentifier);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(encoded == null ? "" : encoded, StandardCharsets.UTF_8)) {
            params.put(pair.getName(), pair.getValue());
        }
        return params;
    }

    private static void requestOrderInfo(HttpExchange exchange) throws IOException {
        Map<String, String> in = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String deviceId = in.get("deviceId"), game = in.get("gameIdentifier"), product = in.get("productIdentifier");
        JSONObject out = new JSONObject();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((game + product + deviceId + POST_VERIFY_KEY).getBytes(StandardCharsets.UTF_8));
            String price = catalogue.getProperty(String.valueOf(product));
            String base = host(exchange) + "/alipay/";
            if (!String.format("%032X", new BigInteger(1, digest)).equals(in.get("md5"))) {
                out.put("status", "fail").put("statusDesc", "MD5_ERROR");
            } else if (price == null) {
                out.put("status", "fail").put("statusDesc", "PRODUCT_NOT_FOUND");
            } else if (paid.contains(deviceId + "/" + game + "/" + product)) {
                out.put("status", "fail").put("statusDesc", "PRODUCT_PAID");
            } else {
                String orderRef = String.valueOf(100000 + nextOrder());
                out.put("status", "ok").put("statusDesc", "ORDER_CREATED")
                        .put("merchantId", "88000000").put("orderRef", orderRef)
                        .put("currCode", "156").put("amount", price).put("payType", "N")
                        .put("nonce", Long.toHexString(System.nanoTime()))
                        .put("asiapayUrl", base + "payment.php?orderRef=" + orderRef)
                        .put("mpsMode", "NIL").put("lang", "C").put("payMethod", "ALIPAY")
                        .put("successUrl", base + "display/successurl.php")
                        .put("failUrl", base + "display/failurl.php")
                        .put("cancelUrl", base + "display/cancelurl.php");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized int nextOrder() {
        return ++orders;
    }

    private static void clientDownload(HttpExchange exchange) throws IOException {
        JSONObject out = new JSONObject();
        try {
            if ("1".equals(params(exchange.getRequestURI().getRawQuery()).get("type"))) {
                out.put("ResultCode", 200).put("ResultMsg", "OK").put("Data", new JSONObject()
                        .put("downUrl", host(exchange) + "/client/KPAY.apk"));
            } else {
                out.put("ResultCode", 400).put("ResultMsg", "unknown client type");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void smkVersion(HttpExchange exchange) throws IOException {
        if (!smkVersionServed) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String url = host(exchange) + "/android/smk-release.apk";
        send(exchange, 200, ("{\"version\":\"1.0\",\"url-release\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        File file = new File(new File(DIR, "www"), exchange.getRequestURI().getPath());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The address the request was sent to, as its Host header names it. */
    private static String host(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
