/*
 * Part of the replacement for the cloud service: the event history (v4 EventHistory, v5
 * accounts/{a}/eventhistory), read from and cleared in Store.events, which the devices fill as they
 * change. Rendered in the shapes HistoryEvent reads; image addresses are built from the request's
 * Host header, the only address the app knows the server by.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class HistoryRoutes {
    private final Store store;

    private HistoryRoutes(Store store) {
        this.store = store;
    }

    static void register(final CloudServer server) {
        final HistoryRoutes history = server.addPart(new HistoryRoutes(server.store));

        server.on("GET", "api/v4/EventHistory", true, call -> {
            JSONArray list = new JSONArray();
            for (JSONObject e : history.page(history.eventsOf(call.user.accountId, null), call)) {
                JSONObject v4 = history.v4(call, e);
                if (v4 != null) {
                    list.put(v4);
                }
            }
            return Reply.v4(new JSONObject().put("Events", list));
        });
        server.on("GET", "api/v4/EventHistory/{id}", true, call -> {
            for (JSONObject e : history.eventsOf(call.user.accountId, null)) {
                JSONObject v4 = e.getString("id").equals(call.param("id")) ? history.v4(call, e) : null;
                if (v4 != null) {
                    return Reply.v4(new JSONObject().put("Event", v4));
                }
            }
            return Reply.v4Error("404", "No such event");
        });
        server.on("DELETE", "api/v4/EventHistory", true, call -> {
            history.store.events.removeAll(history.eventsOf(call.user.accountId, null));
            return Reply.v4();
        });

        server.on("GET", "api/v5/accounts/{acct}/eventhistory", true, call -> {
            if (!history.isMember(call)) {
                return Reply.v5Error(403, "403", "Forbidden", "Not a member of this account");
            }
            JSONArray items = new JSONArray();
            for (JSONObject e : history.page(history.eventsOf(call.param("acct"), call.query("filter")), call)) {
                items.put(history.v5(call, e));
            }
            return Reply.json(new JSONObject().put("count", items.length()).put("items", items));
        });
        server.on("DELETE", "api/v5/accounts/{acct}/eventhistory", true, call -> {
            if (!history.isMember(call)) {
                return Reply.v5Error(403, "403", "Forbidden", "Not a member of this account");
            }
            history.store.events.removeAll(history.eventsOf(call.param("acct"), call.query("filter")));
            return Reply.empty();
        });
    }

    private boolean isMember(Call call) {
        for (Account a : store.accountsOf(call.user)) {
            if (a.id.equalsIgnoreCase(call.param("acct"))) {
                return true;
            }
        }
        return false;
    }

    /** An account's events, newest first, of the filter's kinds (myqdevices, scenes, nestdevices, cameras). */
    public List<JSONObject> eventsOf(String account, String filter) {
        List<String> kinds = filter == null || filter.isEmpty() ? null
                : Arrays.asList(filter.toLowerCase(Locale.ROOT).split(","));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : store.events) {
            if (e.optString("account").equalsIgnoreCase(account) && (kinds == null || kinds.contains(kind(e)))) {
                out.add(e);
            }
        }
        out.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return out;
    }

    static String kind(JSONObject e) {
        if (e.has("scene_name")) {
            return "scenes";
        }
        if ("camera".equals(e.optString("device_type"))) {
            return "cameras";
        }
        return e.optString("device_type").startsWith("nest") ? "nestdevices" : "myqdevices";
    }

    /** One page (pageNumber from 1) when the call asks for one, else all. */
    private List<JSONObject> page(List<JSONObject> events, Call call) {
        if (call.query("pageSize") == null) {
            return events;
        }
        int size = Integer.parseInt(call.query("pageSize"));
        int number = call.query("pageNumber") == null ? 1 : Integer.parseInt(call.query("pageNumber"));
        int from = Math.max(0, (number - 1) * size);
        return size <= 0 || from >= events.size() ? new ArrayList<JSONObject>()
                : events.subList(from, Math.min(events.size(), from + size));
    }

    /** Time as the app reads it: local time, no zone. */
    static String local(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** A path kept in the store ("/media/x.gif") as an address on the host the request came to. */
    static String address(Call call, String path) {
        return path == null || path.isEmpty() || !path.startsWith("/") ? (path == null ? "" : path)
                : "http://" + call.header("Host") + path;
    }

    /** The state a device command left, read from the event's wording. */
    private static String state(JSONObject e) {
        if (e.has("device_state")) {
            return e.optString("device_state");
        }
        String m = e.optString("message");
        String[] words = {" opened", "open", " closed", "closed", " turned on", "on", " turned off", "off"};
        for (int i = 0; i < words.length; i += 2) {
            if (m.endsWith(words[i])) {
                return words[i + 1];
            }
        }
        int to = m.lastIndexOf(" set to ");
        return to < 0 ? "" : m.substring(to + 8);
    }

    /** v4 shape; null for events v4 has no type for (camera clips). */
    private JSONObject v4(Call call, JSONObject e) throws Exception {
        if (e.has("scene_name")) {
            return new JSONObject().put("Type", "scene").put("EventAt", local(e.getLong("time")))
                    .put("SceneName", e.getString("scene_name"));
        }
        String kind = kind(e);
        if (kind.equals("cameras")) {
            return null;
        }
        boolean nestCamera = "nestcamera".equals(e.optString("device_type"));
        JSONObject o = new JSONObject().put("Type", nestCamera ? "nestcamera" : "rule")
                .put("StartTime", local(e.getLong("time"))).put("Description", e.optString("message"))
                .put("DeviceId", String.valueOf(e.optInt("myqId"))).put("DeviceName", e.optString("device_name"))
                .put("RuleId", e.optString("rule_id"));
        if (nestCamera) {
            o.put("AppUrl", e.optString("app_url")).put("AnimatedImageUrl", address(call, e.optString("image")));
        }
        return o;
    }

    private JSONObject v5(Call call, JSONObject e) throws Exception {
        String at = local(e.getLong("time"));
        if (e.has("scene_name")) {
            return new JSONObject().put("event_type", "scene_triggered").put("scene_name", e.getString("scene_name"))
                    .put("id", e.getString("id")).put("event_at", at).put("event_by", e.optString("event_by"));
        }
        String type = e.optString("device_type");
        if (kind(e).equals("cameras")) {
            return new JSONObject().put("event_type", "myq_camera_statechange").put("id", e.getString("id"))
                    .put("device_id", e.optString("serial")).put("is_video_url_expired", String.valueOf(CameraRoutes.clipExpired(e.getLong("time"))))
                    .put("event_at", at).put("device_name", e.optString("device_name"))
                    .put("device_state", state(e)).put("event_by", e.optString("event_by"));
        }
        JSONObject o = new JSONObject()
                .put("event_type", type.startsWith("nest") ? "nest_device_statechange" : "myq_device_statechange")
                .put("device_id", e.optString("serial")).put("device_type", type).put("place", place(e))
                .put("device_name", e.optString("device_name"));
        if (type.equals("nestcamera")) {
            JSONArray zones = e.optJSONArray("zones");
            o.put("camera_state", new JSONObject().put("app_url", e.optString("app_url"))
                    .put("animated_image_url", address(call, e.optString("image")))
                    .put("activity_zone_ids", zones == null ? new JSONArray() : zones));
        } else {
            o.put("device_state", state(e));
        }
        return o.put("id", e.getString("id")).put("event_at", at).put("event_by", e.optString("event_by"));
    }

    /** The place of a device: its hub's (or structure's) name, else the account's. */
    private String place(JSONObject e) {
        Device d = store.device(e.optString("serial"));
        Device parent = d == null || d.parent == null ? null : store.device(d.parent);
        if (parent != null) {
            return parent.name;
        }
        Account a = store.accounts.get(e.optString("account"));
        return a == null ? "" : a.name;
    }
}
