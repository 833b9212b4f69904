/*
 * Replacement for the cloud service the app talks to (the real one can't be had here): a small
 * in-memory HTTP server on 127.0.0.1 that answers the app's v4 and v5 requests with the shapes its
 * parsers read, seeded from stubs/seed.json. Tests start it in-process on a free port; the README's
 * start command runs it beside the app. The app reaches it only through its base-URL setting.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer {
    /** The features the app's code gates on; announced in MyQ-UserFeatures unless the start options name others. */
    public static final String ALL_FEATURES = "enable_v5,enable_mu,environment_manager,scribe,indubitableness,"
            + "yt_scan,alertscreen_split,alertscreen_list,alertpopup";

    public final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private volatile String features = ALL_FEATURES;

    public CloudServer(File seed) throws IOException {
        this.store = Store.load(seed);
        AccountRoutes.register(this);
        DeviceRoutes.register(this);
        HubRoutes.register(this);
        HistoryRoutes.register(this);
        CameraRoutes.register(this);
        RuleRoutes.register(this);
        SceneRoutes.register(this);
        ProfileRoutes.register(this);
        MemberRoutes.register(this);
    }

    /** Keeps a part of the server (its own state and routes) so tests can reach it with {@link #part}. */
    public <T> T addPart(T part) {
        parts.put(part.getClass(), part);
        return part;
    }

    public <T> T part(Class<T> type) {
        return type.cast(parts.get(type));
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return getBaseUrl();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The comma list announced in the MyQ-UserFeatures header at login. */
    public void setFeatures(String features) {
        this.features = features;
    }

    public String getFeatures() {
        return features;
    }

    /** Every request seen, as "METHOD /path?query". */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    // ---- routing ----------------------------------------------------------------------------

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Registers a handler; a pattern is a path such as "api/v5.1/Accounts/{acct}/Devices", matched without case. */
    public void on(String method, String pattern, boolean needsToken, Handler handler) {
        routes.add(new Route(method, pattern, needsToken, handler));
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String pattern, boolean needsToken, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.needsToken = needsToken;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != parts.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equalsIgnoreCase(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    /** One request: path parameters, query, body, and the signed-in user when a token was valid. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> query;
        public final JSONObject body;
        public final Map<String, List<String>> headers;
        public final boolean v4;
        public Store.User user;

        Call(String method, String path, Map<String, String> params, Map<String, String> query, JSONObject body,
                Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.query = query;
            this.body = body;
            this.headers = headers;
            this.v4 = path.toLowerCase(Locale.ROOT).startsWith("/api/v4");
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyString(String name) {
            return body.optString(name, null);
        }
    }

    /** A reply: status, body text and extra headers. */
    public static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** v4 success: ReturnCode "0" with the data. */
        public static Reply v4(JSONObject data) {
            try {
                data.put("ReturnCode", "0");
                data.put("ErrorMessage", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, data.toString());
        }

        public static Reply v4() {
            return v4(new JSONObject());
        }

        /** v4 business error: HTTP 200 with a non-zero ReturnCode. */
        public static Reply v4Error(String code, String message) {
            return new Reply(200, new JSONObject(map("ReturnCode", code, "ErrorMessage", message)).toString());
        }

        public static Reply json(Object value) {
            return new Reply(200, value.toString());
        }

        public static Reply empty() {
            return new Reply(204, "");
        }

        /** v5 error: HTTP status with {"code":"HHH.NNN","message","description"}. */
        public static Reply v5Error(int status, String code, String message, String description) {
            return new Reply(status, new JSONObject(map("code", status + "." + code, "message", message,
                    "description", description)).toString());
        }

        /** An error in the shape of the call's generation. */
        public static Reply error(Call call, int status, String code, String message) {
            return call.v4 ? v4Error(code, message) : v5Error(status, code, "Error", message);
        }
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.v5Error(500, "000", "Server error", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (bytes.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        log.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        String[] parts = split(path);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        }
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                query.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        String text = read(ex.getRequestBody()).trim();
        JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        for (Route route : routes) {
            Map<String, String> params = route.match(method, parts);
            if (params == null) {
                continue;
            }
            Call call = new Call(method, path, params, query, body, ex.getRequestHeaders());
            synchronized (store) {
                call.user = store.userForToken(call.header("SecurityToken"));
                if (route.needsToken && call.user == null) {
                    return call.v4 ? Reply.v4Error("205", "Security token expired")
                            : Reply.v5Error(401, "205", "Unauthorized", "Security token expired");
                }
                return route.handler.handle(call);
            }
        }
        boolean v4 = path.toLowerCase(Locale.ROOT).startsWith("/api/v4");
        return v4 ? Reply.v4Error("404", "Unknown request " + method + " " + path)
                : Reply.v5Error(404, "404", "Not Found", "Unknown request " + method + " " + path);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static JSONArray array(List<?> values) {
        return new JSONArray(values);
    }

    /**
     * Runs the server alone: {@code [--port N] [--features a,b] [--seed FILE]}; prints the base URL.
     */
    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 0;
        File seed = new File(a.contains("--seed") ? a.get(a.indexOf("--seed") + 1) : "stubs/seed.json");
        CloudServer server = new CloudServer(seed);
        if (a.contains("--features")) {
            server.setFeatures(a.get(a.indexOf("--features") + 1));
        }
        System.out.println(server.start(port));
    }
}
