/*
 * STAND-IN for the lock maker's cloud, which commands locks and cannot be had here. A small HTTP
 * server on a free loopback port that answers the SDK's /OpenApi and /v0 requests from a users
 * file, checks each request's SignData by the SDK's own rule (the /OpenApi paths take the product
 * key), and always refuses the product-key licence check. Start it in-process (tests) or with main(usersFile).
 */
package com.dorsario.lock.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {
    private static final String APP_SECRET = "YOUR_SIGN_SECRET";
    private final JsonArray users;
    private final List<JsonElement> uploadedLogs = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public CloudServer(File usersFile) throws IOException {
        users = JsonParser.parseString(new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(new File(args.length > 0 ? args[0] : "stubs/cloud-users.json"));
        cloud.start();
        System.out.println("cloud stand-in at " + cloud.url());
    }

    public CloudServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths requested so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(paths);
    }

    /** The open-log items uploaded so far. */
    public synchronized List<JsonElement> uploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        synchronized (this) {
            paths.add(path);
            answer = signed(params) && (params.containsKey("ProductKey") || !path.startsWith("/OpenApi"))
                    ? answer(path, params) : result(-10, "SignData is wrong", null);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The SDK's rule: sorted key=value pairs joined by '&', then the secret, lower case, MD5. */
    private static boolean signed(Map<String, String> params) {
        String[] keys = params.keySet().stream().filter(k -> !k.equals("SignData") && !k.isEmpty()).toArray(String[]::new);
        Arrays.sort(keys, String::compareToIgnoreCase);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(params.get(key));
        }
        text.append(params.containsKey("ProductKey") ? params.get("ProductKey") : APP_SECRET);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString().equals(params.get("SignData"));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject answer(String path, Map<String, String> params) {
        if (path.equals("/OpenApi/Authorization/CheckProductKey") || path.equals("/v0/Auth/CheckAuth")) {
            return result(-1, "AppKey is not available", null);
        }
        if (path.equals("/OpenApi/Upload/OpenLog") || path.equals("/v0/Lock/UploadLog")) {
            JsonArray items = JsonParser.parseString(params.getOrDefault("Items", "[]")).getAsJsonArray();
            items.forEach(uploadedLogs::add);
            JsonObject data = new JsonObject();
            data.addProperty("Count", items.size());
            return result(0, "ok", data);
        }
        JsonObject user = user("AccessToken", params.get("AccessToken"));
        if (user == null) {
            return result(-2, "AccessToken is not valid", null);
        }
        JsonArray keys = user.getAsJsonArray("Keys");
        switch (path) {
            case "/OpenApi/Authorization/GetUserAuth":
                return result(0, "ok", keys);
            case "/OpenApi/Control/Remote": {
                JsonObject key = key(keys, "AuthId", params.get("AuthId"));
                if (key == null || !device(key).get("Mac").getAsString().equals(params.get("Mac"))) {
                    return result(-3, "no such key", null);
                }
                return (device(key).get("FunctionBits").getAsInt() & 0x04) != 0
                        ? result(0, "opened", null) : result(-4, "the lock has no remote open", null);
            }
            case "/OpenApi/Authorization/OncePassword": {
                for (JsonElement element : keys) {
                    JsonObject device = device(element.getAsJsonObject());
                    if (device.get("DeviceId").getAsString().equals(params.get("DeviceId"))
                            && device.get("Mac").getAsString().equals(params.get("Mac"))) {
                        JsonObject data = new JsonObject();
                        data.addProperty("Password", String.format("%06d", random.nextInt(1000000)));
                        data.add("Location", device.get("Location"));
                        data.add("Mac", device.get("Mac"));
                        data.addProperty("ExpiredTime", System.currentTimeMillis() / 1000 + 600);
                        return result(0, "ok", data);
                    }
                }
                return result(-3, "no such key", null);
            }
            case "/OpenApi/Authorization/SecondAuth": {
                JsonObject key = key(keys, "AuthId", params.get("AuthId"));
                JsonObject other = user("Phone", params.get("Mobile"));
                if (key == null || other == null) {
                    return result(-3, key == null ? "no such key" : "no such user", null);
                }
                JsonObject copy = key.deepCopy();
                JsonObject auth = copy.getAsJsonObject("AuthInfo");
                auth.addProperty("AuthId", key.getAsJsonObject("AuthInfo").get("AuthId").getAsString() + "-" + params.get("Mobile")
                        + "-" + other.getAsJsonArray("Keys").size());
                auth.addProperty("IsSecond", 1);
                long end = Long.parseLong(params.get("EndTime"));
                auth.addProperty("TimeLimit", end == 0 ? 0 : 1);
                auth.remove("Time");
                if (end != 0) {
                    JsonObject time = new JsonObject();
                    time.addProperty("StartTime", Long.parseLong(params.get("StartTime")));
                    time.addProperty("EndTime", end);
                    JsonArray times = new JsonArray();
                    times.add(time);
                    auth.add("Time", times);
                }
                other.getAsJsonArray("Keys").add(copy);
                return result(0, "shared", null);
            }
            case "/v0/Lock/RemoteOpen":
                for (JsonElement element : keys) {
                    if (device(element.getAsJsonObject()).get("Mac").getAsString().equals(params.get("MacAddress"))) {
                        return result(0, "opened", null);
                    }
                }
                return result(-3, "no such lock", null);
            default:
                return result(-404, "unknown path " + path, null);
        }
    }

    private JsonObject user(String field, String value) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (value != null && value.equals(user.get(field).getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject key(JsonArray keys, String field, String value) {
        for (JsonElement element : keys) {
            JsonObject key = element.getAsJsonObject();
            if (key.getAsJsonObject("AuthInfo").get(field).getAsString().equals(value)) {
                return key;
            }
        }
        return null;
    }

    private static JsonObject device(JsonObject key) {
        return key.getAsJsonObject("DeviceInfo");
    }

    private static JsonObject result(int code, String message, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("ErrorCode", code);
        result.addProperty("Message", message);
        result.add("Data", data);
        return result;
    }
}
