/*
 * Part of the replacement for the cloud service: alert rules, kept per account and user with their
 * enabled flag, served in the v4 legacy shape (Rules, RuleEnabled, RuleTest) and the v5 notification
 * shape (Accounts/{a}/Users/{u}/Notifications). Test notifications sent are recorded in {@link #tests}.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Device;
import cloudstub.Store.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RuleRoutes {
    static final String LETTERS = "MTWRFSU";
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final long TICKS = 10000000L;

    /** One alert rule: on which device, which events, when, and how the user is told. */
    public static final class Rule {
        public int id;
        public String account;
        public String user;
        public String name = "";
        public boolean enabled = true;
        public String serial;
        public boolean opened;
        public boolean closed;
        public boolean stopped;
        public boolean push;
        public boolean email;
        public int delayMinutes;
        public boolean allDay = true;
        public int startSeconds;
        public int endSeconds = 86400;
        public boolean[] days = {true, true, true, true, true, true, true};
        public JSONArray nestZones;
        public JSONArray deviceActions;
        /** Whether the body this rule was read from carried an enabled flag. */
        boolean hasFlag;
    }

    private final Store store;
    /** Every rule held, of every account and user. */
    public final List<Rule> rules = new ArrayList<>();
    /** Test notifications sent: account, user, ruleId, name, serial, channels, time. */
    public final List<JSONObject> tests = new ArrayList<>();
    private int nextId = 100;

    private RuleRoutes(Store store) {
        this.store = store;
    }

    /** The rules of a user in an account; a rule whose device has been removed goes with it. */
    public List<Rule> rulesOf(String account, String user) {
        rules.removeIf(r -> device(r) == null);
        List<Rule> out = new ArrayList<>();
        for (Rule r : rules) {
            if (r.account.equals(account) && r.user.equals(user)) {
                out.add(r);
            }
        }
        return out;
    }

    Rule find(String account, String user, String id) {
        for (Rule r : rulesOf(account, user)) {
            if (String.valueOf(r.id).equals(id)) {
                return r;
            }
        }
        return null;
    }

    static void register(CloudServer server) throws IOException {
        final RuleRoutes part = server.addPart(new RuleRoutes(server.store));
        final Store store = server.store;
        // seeded rules: the v5 notification shape plus "account" and the user's "email"
        JSONArray seeded = store.seed.optJSONArray("alertRules");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            try {
                JSONObject o = seeded.getJSONObject(i);
                Rule r = new Rule();
                r.account = o.getString("account");
                r.user = store.user(o.getString("email")).id;
                String error = part.readNotification(r, o);
                if (error != null) {
                    throw new JSONException(error);
                }
                r.id = part.nextId++;
                part.rules.add(r);
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Bad seeded alert rule " + i, e);
            }
        }

        // ---- v4: the signed-in user's rules in their own account ----
        server.on("GET", "api/v4/Rules/Get", true, call -> {
            JSONArray list = new JSONArray();
            for (Rule r : part.rulesOf(call.user.accountId, call.user.id)) {
                list.put(part.legacy(r));
            }
            return Reply.v4(new JSONObject().put("Rules", list));
        });
        server.on("POST", "api/v4/Rules/Post", true, call -> {
            Rule r = new Rule();
            r.account = call.user.accountId;
            r.user = call.user.id;
            String error = part.readLegacy(r, call.body);
            if (error != null) {
                return Reply.v4Error("400", error);
            }
            r.id = part.nextId++;
            part.rules.add(r);
            return Reply.v4(new JSONObject().put("Rule", part.legacy(r)));
        });
        server.on("PUT", "api/v4/Rules/Put", true, call -> {
            Rule r = part.find(call.user.accountId, call.user.id, call.body.optString("RuleId"));
            if (r == null) {
                return Reply.v4Error("404", "No such rule");
            }
            Rule edited = new Rule();
            String error = part.readLegacy(edited, call.body);
            if (error != null) {
                return Reply.v4Error("400", error);
            }
            copy(edited, r);
            return Reply.v4(new JSONObject().put("Rule", part.legacy(r)));
        });
        server.on("DELETE", "api/v4/Rules/Delete", true, call -> {
            Rule r = part.find(call.user.accountId, call.user.id, call.query("ruleId"));
            if (r == null) {
                return Reply.v4Error("404", "No such rule");
            }
            part.rules.remove(r);
            return Reply.v4();
        });
        server.on("GET", "api/v4/RuleEnabled/Get", true, call -> {
            Rule r = part.find(call.user.accountId, call.user.id, call.query("ruleId"));
            return r == null ? Reply.v4Error("404", "No such rule") : Reply.v4(new JSONObject().put("Value", r.enabled));
        });
        server.on("PUT", "api/v4/RuleEnabled/Put", true, call -> {
            Rule r = part.find(call.user.accountId, call.user.id, call.query("ruleId"));
            String enabled = call.query("enabled");
            if (r == null) {
                return Reply.v4Error("404", "No such rule");
            }
            if (!"true".equalsIgnoreCase(enabled) && !"false".equalsIgnoreCase(enabled)) {
                return Reply.v4Error("400", "enabled must be true or false");
            }
            r.enabled = Boolean.parseBoolean(enabled.toLowerCase(Locale.ROOT));
            return Reply.v4();
        });
        server.on("POST", "api/v4/RuleTest/Post", true, call -> {
            Rule r = new Rule();
            String error = part.readLegacy(r, call.body);
            if (error != null) {
                return Reply.v4Error("400", error);
            }
            r.id = call.body.optInt("RuleId", -1);
            r.account = call.user.accountId;
            r.user = call.user.id;
            part.recordTest(r);
            return Reply.v4();
        });

        // ---- v5: Accounts/{acct}/Users/{user}/Notifications ----
        String base = "api/v5/Accounts/{acct}/Users/{user}/Notifications";
        server.on("GET", base, true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            JSONArray items = new JSONArray();
            for (Rule r : part.rulesOf(call.param("acct"), call.param("user"))) {
                items.put(part.notification(r));
            }
            return Reply.json(new JSONObject().put("count", items.length()).put("items", items));
        });
        server.on("POST", base, true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Rule r = new Rule();
            r.account = call.param("acct");
            r.user = call.param("user");
            String error = part.readNotification(r, call.body);
            if (error != null) {
                return Reply.v5Error(400, "400", "Bad Request", error);
            }
            r.id = part.nextId++;
            part.rules.add(r);
            return Reply.json(part.notification(r));
        });
        server.on("PUT", base + "/{id}", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Rule r = part.find(call.param("acct"), call.param("user"), call.param("id"));
            if (r == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such notification");
            }
            Rule edited = new Rule();
            String error = part.readNotification(edited, call.body);
            if (error != null) {
                return Reply.v5Error(400, "400", "Bad Request", error);
            }
            copy(edited, r);
            return Reply.empty();
        });
        server.on("DELETE", base + "/{id}", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Rule r = part.find(call.param("acct"), call.param("user"), call.param("id"));
            if (r == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such notification");
            }
            part.rules.remove(r);
            return Reply.empty();
        });
        server.on("POST", base + "/{id}/Test", true, call -> {
            Reply denied = part.check(call);
            if (denied != null) {
                return denied;
            }
            Rule stored = part.find(call.param("acct"), call.param("user"), call.param("id"));
            if (stored == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such notification");
            }
            Rule r = new Rule();
            String error = part.readNotification(r, call.body);
            if (error != null) {
                return Reply.v5Error(400, "400", "Bad Request", error);
            }
            r.id = stored.id;
            r.account = stored.account;
            r.user = stored.user;
            part.recordTest(r);
            return Reply.empty();
        });
    }

    /** The account must exist, the user must be a member of it, and only the caller may reach their own rules. */
    private Reply check(Call call) {
        Account a = store.accounts.get(call.param("acct"));
        if (a == null) {
            return Reply.v5Error(404, "404", "Not Found", "No such account");
        }
        for (Member m : a.members) {
            if (m.id.equals(call.param("user"))) {
                return Store.key(m.email).equals(Store.key(call.user.email)) ? null
                        : Reply.v5Error(403, "403", "Forbidden", "Not your notifications");
            }
        }
        return Reply.v5Error(404, "404", "Not Found", "No such user in the account");
    }

    private static void copy(Rule from, Rule to) {
        to.name = from.name;
        to.serial = from.serial;
        to.opened = from.opened;
        to.closed = from.closed;
        to.stopped = from.stopped;
        to.push = from.push;
        to.email = from.email;
        to.delayMinutes = from.delayMinutes;
        to.allDay = from.allDay;
        to.startSeconds = from.startSeconds;
        to.endSeconds = from.endSeconds;
        to.days = from.days;
        if (from.hasFlag) {
            to.enabled = from.enabled;
        }
        to.nestZones = from.nestZones;
        if (from.deviceActions != null) {
            to.deviceActions = from.deviceActions;
        }
    }

    private void recordTest(Rule r) throws JSONException {
        JSONArray channels = new JSONArray();
        if (r.push) {
            channels.put("push_notification");
        }
        if (r.email) {
            channels.put("email");
        }
        tests.add(new JSONObject().put("account", r.account).put("user", r.user).put("ruleId", r.id)
                .put("name", r.name).put("serial", r.serial).put("channels", channels)
                .put("time", System.currentTimeMillis()));
    }

    private Device device(Rule r) {
        return r.serial == null ? null : store.device(r.serial);
    }

    private int typeId(Rule r) {
        Device d = device(r);
        Integer id = d == null ? null : DeviceRoutes.TYPE_IDS.get(d.type);
        return id == null ? 0 : id;
    }

    // ---- v4 legacy shape ----

    /** Reads a legacy rule; returns an error text when it can't be kept. */
    String readLegacy(Rule r, JSONObject o) throws JSONException {
        if (o.optString("DisplayName").trim().isEmpty()) {
            return "DisplayName is required";
        }
        Device d = store.device(o.optString("MyQDeviceId"));
        if (d == null) {
            return "No device " + o.optString("MyQDeviceId");
        }
        r.name = o.getString("DisplayName");
        r.serial = d.serial;
        String states = o.optString("ActionStates");
        r.opened = states.contains("1") || states.contains("9");
        r.closed = states.contains("0") || states.contains("2");
        r.stopped = states.contains("3");
        r.delayMinutes = o.optInt("DurationSeconds") / 60;
        r.startSeconds = (int) (o.optLong("FromTimeTicks") / TICKS);
        r.endSeconds = (int) (o.optLong("ToTimeTicks", 864000000000L) / TICKS);
        String letters = o.optString("DaysOfWeek", LETTERS);
        r.days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            r.days[i] = letters.indexOf(LETTERS.charAt(i)) >= 0;
        }
        r.allDay = r.startSeconds == 0 && r.endSeconds == 86400 && letters.equals(LETTERS);
        JSONArray actions = o.optJSONArray("Actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            r.push |= "Alert".equals(actions.optString(i));
            r.email |= "Email".equals(actions.optString(i));
        }
        r.deviceActions = o.optJSONArray("DeviceActions");
        return null;
    }

    JSONObject legacy(Rule r) throws JSONException {
        int type = typeId(r);
        Device d = device(r);
        JSONObject o = new JSONObject().put("RuleId", r.id).put("DisplayName", r.name)
                .put("MyQDeviceId", d == null ? 0 : d.myqId);
        int attribute = type == 3 ? 8 : type == 5 ? 66 : type == 7 ? 118 : type == 9 ? 154 : type == 17 ? 322 : 56;
        o.put("MyQDeviceTypeAttributeId", attribute);
        List<String> states = new ArrayList<>();
        if (r.closed) {
            states.add(type == 3 ? "== 0" : "== 2");
        }
        if (r.opened) {
            states.add(type == 7 ? "== 9" : "== 1");
        }
        if (r.stopped) {
            states.add("== 3");
        }
        o.put("ActionStates", String.join("|", states));
        o.put("DurationSeconds", r.delayMinutes * 60);
        if (r.allDay) {
            o.put("FromTimeTicks", 0).put("ToTimeTicks", 864000000000L).put("DaysOfWeek", LETTERS);
        } else {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                char c = LETTERS.charAt(i);
                letters.append(r.days[i] ? c : Character.toLowerCase(c));
            }
            o.put("FromTimeTicks", r.startSeconds * TICKS).put("ToTimeTicks", r.endSeconds * TICKS)
                    .put("DaysOfWeek", letters.toString());
        }
        o.put("DeviceActions", r.deviceActions != null ? r.deviceActions : new JSONArray().put(new JSONObject()
                .put("AttributValue", "").put("MyQDeviceTypeAttributeId", 170).put("MyQDeviceId", -1)));
        JSONArray actions = new JSONArray();
        if (r.push) {
            actions.put("Alert");
        }
        if (r.email) {
            actions.put("Email");
        }
        return o.put("Actions", actions);
    }

    // ---- v5 notification shape ----

    /** Reads a notification; returns an error text when it can't be kept. */
    String readNotification(Rule r, JSONObject o) throws JSONException {
        JSONObject details = o.optJSONObject("details");
        if (o.optString("display_name").trim().isEmpty()) {
            return "display_name is required";
        }
        if (details == null || store.device(details.optString("device_serial_number")) == null) {
            return "No device " + (details == null ? "" : details.optString("device_serial_number"));
        }
        r.name = o.getString("display_name");
        r.serial = store.device(details.getString("device_serial_number")).serial;
        if (o.has("is_enabled")) {
            r.enabled = o.getBoolean("is_enabled");
            r.hasFlag = true;
        }
        JSONArray events = o.optJSONArray("notification_events");
        for (int i = 0; events != null && i < events.length(); i++) {
            String e = events.getString(i);
            r.opened |= e.equalsIgnoreCase("open") || e.equalsIgnoreCase("on") || e.equalsIgnoreCase("motion_detected");
            r.closed |= e.equalsIgnoreCase("closed") || e.equalsIgnoreCase("off");
            r.stopped |= e.equalsIgnoreCase("stopped");
        }
        JSONArray types = o.optJSONArray("notification_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            r.push |= types.getString(i).equalsIgnoreCase("push_notification");
            r.email |= types.getString(i).equalsIgnoreCase("Email");
        }
        r.delayMinutes = details.optInt("notification_delay_minutes");
        r.nestZones = details.optJSONArray("nest_zones");
        JSONArray schedule = details.optJSONArray("schedule");
        r.days = new boolean[7];
        int days = 0;
        for (int i = 0; schedule != null && i < schedule.length(); i++) {
            JSONObject range = schedule.getJSONObject(i);
            r.startSeconds = seconds(range.getString("start_time"));
            r.endSeconds = seconds(range.getString("end_time"));
            for (int d = 0; d < 7; d++) {
                if (DAYS[d].equalsIgnoreCase(range.getString("day")) && !r.days[d]) {
                    r.days[d] = true;
                    days++;
                }
            }
        }
        r.allDay = days == 7 && r.startSeconds == 0 && r.endSeconds == 86340;
        if (r.allDay) {
            r.endSeconds = 86400;
        }
        return null;
    }

    JSONObject notification(Rule r) throws JSONException {
        Device d = device(r);
        String type = d == null ? "" : d.type;
        boolean light = type.equals("lamp");
        JSONArray events = new JSONArray();
        if (r.opened) {
            events.put(light ? "on" : type.equals("camera") || type.equals("nestcamera") ? "motion_detected" : "open");
        }
        if (r.closed) {
            events.put(light ? "off" : "closed");
        }
        if (r.stopped) {
            events.put("stopped");
        }
        JSONArray types = new JSONArray();
        if (r.push) {
            types.put("push_notification");
        }
        if (r.email) {
            types.put("Email");
        }
        JSONArray schedule = new JSONArray();
        for (int i = 0; i < 7; i++) {
            if (r.allDay || r.days[i]) {
                schedule.put(new JSONObject().put("start_time", r.allDay ? "00:00" : hhmm(r.startSeconds))
                        .put("end_time", r.allDay ? "23:59" : hhmm(r.endSeconds)).put("day", DAYS[i]));
            }
        }
        JSONObject details = new JSONObject().put("device_serial_number", r.serial)
                .put("notification_delay_minutes", r.delayMinutes).put("schedule", schedule);
        if (r.nestZones != null || type.equals("nestcamera")) {
            details.put("nest_zones", r.nestZones != null ? r.nestZones : new JSONArray());
        }
        return new JSONObject().put("id", String.valueOf(r.id)).put("display_name", r.name)
                .put("is_enabled", r.enabled).put("notification_events", events).put("notification_types", types)
                .put("details", details);
    }

    static int seconds(String hhmm) {
        String[] p = hhmm.split(":");
        return p.length < 2 ? 0 : Integer.parseInt(p[0].trim()) * 3600 + Integer.parseInt(p[1].trim()) * 60;
    }

    static String hhmm(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }
}
