/*
 * Stand-in for the authentication server, which can't be had here: a small working server on the
 * plain JDK that keeps its authenticators in memory. Start it with
 *     java stubs/AuthServer.java 8080
 * Requests are POSTs of form fields; answers are plain text, one value a line.
 *     /time                           the server's clock in milliseconds
 *     /setup                          a new authenticator: serial, restore code and secret key
 *     /restore  serial, restore_code  the key of that authenticator; any other pair: HTTP 403
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {
    private static final String LETTERS_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final SecureRandom random = new SecureRandom();
    /** serial -> restore code and key */
    private final Map<String, String[]> authenticators = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        AuthServer auth = new AuthServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.createContext("/time", exchange -> answer(exchange, 200, String.valueOf(System.currentTimeMillis())));
        server.createContext("/setup", auth::setup);
        server.createContext("/restore", auth::restore);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Authentication server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void setup(HttpExchange exchange) throws IOException {
        String serial = random(12);
        String restoreCode = random(10);
        String key = random(20);
        authenticators.put(serial, new String[] {restoreCode, key});
        answer(exchange, 200, serial + "\n" + restoreCode + "\n" + key);
    }

    private void restore(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String[] authenticator = authenticators.get(String.valueOf(form.get("serial")));
        if (authenticator == null || !authenticator[0].equals(form.get("restore_code"))) {
            answer(exchange, 403, "unknown serial or restore code");
        } else {
            answer(exchange, 200, authenticator[1]);
        }
    }

    private String random(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
        }
        return text.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
