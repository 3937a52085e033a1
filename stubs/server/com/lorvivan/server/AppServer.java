/*
 * Stand-in for the app's server, which can't be had here. It keeps its users in memory (phone and
 * password), "sends" a code to a phone by printing it (standing in for the SMS service), signs in by
 * password (type 1) or by code (type 2), registers and resets passwords against the code, and answers
 * the start-up switch: getWebURL with the SDResult JSON AES-encrypted under the app's key, or an empty
 * body when no URL is set; getWebURL1 with WebURLCXX JSON. Refusals answer code 400 and a msg.
 *
 * Run: java stubs/server/com/lorvivan/server/AppServer.java [port [url]]   (port 8866 by default)
 */
package com.lorvivan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    private static final String KEY = "lorvivan#aes#key";
    /** The page the start-up switch names, or null for none; status goes with it. */
    public volatile String url;
    public volatile int status = 1;
    /** When true, getWebURL fails (HTTP 500), so the app asks the second form. */
    public volatile boolean firstFormDown;
    /** The last code sent to each phone: what the SMS would carry. */
    public final Map<String, String> codes = new HashMap<>();
    private final List<String> phones = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public AppServer(int port, String url) throws IOException {
        this.url = url;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts serving; returns the port. */
    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String phone = form.getOrDefault("phone", "");
        String answer;
        int httpStatus = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/getWebURL":
                answer = url == null ? "" : encrypt("{\"status\":" + status + ",\"url\":\"" + url + "\"}");
                if (firstFormDown) httpStatus = 500;
                break;
            case "/getWebURL1":
                answer = "{\"code\":200,\"data\":{\"status\":" + (url == null ? 0 : status)
                        + ",\"url\":\"" + (url == null ? "" : url) + "\"}}";
                break;
            case "/sendCode":
                if (!phone.matches("1\\d{10}")) {
                    answer = refuse("手机号格式不正确");
                } else {
                    codes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
                    System.out.println("SMS to " + phone + ": " + codes.get(phone));
                    answer = ok("验证码已发送", null);
                }
                break;
            case "/register":
                answer = !codeMatches(form) ? refuse("验证码错误") : phones.contains(phone) ? refuse("该手机号已注册")
                        : setPassword(phone, form.get("password"), "注册成功");
                break;
            case "/resetPassword":
                answer = !codeMatches(form) ? refuse("验证码错误") : !phones.contains(phone) ? refuse("该手机号未注册")
                        : setPassword(phone, form.get("password"), "修改密码成功");
                break;
            case "/login":
                boolean byCode = "2".equals(form.get("type"));
                if (!phones.contains(phone)) {
                    answer = refuse("该手机号未注册");
                } else if (byCode ? !codeMatches(form) : !passwords.get(phone).equals(form.get("password"))) {
                    answer = refuse(byCode ? "验证码错误" : "密码错误");
                } else {
                    answer = ok("登录成功", "{\"id\":" + (phones.indexOf(phone) + 1) + ",\"phone\":\"" + phone + "\"}");
                }
                break;
            default:
                answer = "";
                httpStatus = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(httpStatus, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean codeMatches(Map<String, String> form) {
        String sent = codes.get(form.get("phone"));
        return sent != null && sent.equals(form.get("code"));
    }

    private String setPassword(String phone, String password, String msg) {
        if (!phones.contains(phone)) phones.add(phone);
        passwords.put(phone, password);
        codes.remove(phone);
        return ok(msg, null);
    }

    private static String ok(String msg, String data) {
        return "{\"code\":200,\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    private static String refuse(String msg) {
        return "{\"code\":400,\"msg\":\"" + msg + "\"}";
    }

    private static String encrypt(String json) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8866, args.length > 1 ? args[1] : null);
        System.out.println("App server stand-in on port " + server.start() + ", start-up URL: " + server.url);
    }
}
