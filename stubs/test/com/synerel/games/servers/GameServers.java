package com.synerel.games.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the game's order server (orders.example, HTTP on 127.0.0.1:80) and the WeChat API
 * (api.weixin.qq.com, api.mch.weixin.qq.com, HTTPS on 127.0.0.1:443, with the certificate that the
 * build makes and the tests' JVM trusts); stubs/hosts points those names here.
 * Every answer is computed from the request.
 */
public class GameServers {
    private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private final HttpServer orders;
    private final HttpsServer wechat;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int ordersMade = 0;
    private int tokensIssued = 0;

    private GameServers() throws IOException {
        orders = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        orders.createContext("/aippGenOrder.aspx", this::genOrder);
        wechat = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        wechat.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        wechat.createContext("/sns/oauth2/access_token", json(this::accessToken));
        wechat.createContext("/sns/oauth2/refresh_token", json(this::refreshToken));
        wechat.createContext("/sns/userinfo", json(this::userInfo));
        wechat.createContext("/pay/unifiedorder", this::unifiedOrder);
        orders.start();
        wechat.start();
    }

    public static GameServers start() throws IOException {
        return new GameServers();
    }

    public void stop() {
        orders.stop(0);
        wechat.stop(0);
    }

    public synchronized int ordersMade() {
        return ordersMade;
    }

    private synchronized void genOrder(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        for (String field : new String[] {"UserID", "GameID", "Price", "ProductID"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                answer(exchange, 400, "<html><body>Bad order: " + field + "</body></html>");
                return;
            }
        }
        answer(exchange, 200, String.valueOf(1000 + ++ordersMade));
    }

    private Map<String, Object> accessToken(Map<String, String> query) {
        String code = query.getOrDefault("code", "");
        // Any non-empty code is accepted here, and no app id or secret is read, unlike the WeChat
        // API, which also checks the app id and secret.
        return code.isEmpty() ? error(40029, "invalid code") : issueTokens("openid-" + code);
    }

    private Map<String, Object> refreshToken(Map<String, String> query) {
        String openid = refreshTokens.get(query.get("refresh_token"));
        return openid == null ? error(40030, "invalid refresh_token") : issueTokens(openid);
    }

    private Map<String, Object> issueTokens(String openid) {
        tokensIssued++;
        String access = "access-" + tokensIssued;
        String refresh = "refresh-" + tokensIssued;
        accessTokens.put(access, openid);
        refreshTokens.put(refresh, openid);
        // Tokens issued in this stub never expire despite expires_in, unlike the WeChat API, whose
        // access tokens stop working after that many seconds.
        return Map.of("access_token", access, "expires_in", 7200, "refresh_token", refresh,
                "openid", openid, "scope", "snsapi_userinfo");
    }

    private Map<String, Object> userInfo(Map<String, String> query) {
        String openid = query.get("openid");
        if (openid == null || !openid.equals(accessTokens.get(query.get("access_token")))) {
            return error(40001, "invalid access_token");
        }
        // Only openid and nickname come back in this stub, while the WeChat API's user-info answer
        // has more fields, such as headimgurl.
        return Map.of("openid", openid, "nickname", "Player " + openid.substring("openid-".length()));
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("errcode", code, "errmsg", message);
    }

    private synchronized void unifiedOrder(HttpExchange exchange) throws IOException {
        Map<String, String> order = new HashMap<>();
        Matcher field = XML_FIELD.matcher(body(exchange));
        while (field.find()) {
            order.put(field.group(1), field.group(2));
        }
        StringBuilder xml = new StringBuilder("<xml><return_code>SUCCESS</return_code>");
        // No sign field is checked in this stub, unlike WeChat Pay's unified order, which refuses
        // a request whose signature does not match.
        if (!order.getOrDefault("total_fee", "").matches("0*[1-9][0-9]*")) {
            xml.append("<result_code>FAIL</result_code><err_code>PARAM_ERROR</err_code>")
                    .append("<err_code_des>total_fee must be a positive number</err_code_des>");
        } else {
            xml.append("<result_code>SUCCESS</result_code><appid>").append(order.get("appid"))
                    .append("</appid><mch_id>").append(order.get("mch_id"))
                    .append("</mch_id><prepay_id>prepay-").append(order.get("out_trade_no")).append("</prepay_id>");
        }
        answer(exchange, 200, xml.append("</xml>").toString());
    }

    private HttpHandler json(Function<Map<String, String>, Map<String, Object>> answer) {
        return exchange -> {
            Map<String, Object> json;
            synchronized (this) {
                json = answer.apply(parse(exchange.getRequestURI().getRawQuery()));
            }
            answer(exchange, 200, new JSONObject(json).toString());
        };
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
