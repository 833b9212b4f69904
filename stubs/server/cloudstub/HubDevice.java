/*
 * Stand-in for a Wi-Fi hub's own little web server, which the app reaches during Wi-Fi set-up while
 * the phone is on the hub's access point (http://a.b.c.1, the phone's Wi-Fi address with its last
 * part set to 1): GET /jstart (firmware version), /jscan_results (the networks the hub sees),
 * /jconnect_serial (its serial) and /jconfig_save (the home network to join). A part of the
 * replacement for the cloud service's world: once told a network it can see with the right password,
 * the hub joins it after joinMillis and the cloud (HubRoutes) then accepts its registration.
 * Configured from the seed's hubSetup.hubDevice; tests start it on 127.0.0.x at a port of their choosing.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HubDevice {
    /** How long the hub takes to join a home network once told one, in milliseconds. */
    public static long joinMillis = 0;

    private final CloudServer cloud;
    private final String serial;
    private final JSONArray networks;
    private volatile String version;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The last configuration saved (ssid, security, security_val, password), or null. */
    private volatile Map<String, String> saved;
    private volatile String joined;
    private HttpServer http;

    /** The hub of the cloud's seed (hubSetup.hubDevice). */
    public HubDevice(CloudServer cloud) throws JSONException {
        this(cloud, cloud.store.seed.getJSONObject("hubSetup").getJSONObject("hubDevice").getString("serial"));
    }

    /** A hub with its own serial, seeing the seed's networks. */
    public HubDevice(CloudServer cloud, String serial) throws JSONException {
        JSONObject config = cloud.store.seed.getJSONObject("hubSetup").getJSONObject("hubDevice");
        this.cloud = cloud;
        this.serial = serial;
        this.networks = config.getJSONArray("networks");
        this.version = config.getString("version");
    }

    /** Serves on host:port (e.g. "127.0.0.1", 80) and returns the base URL. */
    public String start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public String getSerial() {
        return serial;
    }

    /** The firmware version /jstart reports: 3 or more means in-app set-up, less the set-up web page. */
    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getSaved() {
        return saved;
    }

    /** The home network the hub has joined, or null. */
    public String getJoined() {
        return joined;
    }

    /** Every request seen, as "METHOD /path?query". */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        log.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        int status = 200;
        JSONObject body;
        try {
            switch (path.replaceAll("/+$", "")) {
                case "/jstart":
                    body = new JSONObject().put("version", version);
                    break;
                case "/jscan_results":
                    body = new JSONObject().put("scan_results", scanResults());
                    break;
                case "/jconnect_serial":
                    body = new JSONObject().put("serial_number", new JSONObject().put("value", serial));
                    break;
                case "/jconfig_save":
                    body = new JSONObject().put("save", save(parse(query)) ? "ok" : "error");
                    break;
                default:
                    status = 404;
                    body = new JSONObject().put("error", "not found");
            }
        } catch (JSONException e) {
            status = 500;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    private JSONArray scanResults() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            JSONObject item = new JSONObject();
            for (String key : new String[] {"ssid", "rssi", "strength", "security", "security_val"}) {
                item.put(key, new JSONObject().put("value", n.get(key)));
            }
            out.put(item);
        }
        return out;
    }

    /** Keeps the configuration; joins the network when the hub sees it and the password fits. */
    private boolean save(Map<String, String> q) throws JSONException {
        String ssid = q.get("ssid");
        if (ssid == null || ssid.isEmpty()) {
            return false;
        }
        saved = q;
        joined = null;
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            boolean open = "open".equalsIgnoreCase(n.optString("security"));
            String password = q.get("password") == null ? "" : q.get("password");
            if (n.getString("ssid").equals(ssid) && (open || n.optString("password").equals(password))) {
                joined = ssid;
                HubRoutes hubs = cloud.part(HubRoutes.class);
                if (hubs != null) {
                    hubs.setOnline(serial, System.currentTimeMillis() + joinMillis);
                }
            }
        }
        return true;
    }

    private static Map<String, String> parse(String rawQuery) throws JSONException {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null) {
            return q;
        }
        try {
            for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new JSONException(e.toString());
        }
        return q;
    }
}
