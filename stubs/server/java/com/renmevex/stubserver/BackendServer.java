// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// HTTP plumbing: routing, token checks, the app's error shape, JSON/multipart/form bodies.
package com.renmevex.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (port 0 picks a free port) or {@code main(port)}. Listens on the
 * loopback address only. Data files come from stubs/server/data (relative to the working
 * directory) or from the system property {@code stubserver.data}.
 */
public final class BackendServer {

    /** A handler of one API; returns a JsonElement (sent as 200 JSON), a {@link Raw}, or null. */
    interface Api { Object handle(Call c) throws Exception; }

    /** Error in the app's shape: non-200 with {errCode, errDesc "E<code>::text::"}. */
    static final class ApiError extends RuntimeException {
        final int http, code;
        ApiError(int http, int code, String text) { super(text); this.http = http; this.code = code; }
    }

    /** A response that is not plain JSON (HTML, files, 204, redirects, JSON with another status). */
    static final class Raw {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new HashMap<>();
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Raw html(String s) { return new Raw(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Raw json(int status, JsonElement e) { return new Raw(status, "application/json", e.toString().getBytes(StandardCharsets.UTF_8)); }
        static Raw redirect(String to) { Raw r = new Raw(302, "text/plain", new byte[0]); r.headers.put("Location", to); return r; }
    }

    /** One multipart part. */
    static final class Part { String name, filename, type; byte[] data; }

    /** The request as the handlers see it. */
    static final class Call {
        HttpExchange ex; BackendServer srv; String method, path, api, base;
        Map<String, List<String>> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, Part> parts = new HashMap<>();
        Store.User user; Store.Session session;
        String q(String k) { List<String> v = query.get(k); return v == null || v.isEmpty() ? "" : v.get(0); }
        String s(String k) { String v = str(body, k); return v.isEmpty() ? q(k) : v; }
        long l(String k, long def) { JsonElement e = body.get(k); if (e == null && !q(k).isEmpty()) e = new JsonPrimitive(q(k)); return num(e, def); }
        String header(String k) { String v = ex.getRequestHeaders().getFirst(k); return v == null ? "" : v; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Data data;
    final Store store = new Store();
    private final Map<String, Api> open = new HashMap<>(), secured = new HashMap<>();

    private BackendServer(int port, Data data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        Accounts.register(this);
        Programs.register(this);
        Logs.register(this);
        Misc.register(this);
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port, Data.load(dataDir()));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in backend: " + e, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Marks every open session as expired, so the next call gets errCode 14 (for tests). */
    public void expireSessions() { synchronized (store) { store.sessions.values().forEach(s -> s.lastUse = 0); } }

    /** The e-mails the server would have sent (user-name reminders, password links), as JSON text. */
    public List<String> sentMail() { synchronized (store) { List<String> r = new ArrayList<>(); store.outbox.forEach(m -> r.add(m.toString())); return r; } }

    /** The push token the user's device last sent with notification/updateUserPushSettings ("" when none). */
    public String pushToken(long userId) { synchronized (store) { Store.User u = store.users.get((int) userId); return u == null ? "" : str(u.push, "pushToken"); } }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Stand-in backend listening on http://127.0.0.1:" + s.port() + "/webservices/ (data: " + dataDir() + ")");
    }

    static Path dataDir() {
        String p = System.getProperty("stubserver.data");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        return Paths.get("stubs/server/data");
    }

    void open(String api, Api h) { open.put(api, h); }
    void secured(String api, Api h) { secured.put(api, h); }

    // ---------------------------------------------------------------- request handling

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        Call c = new Call();
        try {
            c.ex = ex;
            c.srv = this;
            c.method = ex.getRequestMethod();
            c.path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            c.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            parseQuery(ex.getRequestURI().getRawQuery(), c.query);
            readBody(ex, c);
            out = dispatch(c);
        } catch (ApiError e) {
            out = error(e);
        } catch (JsonParseException | NumberFormatException | IllegalStateException e) {
            out = error(new ApiError(400, 400, "Malformed request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            out = error(new ApiError(500, 500, "Internal error: " + e));
        }
        write(ex, out);
    }

    private Object dispatch(Call c) throws Exception {
        String p = URLDecoder.decode(c.path, StandardCharsets.UTF_8);
        if (p.startsWith("/webservices/")) {
            c.api = p.substring("/webservices/".length());
            int qm = c.api.indexOf('?');  // a query that reached the path as %3F
            if (qm >= 0) { parseQuery(c.api.substring(qm + 1), c.query); c.api = c.api.substring(0, qm); }
            Api h = open.get(c.api);
            if (h != null) synchronized (store) { return h.handle(c); }
            h = secured.get(c.api);
            if (h != null) synchronized (store) { authenticate(c); return h.handle(c); }
            if (c.api.startsWith("files/")) synchronized (store) { return Pages.file(this, c); }
            if (c.api.startsWith("cms") || c.api.startsWith("rss/") || c.api.contains("/cms")) synchronized (store) { return Pages.cms(this, c); }
            throw new ApiError(404, 404, "Unknown service " + c.api);
        }
        synchronized (store) { return Pages.site(this, c, p); }
    }

    /** Checks the authToken (header, or query for pages) and appToken headers. */
    void authenticate(Call c) {
        String token = c.header("authToken");
        if (token.isEmpty()) token = c.q("authToken");
        Store.Session s = store.sessions.get(token);
        if (s == null) throw new ApiError(401, 17, "Invalid session, please log in again");
        if (s.expired(store.ttlMillis)) { store.sessions.remove(token); throw new ApiError(401, 14, "Session expired, please log in again"); }
        String app = c.header("appToken");
        if (!app.isEmpty() && !app.equals(s.appToken)) throw new ApiError(401, 17, "Invalid application token");
        s.lastUse = System.currentTimeMillis();
        c.session = s;
        c.user = store.users.get(s.userId);
        JsonElement li = c.body.get("loggedInUserId");
        if (li != null && !li.isJsonNull() && num(li, -1) != c.user.id)
            throw new ApiError(403, 403, "Access denied for user " + li);
    }

    private static JsonObject errorBody(ApiError e) {
        // the app reads error bodies with one char-buffer read sized by Content-Length: keep them ASCII
        return o("errCode", e.code, "errDesc", ("E" + e.code + "::" + e.getMessage() + "::").replaceAll("[^\\x20-\\x7e]", "?"));
    }

    private static Raw error(ApiError e) { return Raw.json(e.http, errorBody(e)); }

    private static void write(HttpExchange ex, Object out) throws IOException {
        Raw r;
        if (out instanceof Raw) r = (Raw) out;
        else r = Raw.json(200, out == null ? o("status", "SUCCESS") : (JsonElement) out);
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = r.body.length == 0 || r.status == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        ex.close();
    }

    private static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static void readBody(HttpExchange ex, Call c) throws IOException {
        byte[] b;
        try (InputStream in = ex.getRequestBody()) { b = in.readAllBytes(); }
        if (b.length == 0) return;
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (type.toLowerCase().startsWith("multipart/")) { parseMultipart(b, type, c); return; }
        String text = new String(b, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            c.body = JsonParser.parseString(text).getAsJsonObject();
        } else if (text.contains("=")) {
            Map<String, List<String>> m = new HashMap<>();
            parseQuery(text, m);
            m.forEach((k, v) -> c.body.addProperty(k, v.get(0)));
        }
    }

    private static void parseMultipart(byte[] b, String type, Call c) {
        int bi = type.indexOf("boundary=");
        if (bi < 0) throw new ApiError(400, 400, "multipart body without boundary");
        String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, start);
            if (headEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String h : new String(b, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lh = h.toLowerCase();
                if (lh.startsWith("content-disposition:")) {
                    p.name = attr(h, "name");
                    p.filename = attr(h, "filename");
                } else if (lh.startsWith("content-type:")) p.type = h.substring(13).trim();
            }
            int dataEnd = next - 2; // strip the CRLF before the next delimiter
            p.data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            if (p.name != null) {
                c.parts.put(p.name, p);
                if (p.filename == null) c.body.addProperty(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        int i = header.indexOf(name + "=\"");
        if (i < 0 || (i > 0 && Character.isLetter(header.charAt(i - 1)))) {
            i = header.indexOf("; " + name + "=\"");
            if (i < 0) return null;
            i += 2;
        }
        int s = i + name.length() + 2, e = header.indexOf('"', s);
        return e < 0 ? null : header.substring(s, e);
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON and time helpers

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) r.add((String) kv[i], j(kv[i + 1]));
        return r;
    }

    static JsonArray a(Object... items) { JsonArray r = new JsonArray(); for (Object x : items) r.add(j(x)); return r; }

    static JsonArray arr(Collection<?> items) { JsonArray r = new JsonArray(); for (Object x : items) r.add(j(x)); return r; }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return arr((Collection<?>) v);
        return new JsonPrimitive(v.toString());
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonElement e, long def) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try { return (long) Double.parseDouble(e.getAsString().trim()); } catch (NumberFormatException x) { return def; }
    }

    static long num(JsonObject o, String k, long def) { return o == null ? def : num(o.get(k), def); }

    static double dbl(JsonObject o, String k, double def) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try { return Double.parseDouble(e.getAsString().trim()); } catch (NumberFormatException x) { return def; }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        String v = str(o, k);
        return v.isEmpty() ? def : v.equalsIgnoreCase("true") || v.equals("1");
    }

    static JsonArray arrOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject objOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static List<Long> ids(JsonArray a) {
        List<Long> r = new ArrayList<>();
        for (JsonElement e : a) { long v = num(e, Long.MIN_VALUE); if (v != Long.MIN_VALUE) r.add(v); }
        return r;
    }

    static ApiError bad(String text) { return new ApiError(400, 400, text); }
    static ApiError notFound(String text) { return new ApiError(404, 404, text); }

    static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }
    static String fmtDate(long t) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)); }

    /** Parses the app's server date-time or date strings (device-local time); falls back to now. */
    static long time(String s) {
        if (s != null && !s.isEmpty()) {
            for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try { return new SimpleDateFormat(f).parse(s.trim()).getTime(); } catch (ParseException ignored) { }
            }
            try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { }
        }
        return System.currentTimeMillis();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
