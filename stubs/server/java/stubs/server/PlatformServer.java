/*
 * Stand-in for the platform server ("{sub}.appserver.example"), which can't be had.
 * A small working replacement on the JDK's HttpServer: it serves the app definitions kept in
 * <appsDir>/{appId}.json and the files in <appsDir>/../files/, and does each endpoint's work
 * (sessions and login, push endpoints and subscriptions, uploads) in memory. Clients reach it as
 * an HTTP proxy, so requests carry absolute URIs such as http://demo.appserver.example/app/info/x.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlatformServer {

    private static final String COOKIE = "JSESSIONID";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path appsDir, filesDir, uploadDir;
    private final Gson gson = new Gson();
    private final AtomicInteger seq = new AtomicInteger();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();               // session id -> user, "" when logged out
    private final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<>(); // endpointArn -> posted fields
    private final Map<String, Set<String>> appSubs = new ConcurrentHashMap<>();           // endpointArn -> subscribed app ids
    private final Map<String, String[]> newlySubs = new ConcurrentHashMap<>();            // subscribeArn -> {endpointArn, gubun, idx}
    private final Map<Integer, Path> uploads = new ConcurrentHashMap<>();                 // upload id -> kept file
    private final Map<Integer, Map<String, String>> uploadFields = new ConcurrentHashMap<>(); // upload id -> fields posted with it

    private PlatformServer(Path appsDir, int port) throws IOException {
        this.appsDir = appsDir.toAbsolutePath().normalize();
        this.filesDir = this.appsDir.resolveSibling("files");
        this.uploadDir = Files.createTempDirectory("platform-uploads");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static PlatformServer start(Path appsDir) {
        return start(appsDir, 0);
    }

    public static PlatformServer start(Path appsDir, int port) {
        try {
            return new PlatformServer(appsDir, port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the platform stand-in", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: PlatformServer <appsDir> [port]");
            System.exit(2);
        }
        PlatformServer s = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("PlatformServer listening on 127.0.0.1:" + s.port());
    }

    // ---- what tests can inspect ----

    /** endpointArn -> the fields stored for it (appId, udid, deviceId, platform, user). */
    public Map<String, Map<String, String>> registrations() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        endpoints.forEach((k, v) -> copy.put(k, Map.copyOf(v)));
        return copy;
    }

    /** App ids subscribed on /sns/endpoint/subscribe for that endpoint. */
    public Set<String> subscriptions(String endpointArn) {
        return Set.copyOf(appSubs.getOrDefault(endpointArn, Set.of()));
    }

    /** subscribeArn -> "gubun:idx" of the /sns/newly/subscribe entries subscribed for that endpoint. */
    public Map<String, String> newlySubscriptions(String endpointArn) {
        Map<String, String> m = new HashMap<>();
        newlySubs.forEach((k, v) -> { if (v[0].equals(endpointArn)) m.put(k, v[1] + ":" + v[2]); });
        return m;
    }

    /** The file kept for upload id, or null. */
    public Path uploadedFile(int id) {
        return uploads.get(id);
    }

    /** The form fields posted with upload id, or null. */
    public Map<String, String> uploadFields(int id) {
        return uploadFields.get(id);
    }

    public boolean loggedIn(String sessionId) {
        return sessionId != null && !sessions.getOrDefault(sessionId, "").isEmpty();
    }

    // ---- request handling ----

    private static final class Req {
        HttpExchange ex;
        String method, path, origin, session;
        final Map<String, String> params = new LinkedHashMap<>();
        String fileName;
        byte[] fileData;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = parse(ex);
            String p = r.path;
            if (p.startsWith("/app/info/")) appInfo(r, p.substring("/app/info/".length()));
            else if (p.equals("/sns/endpoint")) endpoint(r);
            else if (p.equals("/sns/endpoint/subscribe")) subscribe(r);
            else if (p.equals("/sns/newly/subscribe")) newly(r);
            else if (p.equals("/contents/ckeditor/upload")) upload(r);
            else if (p.equals("/login.do")) login(r);
            else if (p.equals("/logout")) logout(r);
            else if (p.startsWith("/uploads/")) uploaded(r);
            else fileOrPage(r);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
        r.origin = "http://" + (host == null ? "localhost" : host);
        r.path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        readForm(uri.getRawQuery(), r.params);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("application/x-www-form-urlencoded")) readForm(new String(body, StandardCharsets.UTF_8), r.params);
        else if (type.startsWith("multipart/form-data")) readMultipart(type, body, r);
        r.method = ex.getRequestMethod().toUpperCase();
        if (r.method.equals("POST") && r.params.containsKey("_method")) r.method = r.params.remove("_method").toUpperCase();
        // the session: the JSESSIONID cookie, or a new one set on first contact
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) r.session = kv[1];
            }
        }
        if (r.session == null) {
            r.session = UUID.randomUUID().toString().replace("-", "");
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.session + "; Path=/");
        }
        sessions.putIfAbsent(r.session, "");
        return r;
    }

    private static void readForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // not valid percent-encoding: kept as sent
        }
    }

    /** Text parts go to params; the first part with a filename is the uploaded file. */
    private static void readMultipart(String type, byte[] body, Req r) {
        String boundary = null;
        for (String a : type.split(";")) {
            if (a.trim().startsWith("boundary=")) boundary = a.trim().substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(data, delim, start);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null && r.fileData == null) {
                r.fileName = fileName;
                r.fileData = content;
            } else if (name != null && fileName == null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- answers ----

    private void api(Req r, int status, int code, String message, JsonElement body) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.addProperty("session", loggedIn(r.session));
        JsonObject env = new JsonObject();
        env.add("result", result);
        env.add("body", body == null ? new JsonObject() : body);
        send(r, status, "application/json; charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private void ok(Req r, JsonElement body) throws IOException {
        api(r, 200, 200, "OK", body);
    }

    private void fail(Req r, int code, String message) throws IOException {
        api(r, 200, code, message, null);
    }

    private void send(Req r, int status, String type, byte[] bytes) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", type);
        boolean head = r.ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) r.ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        r.ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) r.ex.getResponseBody().write(bytes);
    }

    private void html(Req r, int status, String title, String body) throws IOException {
        String page = "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
        send(r, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void redirect(Req r, String path) throws IOException {
        r.ex.getResponseHeaders().set("Location", r.origin + path);
        r.ex.sendResponseHeaders(302, -1);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- endpoints ----

    private void appInfo(Req r, String appId) throws IOException {
        Path f = appsDir.resolve(appId + ".json").normalize();
        if (appId.isEmpty() || appId.contains("/") || !f.getParent().equals(appsDir) || !Files.isRegularFile(f)) {
            fail(r, 404, "No app: " + appId);
            return;
        }
        JsonObject info = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        if (info.has("_status")) { // simulates a server state, e.g. 503 maintenance
            int status = info.get("_status").getAsInt();
            api(r, status, status, "Status " + status, null);
            return;
        }
        ok(r, info);
    }

    private Map<String, String> fields(Req r, String... keys) {
        Map<String, String> m = new ConcurrentHashMap<>();
        for (String k : keys) if (r.params.get(k) != null) m.put(k, r.params.get(k));
        m.put("user", sessions.getOrDefault(r.session, ""));
        return m;
    }

    private void endpoint(Req r) throws IOException {
        String arn = r.params.get("endpointArn");
        switch (r.method) {
            case "POST": {
                String appId = r.params.get("appId"), udid = r.params.get("udid");
                if (blank(appId) || blank(udid)) { fail(r, 400, "appId and udid are required"); return; }
                String known = endpoints.entrySet().stream() // the same app and token keep their endpoint
                        .filter(e -> appId.equals(e.getValue().get("appId")) && udid.equals(e.getValue().get("udid")))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                arn = known != null ? known : "arn:stand-in:endpoint/" + seq.incrementAndGet();
                endpoints.put(arn, fields(r, "appId", "udid", "deviceId", "platform"));
                ok(r, obj("endpointArn", arn));
                return;
            }
            case "PUT": {
                Map<String, String> e = arn == null ? null : endpoints.get(arn);
                if (e == null) { fail(r, 404, "No endpoint: " + arn); return; }
                e.putAll(fields(r, "appId", "udid", "deviceId"));
                ok(r, obj("endpointArn", arn));
                return;
            }
            case "DELETE": {
                if (arn == null || endpoints.remove(arn) == null) { fail(r, 404, "No endpoint: " + arn); return; }
                final String gone = arn;
                appSubs.remove(gone);
                newlySubs.values().removeIf(v -> v[0].equals(gone));
                ok(r, obj("endpointArn", gone));
                return;
            }
            default:
                fail(r, 405, "Method not allowed: " + r.method);
        }
    }

    private void subscribe(Req r) throws IOException {
        String arn = r.params.get("endpointArn"), appId = r.params.get("appId");
        if (!r.method.equals("POST") && !r.method.equals("DELETE")) { fail(r, 405, "Method not allowed: " + r.method); return; }
        if (blank(appId)) { fail(r, 400, "appId is required"); return; }
        if (arn == null || !endpoints.containsKey(arn)) { fail(r, 404, "No endpoint: " + arn); return; }
        Set<String> apps = appSubs.computeIfAbsent(arn, k -> ConcurrentHashMap.newKeySet());
        if (r.method.equals("POST")) apps.add(appId);
        else apps.remove(appId);
        ok(r, obj("endpointArn", arn, "appId", appId, "subscribed", apps.contains(appId)));
    }

    /** The entries a listing can have: <appsDir>/newly.json, a list of {idx, gubun, name, ...}. */
    private JsonArray newlyEntries() throws IOException {
        Path f = appsDir.resolve("newly.json");
        return Files.isRegularFile(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonArray() : new JsonArray();
    }

    private String newlyArn(String arn, String gubun, String idx) {
        for (Map.Entry<String, String[]> e : newlySubs.entrySet()) {
            String[] v = e.getValue();
            if (v[0].equals(arn) && v[1].equals(gubun) && v[2].equals(idx)) return e.getKey();
        }
        return null;
    }

    private void newly(Req r) throws IOException {
        String arn = r.params.get("endpointArn");
        if (r.method.equals("DELETE")) {
            String sub = r.params.get("subscribeArn");
            if (sub == null || newlySubs.remove(sub) == null) { fail(r, 404, "No subscription: " + sub); return; }
            ok(r, obj("subscribeArn", sub));
            return;
        }
        if (!r.method.equals("GET") && !r.method.equals("POST")) { fail(r, 405, "Method not allowed: " + r.method); return; }
        if (arn == null || !endpoints.containsKey(arn)) { fail(r, 404, "No endpoint: " + arn); return; }
        if (r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonElement el : newlyEntries()) {
                JsonObject item = el.getAsJsonObject().deepCopy();
                String sub = newlyArn(arn, item.get("gubun").getAsString(), item.get("idx").getAsString());
                item.addProperty("subscribed", sub != null);
                if (sub != null) item.addProperty("subscribeArn", sub);
                list.add(item);
            }
            JsonObject body = new JsonObject();
            body.add("list", list);
            ok(r, body);
            return;
        }
        String idx = r.params.get("idx"), gubun = r.params.get("gubun");
        JsonObject entry = null;
        for (JsonElement el : newlyEntries()) {
            JsonObject o = el.getAsJsonObject();
            if (o.get("idx").getAsString().equals(idx) && o.get("gubun").getAsString().equals(gubun)) entry = o;
        }
        if (entry == null) { fail(r, 404, "No entry: " + gubun + " " + idx); return; }
        String sub = newlyArn(arn, gubun, idx);
        if (sub == null) {
            sub = "arn:stand-in:subscription/" + seq.incrementAndGet();
            newlySubs.put(sub, new String[]{arn, gubun, idx});
        }
        JsonObject body = obj("subscribeArn", sub, "gubun", gubun);
        body.add("idx", entry.get("idx"));
        ok(r, body);
    }

    private void upload(Req r) throws IOException {
        if (!r.method.equals("POST")) { fail(r, 405, "Method not allowed: " + r.method); return; }
        if (r.fileData == null) { fail(r, 400, "No file part"); return; }
        if (r.fileData.length == 0) { fail(r, 400, "Empty file"); return; }
        String name = r.fileName.isBlank() ? "file" : Paths.get(r.fileName.replace('\\', '/')).getFileName().toString();
        int id = seq.incrementAndGet();
        Path f = Files.createDirectories(uploadDir.resolve(String.valueOf(id))).resolve(name);
        Files.write(f, r.fileData);
        uploads.put(id, f);
        uploadFields.put(id, Map.copyOf(r.params));
        String url = r.origin + "/uploads/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        ok(r, obj("url", url, "id", id, "resourceCode", "RES" + id, "name", name, "size", r.fileData.length));
    }

    private void login(Req r) throws IOException {
        String user = r.params.getOrDefault("id", r.params.get("user"));
        if (r.method.equals("GET") && blank(user)) {
            html(r, 200, "Login", "<form method=\"post\" action=\"/login.do\"><input name=\"id\">"
                    + "<input name=\"password\" type=\"password\"><button type=\"submit\">Login</button></form>");
            return;
        }
        sessions.put(r.session, blank(user) ? "user" : user);
        redirect(r, "/login_success");
    }

    private void logout(Req r) throws IOException {
        sessions.put(r.session, "");
        redirect(r, "/logout_success");
    }

    private void uploaded(Req r) throws IOException {
        String[] parts = r.path.split("/"); // "", "uploads", id, name
        Path f = null;
        try {
            f = parts.length == 4 ? uploads.get(Integer.parseInt(parts[2])) : null;
        } catch (NumberFormatException ignored) {
            // not an upload id
        }
        if (f == null || !f.getFileName().toString().equals(parts[3])) html(r, 404, "Not found", "Not found");
        else serveFile(r, f);
    }

    /** A file under files/ when there is one; else a missing file name gets 404 and any page path a tiny page. */
    private void fileOrPage(Req r) throws IOException {
        Path f = filesDir.resolve(r.path.substring(1)).normalize();
        if (f.startsWith(filesDir) && Files.isRegularFile(f)) {
            serveFile(r, f);
            return;
        }
        String last = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (last.matches(".+\\.(?!html?$|do$|jsp$)[A-Za-z0-9]{1,5}")) html(r, 404, "Not found", esc(r.path));
        else html(r, 200, r.path, esc(r.path));
    }

    private void serveFile(Req r, Path f) throws IOException {
        Headers h = r.ex.getResponseHeaders();
        String name = f.getFileName().toString();
        String type = URLConnection.guessContentTypeFromName(name);
        type = type == null ? "application/octet-stream" : type;
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        if (!type.equals("text/html")) {
            boolean ascii = name.chars().allMatch(c -> c >= 0x20 && c < 0x7f && c != '"');
            h.set("Content-Disposition", "attachment; filename=\""
                    + (ascii ? name : URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")) + "\"");
        }
        long len = Files.size(f), start = 0, end = len - 1;
        int status = 200;
        String range = r.ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) start = Math.max(0, len - Long.parseLong(spec.substring(1)));
                else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(len - 1, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (RuntimeException e) {
                start = -1;
            }
            if (start < 0 || start >= len || start > end) {
                h.set("Content-Range", "bytes */" + len);
                r.ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        if (r.ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            h.set("Content-Length", String.valueOf(count));
            r.ex.sendResponseHeaders(status, -1);
            return;
        }
        r.ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(f); OutputStream out = r.ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[8192];
            for (long left = count; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }
}
