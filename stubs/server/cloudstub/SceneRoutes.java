/*
 * Part of the replacement for the cloud service: schedules (scenes) kept per account, served in the
 * v4 shape (api/v4/scenes) and the v5 shape (api/v5/Accounts/{a}/scenes): listed, created, edited,
 * switched on and off, deleted.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SceneRoutes {
    /** The target states a schedule may set. */
    static final List<String> STATES = Arrays.asList("open", "close", "turnon", "turnoff", "home", "away");

    /** One schedule: at a time of day, on some days, set devices to states. */
    public static final class Scene {
        public String id;
        public String account;
        public String name = "";
        public boolean enabled = true;
        public boolean email;
        public boolean push;
        public String timezone = "";
        /** Serial number and state word of each device, in order. */
        public final List<String[]> devices = new ArrayList<>();
        public boolean[] days = new boolean[7];
        public int startSeconds;

        public String state(String serial) {
            for (String[] d : devices) {
                if (d[0].equalsIgnoreCase(serial)) {
                    return d[1];
                }
            }
            return null;
        }
    }

    private final Store store;
    /** Every schedule held, of every account. */
    public final List<Scene> scenes = new ArrayList<>();
    private int nextId = 200;

    private SceneRoutes(Store store) {
        this.store = store;
    }

    /** The schedules of an account; a device that has been removed drops out of them. */
    public List<Scene> scenesOf(String account) {
        List<Scene> out = new ArrayList<>();
        for (Scene s : scenes) {
            s.devices.removeIf(d -> store.device(d[0]) == null);
            if (s.account.equals(account)) {
                out.add(s);
            }
        }
        return out;
    }

    Scene find(String account, String id) {
        for (Scene s : scenesOf(account)) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    static void register(CloudServer server) throws IOException {
        final SceneRoutes part = server.addPart(new SceneRoutes(server.store));
        // seeded schedules: the v5 shape plus "account"
        JSONArray seeded = server.store.seed.optJSONArray("scenes");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            try {
                JSONObject o = seeded.getJSONObject(i);
                Scene s = new Scene();
                s.account = o.getString("account");
                String error = part.readV5(s, o);
                if (error != null) {
                    throw new JSONException(error);
                }
                s.id = String.valueOf(part.nextId++);
                part.scenes.add(s);
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Bad seeded scene " + i, e);
            }
        }

        // ---- v4: the signed-in user's own account ----
        server.on("GET", "api/v4/scenes", true, call -> {
            JSONArray list = new JSONArray();
            for (Scene s : part.scenesOf(call.user.accountId)) {
                list.put(part.v4(s));
            }
            return Reply.v4(new JSONObject().put("Scenes", list));
        });
        server.on("POST", "api/v4/scenes", true, call -> {
            Scene s = new Scene();
            s.account = call.user.accountId;
            String error = part.readV4(s, call.body);
            if (error != null) {
                return Reply.v4Error("400", error);
            }
            s.id = String.valueOf(part.nextId++);
            part.scenes.add(s);
            return Reply.v4(new JSONObject().put("Scene", part.v4(s)));
        });
        server.on("PUT", "api/v4/scenes/{id}", true, call -> {
            Scene s = part.find(call.user.accountId, call.param("id"));
            if (s == null) {
                return Reply.v4Error("404", "No such schedule");
            }
            Scene edited = new Scene();
            String error = part.readV4(edited, call.body);
            if (error != null) {
                return Reply.v4Error("400", error);
            }
            copy(edited, s);
            return Reply.v4(new JSONObject().put("Scene", part.v4(s)));
        });
        server.on("DELETE", "api/v4/scenes/{id}", true, call -> {
            Scene s = part.find(call.user.accountId, call.param("id"));
            if (s == null) {
                return Reply.v4Error("404", "No such schedule");
            }
            part.scenes.remove(s);
            return Reply.v4();
        });

        // ---- v5: Accounts/{acct}/scenes ----
        server.on("GET", "api/v5/Accounts/{acct}/scenes", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            JSONArray items = new JSONArray();
            for (Scene s : part.scenesOf(call.param("acct"))) {
                items.put(part.v5(s));
            }
            return Reply.json(new JSONObject().put("count", items.length()).put("items", items));
        });
        server.on("POST", "api/v5/Accounts/{acct}/scenes", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Scene s = new Scene();
            s.account = call.param("acct");
            String error = part.readV5(s, call.body);
            if (error != null) {
                return Reply.v5Error(400, "400", "Bad Request", error);
            }
            s.id = String.valueOf(part.nextId++);
            part.scenes.add(s);
            return Reply.json(part.v5(s));
        });
        server.on("PUT", "api/v5/Accounts/{acct}/scenes/{id}", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Scene s = part.find(call.param("acct"), call.param("id"));
            if (s == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such schedule");
            }
            Scene edited = new Scene();
            edited.account = s.account;
            String error = part.readV5(edited, call.body);
            if (error != null) {
                return Reply.v5Error(400, "400", "Bad Request", error);
            }
            copy(edited, s);
            return Reply.empty();
        });
        server.on("DELETE", "api/v5/Accounts/{acct}/scenes/{id}", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Scene s = part.find(call.param("acct"), call.param("id"));
            if (s == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such schedule");
            }
            part.scenes.remove(s);
            return Reply.empty();
        });
    }

    /** The account must exist and the caller must belong to it. */
    private Reply check(Call call) {
        Account a = store.accounts.get(call.param("acct"));
        if (a == null) {
            return Reply.v5Error(404, "404", "Not Found", "No such account");
        }
        return store.accountsOf(call.user).contains(a) ? null
                : Reply.v5Error(403, "403", "Forbidden", "Not a member of this account");
    }

    private static void copy(Scene from, Scene to) {
        to.name = from.name;
        to.enabled = from.enabled;
        to.email = from.email;
        to.push = from.push;
        to.timezone = from.timezone;
        to.devices.clear();
        to.devices.addAll(from.devices);
        to.days = from.days;
        to.startSeconds = from.startSeconds;
    }

    /** Adds a device and its state; returns an error text when the device or state is unknown. */
    private String addDevice(Scene s, String account, String id, String state) {
        Device d = store.device(id);
        if (d == null || account != null && !d.account.equals(account)) {
            return "No device " + id;
        }
        if (!STATES.contains(state)) {
            return "Unknown state '" + state + "' for " + d.name;
        }
        s.devices.add(new String[] {d.serial, state});
        return null;
    }

    private static int day(String name) {
        for (int d = 0; d < 7; d++) {
            if (RuleRoutes.DAYS[d].equalsIgnoreCase(name)) {
                return d;
            }
        }
        return -1;
    }

    // ---- v4 shape ----

    String readV4(Scene s, JSONObject o) throws JSONException {
        if (o.optString("Name").trim().isEmpty()) {
            return "Name is required";
        }
        s.name = o.getString("Name");
        s.enabled = o.optBoolean("Enabled", true);
        s.email = o.optBoolean("EmailAlert");
        s.push = o.optBoolean("PushNotify");
        s.timezone = o.optString("TimeZoneId");
        JSONArray states = o.optJSONArray("DeviceStates");
        for (int i = 0; states != null && i < states.length(); i++) {
            JSONObject st = states.getJSONObject(i);
            String error = addDevice(s, s.account, st.optString("MyQDeviceId"), st.optString("State"));
            if (error != null) {
                return error;
            }
        }
        if (s.devices.isEmpty()) {
            return "A schedule needs at least one device";
        }
        JSONArray schedules = o.optJSONArray("Schedules");
        if (schedules != null && schedules.length() > 0) {
            JSONObject first = schedules.getJSONObject(0);
            JSONArray days = first.optJSONArray("DaysOfWeek");
            for (int i = 0; days != null && i < days.length(); i++) {
                int d = day(days.getString(i));
                if (d >= 0) {
                    s.days[d] = true;
                }
            }
            s.startSeconds = RuleRoutes.seconds(first.optString("TimeOfDay", "00:00"));
            s.enabled = first.optBoolean("Enabled", s.enabled);
        }
        return null;
    }

    JSONObject v4(Scene s) throws JSONException {
        JSONArray states = new JSONArray();
        for (String[] d : s.devices) {
            Device device = store.device(d[0]);
            states.put(new JSONObject().put("State", d[1])
                    .put("MyQDeviceId", device == null ? "0" : String.valueOf(device.myqId)));
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            if (s.days[i]) {
                days.put(RuleRoutes.DAYS[i]);
            }
        }
        String zone = s.timezone.replace("#DST", "");
        Object zoneId = zone.matches("-?\\d+") ? (Object) Integer.valueOf(zone) : zone;
        return new JSONObject().put("Id", s.id).put("Name", s.name).put("Enabled", s.enabled)
                .put("EmailAlert", s.email).put("PushNotify", s.push).put("TimeZoneId", zoneId)
                .put("DeviceStates", states)
                .put("Schedules", new JSONArray().put(new JSONObject().put("DaysOfWeek", days)
                        .put("TimeOfDay", RuleRoutes.hhmm(s.startSeconds)).put("Enabled", s.enabled)));
    }

    // ---- v5 shape ----

    String readV5(Scene s, JSONObject o) throws JSONException {
        if (o.optString("name").trim().isEmpty()) {
            return "name is required";
        }
        s.name = o.getString("name");
        s.enabled = o.optBoolean("is_enabled", true);
        s.timezone = o.optString("timezone");
        JSONArray types = o.optJSONArray("notification_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            s.email |= types.getString(i).equalsIgnoreCase("email");
            s.push |= types.getString(i).equalsIgnoreCase("push_notification");
        }
        JSONArray states = o.optJSONArray("device_states");
        for (int i = 0; states != null && i < states.length(); i++) {
            JSONObject st = states.getJSONObject(i);
            String error = addDevice(s, s.account, st.optString("serial_number"), st.optString("state"));
            if (error != null) {
                return error;
            }
        }
        if (s.devices.isEmpty()) {
            return "A schedule needs at least one device";
        }
        JSONArray schedules = o.optJSONArray("schedules");
        for (int i = 0; schedules != null && i < schedules.length(); i++) {
            JSONObject entry = schedules.getJSONObject(i);
            s.startSeconds = RuleRoutes.seconds(entry.optString("start_time", "00:00"));
            int d = day(entry.optString("day"));
            if (d >= 0) {
                s.days[d] = true;
            }
        }
        return null;
    }

    JSONObject v5(Scene s) throws JSONException {
        JSONArray types = new JSONArray();
        if (s.email) {
            types.put("email");
        }
        if (s.push) {
            types.put("push_notification");
        }
        JSONArray states = new JSONArray();
        for (String[] d : s.devices) {
            states.put(new JSONObject().put("state", d[1]).put("serial_number", d[0]));
        }
        JSONArray schedules = new JSONArray();
        for (int i = 0; i < 7; i++) {
            if (s.days[i]) {
                schedules.put(new JSONObject().put("start_time", RuleRoutes.hhmm(s.startSeconds))
                        .put("day", RuleRoutes.DAYS[i]));
            }
        }
        return new JSONObject().put("id", s.id).put("name", s.name).put("is_enabled", s.enabled)
                .put("timezone", s.timezone).put("notification_types", types).put("device_states", states)
                .put("schedules", schedules);
    }
}
