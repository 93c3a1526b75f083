package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Jedflix API server and its support panel, on this machine's loopback address.
 * Devices are kept by credential. The API (/api/) answers enroll, config, heartbeat, watch, events
 * and history-consent; the panel (/panel/) approves, rejects or revokes a reference with its
 * packages, issues credentials, changes the API's versions and shows what each device sent.
 */
public final class ApiServer {
    static final class Device {
        final String reference;
        String status = "pending";
        JSONArray playlists = new JSONArray();
        int consentVersion;
        boolean history;
        final JSONObject received = new JSONObject();
        Device(String reference) { this.reference = reference; }
    }

    private final HttpServer http;
    private final Map<String, Device> devices = new HashMap<>();
    private final JSONObject versions = new JSONObject();
    private final SecureRandom random = new SecureRandom();

    public ApiServer() throws Exception {
        versions.put("history_capture_version", 2).put("connection_quality_version", 1)
                .put("support_report_version", 1).put("playlist_report_version", 1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", exchange -> answer(exchange, true));
        http.createContext("/panel/", exchange -> answer(exchange, false));
        http.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "api-stub"); thread.setDaemon(true); return thread; }));
        http.start();
    }

    /** The address to put in mConfig.mApiUrl. */
    public String api() { return base() + "api/"; }

    private String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    /** Calls the panel over HTTP, as the support staff would. */
    public JSONObject panel(String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "panel/" + action).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        if (connection.getResponseCode() != 200) throw new IOException("panel " + action + ": HTTP " + connection.getResponseCode());
        return new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private void answer(HttpExchange exchange, boolean api) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] raw = read(exchange.getRequestBody());
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().substring(api ? 5 : 7);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = api ? api(authorization == null || !authorization.startsWith("Bearer ") ? "" : authorization.substring(7), path, body) : support(path, body);
            }
            if (reply.has("http_status")) status = (Integer) reply.remove("http_status");
        } catch (Exception malformed) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte item : raw) out.append(String.format(Locale.US, "%02x", item & 0xFF));
        return out.toString();
    }

    private static JSONObject refuse(int status) throws Exception { return new JSONObject().put("http_status", status); }

    private JSONObject history(Device device) throws Exception {
        return new JSONObject(versions.toString()).put("consent_version", device.consentVersion).put("history_enabled", device.history);
    }

    private JSONObject api(String credential, String path, JSONObject body) throws Exception {
        Device device = devices.get(credential);
        if (path.equals("enroll")) {
            if (!credential.matches("[a-f0-9]{64}")) return refuse(401);
            if (device == null) {
                devices.put(credential, device = new Device(hex(8).toUpperCase(Locale.US)));
                device.received.put("enroll", body);
            }
            return new JSONObject().put("status", device.status).put("reference", device.reference);
        }
        if (device == null || !device.status.equals("approved")) return refuse(401);
        switch (path) {
            case "config": return history(device).put("playlists", device.playlists);
            case "history-consent":
                if (body.getInt("expected_version") != device.consentVersion) return refuse(409);
                device.consentVersion++;
                device.history = body.getBoolean("enabled");
                if (!device.history) device.received.remove("watch");
                return history(device).put("ok", true);
            case "watch":
                if (!device.history) return refuse(409);
            case "heartbeat":
            case "events":
                JSONArray list = device.received.optJSONArray(path);
                if (list == null) device.received.put(path, list = new JSONArray());
                list.put(body);
                return history(device).put("ok", true);
            default: return refuse(404);
        }
    }

    private JSONObject support(String action, JSONObject body) throws Exception {
        if (action.equals("devices")) {
            JSONObject all = new JSONObject();
            for (Device device : devices.values()) all.put(device.reference, history(device).put("status", device.status).put("playlists", device.playlists).put("received", device.received));
            return all;
        }
        if (action.equals("versions")) {
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) { String key = keys.next(); versions.put(key, body.get(key)); }
            return new JSONObject(versions.toString());
        }
        if (action.equals("issue")) {
            String credential = hex(32);
            Device device = new Device(hex(8).toUpperCase(Locale.US));
            device.status = "approved";
            device.playlists = body.optJSONArray("playlists") == null ? new JSONArray() : body.getJSONArray("playlists");
            devices.put(credential, device);
            return new JSONObject().put("credential", credential).put("reference", device.reference);
        }
        String status = action.equals("approve") ? "approved" : action.equals("reject") ? "rejected" : action.equals("revoke") ? "revoked" : null;
        if (status == null) return refuse(404);
        for (Device device : devices.values()) {
            if (!device.reference.equals(body.optString("reference"))) continue;
            device.status = status;
            if (body.has("playlists")) device.playlists = body.getJSONArray("playlists");
            return new JSONObject().put("reference", device.reference).put("status", status);
        }
        return refuse(404);
    }
}
