// Stand-in for every server the app calls (the main API, the new API, the comprehension and chat
// service with its speech-to-text, the image uploader, customer tracking and Google text-to-speech):
// one small HTTP server on 127.0.0.1 that keeps its state in memory (Store) and computes each answer
// from the request and that state. The app's hosts are sent here when the system property
// "readability.host" holds this server's base URL; paths stay as the app writes them.
package com.garreno.readability.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The system property that points the app's hard-coded hosts at this server. */
    public static final String HOST_PROPERTY = "readability.host";

    static final Gson GSON = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (d, t, c) -> new JsonPrimitive(d.toString()))
            .registerTypeAdapter(LocalDateTime.class, (JsonSerializer<LocalDateTime>) (d, t, c) -> new JsonPrimitive(d.toString()))
            .create();

    private static HttpServer server;
    private static String baseUrl;
    static Store store;
    private static final Deque<String> microphone = new ArrayDeque<>();
    private static final List<Route> routes = new ArrayList<>();

    private StubServer() {
    }

    /** Starts the server once (later calls return the same URL) and sets readability.host to it. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot listen", e);
            }
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            store = new Store(new Library(), baseUrl);
            AccountRoutes.register();
            ReadingRoutes.register();
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so that its dispatcher thread is a daemon too and never
            // keeps the JVM alive after the app runner or the tests end.
            Thread starter = new Thread(server::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.setProperty(HOST_PROPERTY, baseUrl);
        return baseUrl;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** Forgets every account, reader, log and setting (tests call it between cases). */
    public static synchronized void reset() {
        if (server == null) start();
        store = new Store(store.library, baseUrl);
        synchronized (microphone) {
            microphone.clear();
        }
    }

    /** The child speaks: the next speech-to-text request hears these words. */
    public static void say(String words) {
        synchronized (microphone) {
            microphone.add(words == null ? "" : words.trim());
        }
    }

    /** The words last said (and clears the microphone), or "" when nobody spoke. */
    static String hear() {
        synchronized (microphone) {
            String last = microphone.isEmpty() ? "" : microphone.peekLast();
            microphone.clear();
            return last;
        }
    }

    /** Moves the server's today by the given days (trial ends, day reports, streaks, tokens' lifetime). */
    public static void shiftDays(int days) {
        start();
        store.dayShift += days;
    }

    /** Makes every issued token expired: the next call that sends one answers 401. */
    public static void expireTokens() {
        start();
        synchronized (store) {
            store.tokens.clear();
        }
    }

    /** The child-id login (code and pin) the server gave a reader, as {code, pin}; null if unknown. */
    public static String[] childLogin(long chid) {
        start();
        synchronized (store) {
            Store.Reader r = store.readers.get(chid);
            return r == null ? null : new String[]{r.loginCode, r.pin};
        }
    }

    /** Sends a push message to the device of that push token, as the tracking service does for the server: each
     *  account that registered the device keeps the message in its notifications (the bell's list). */
    public static void push(String token, String title, String body, String link) {
        start();
        synchronized (store) {
            for (JsonObject d : store.devices) {
                Store.Account a = store.accounts.get(d.get("pid").getAsLong());
                if (a != null && d.get("id").getAsString().equals(token)) store.note(a, title, body, link == null ? "" : link);
            }
        }
    }

    /** Server state as JSON, for tests to check what the app sent (accounts, readers, logs, ...). */
    public static String dump() {
        start();
        synchronized (store) {
            return GSON.toJson(store.dump());
        }
    }

    // ------------------------------------------------------------------ requests and replies

    static final class Req {
        String method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        private JsonObject json;
        private Map<String, Multipart.Part> parts;

        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException ex) {
                    json = new JsonObject();
                }
            }
            return json;
        }

        Map<String, Multipart.Part> parts() {
            if (parts == null) parts = Multipart.parse(headers.get("content-type"), body);
            return parts;
        }

        String param(String name) {
            return params.get(name);
        }

        long id(String name) {
            try {
                return Long.parseLong(params.get(name));
            } catch (RuntimeException e) {
                return -1;
            }
        }

        String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        long num(String key) {
            JsonElement e = json().get(key);
            try {
                return e == null || e.isJsonNull() ? 0 : (long) Double.parseDouble(e.getAsString());
            } catch (RuntimeException ex) {
                return 0;
            }
        }

        String token() {
            String t = headers.get("token");
            if (t == null || t.isEmpty()) {
                String a = headers.get("authorization");
                if (a != null && a.regionMatches(true, 0, "Bearer ", 0, 7)) t = a.substring(7).trim();
            }
            return t == null ? "" : t;
        }
    }

    static final class Res {
        final int code;
        final byte[] body;
        final String type;

        Res(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        boolean matches(Req r, String[] path) {
            if (!method.equals(r.method) || path.length != segments.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) found.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return false;
            }
            r.params.putAll(found);
            return true;
        }
    }

    /** A route that needs a live session when the request sends a token. */
    static void route(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, false, h));
    }

    /** A route open to anyone (sign-in, sign-up, files, speech). */
    static void open(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, true, h));
    }

    /** A plain JSON body. */
    static Res json(Object o) {
        return new Res(200, GSON.toJson(o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o))
                .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** A JSON string literal holding the JSON, for calls declared Response<String> with only Gson. */
    static Res jsonString(Object o) {
        String inner = GSON.toJson(o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o));
        return new Res(200, GSON.toJson(inner).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Res bytes(byte[] b, String type) {
        return new Res(200, b, type);
    }

    static Res error(int code, String message) {
        return new Res(code, GSON.toJson(status(-1, message)).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /** {statuscode, message}: the base reply. */
    static JsonObject status(long code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statuscode", code);
        o.addProperty("message", message);
        return o;
    }

    /** A base reply with data. */
    static JsonObject ok(Object data) {
        JsonObject o = status(1, "");
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    /** A JSON object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static final String[] HOST_PREFIXES = {"homeselfe.svc/", "api/v1/", "common/"};

    private static void handle(HttpExchange ex) throws IOException {
        Res res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase(Locale.US);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.US), v.isEmpty() ? "" : v.get(0)));
            r.body = readAll(ex.getRequestBody());
            String raw = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    r.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String path = raw.startsWith("/") ? raw.substring(1) : raw;
            for (String p : HOST_PREFIXES) {
                if (path.startsWith(p)) {
                    path = path.substring(p.length());
                    break;
                }
            }
            if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
            r.path = path;
            String[] segs = path.split("/", -1);
            for (int i = 0; i < segs.length; i++) segs[i] = decode(segs[i]);
            res = null;
            for (Route route : routes) {
                if (!route.matches(r, segs)) continue;
                synchronized (store) {
                    store.dropExpiredTokens();
                    if (!route.open && !store.sessionOk(r)) {
                        res = error(401, "Your session has expired. Please sign in again.");
                    } else {
                        res = route.handler.handle(r);
                    }
                }
                break;
            }
            if (res == null) res = error(404, "No such endpoint: " + r.method + " " + raw);
        } catch (Exception e) {
            res = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
