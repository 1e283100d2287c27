package com.synerel.games.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's order server (orders.example, HTTP on 127.0.0.1:80; stubs/hosts points
 * the name here): POST /aippGenOrder.aspx answers a new order number, or an error page where a field
 * is missing or empty.
 */
public class GameServers {
    private final HttpServer orders;
    private int ordersMade = 0;

    private GameServers() throws IOException {
        orders = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        orders.createContext("/aippGenOrder.aspx", this::genOrder);
        orders.start();
    }

    public static GameServers start() throws IOException {
        return new GameServers();
    }

    public void stop() {
        orders.stop(0);
    }

    public synchronized int ordersMade() {
        return ordersMade;
    }

    private synchronized void genOrder(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : new String[] {"UserID", "GameID", "Price", "ProductID"}) {
            if (!"POST".equals(exchange.getRequestMethod()) || form.getOrDefault(field, "").isEmpty()) {
                answer(exchange, 400, "<html><body>Bad order: " + field + "</body></html>");
                return;
            }
        }
        answer(exchange, 200, String.valueOf(1000 + ++ordersMade));
    }

    static Map<String, String> parse(String query) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
