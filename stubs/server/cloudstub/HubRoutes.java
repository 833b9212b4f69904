/*
 * Part of the replacement for the cloud service: hubs and the teaching of new devices.
 * Gateway registration (v4 Gateway/Register, v5 POST Accounts/{a}/Devices): "GW" and ten hex digits
 * starting with a known hub prefix (those the app's serial validator knows) adds a hub to the
 * account; a serial of the reserved Wi-Fi hub prefix (GW30) answers 311 until that hub has joined a
 * home network (HubDevice tells this part so); anything else is refused.
 * Learning: a hub told to learn (v4 desiredlearnmode, v5 start_learning) enters learn mode, learns a
 * device after learnMillis (a new child device), and leaves learn mode. Wi-Fi hubs carry virtual door
 * openers (unclaimed devices with no account) that join the account when a door sensor pairs with
 * them; the opener questions and the programming workflow then make them operable.
 * A hub acts on its own time, so a daemon thread (the hubs' clock) carries out what hubs do
 * unprompted; it ends when the server is no longer reachable.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HubRoutes {
    /** How long a hub in learn mode, or a door sensor being paired, takes, in milliseconds. */
    public static long learnMillis = 1000;

    /** A request the hub or the service refuses: HTTP status (v5), code and message. */
    public static final class Refusal extends Exception {
        public final int status;
        public final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Reply reply(Call call) {
            return Reply.error(call, status, code, getMessage());
        }
    }

    /** A door opener being programmed: Processing step by step, perhaps PendingUser, then an end. */
    public static final class Workflow {
        public final String serial;
        public final List<String> codes = new ArrayList<>();
        public String status = "Processing";
        public int step;
        public boolean continued;

        Workflow(String serial) {
            this.serial = serial;
        }
    }

    private final Store store;
    private final JSONObject config;
    private final Map<String, Long> onlineAt = new HashMap<>();
    private final Map<String, Long> learnSince = new HashMap<>();
    private final Map<String, Long> sensorSince = new HashMap<>();
    /** Workflows by door serial. */
    public final Map<String, Workflow> workflows = new HashMap<>();
    private final Deque<String> toLearn = new ArrayDeque<>();
    /** Whether a hub in learn mode learns a garage door opener by itself when nothing was queued. */
    public volatile boolean autoLearn = true;
    /** How a door sensor behaves: "connects" (after learnMillis), "silent" (never) or "error". */
    public volatile String sensorMode = "connects";
    /** Serials of the devices hubs have learned, oldest first. */
    public final List<String> learned = new ArrayList<>();

    private HubRoutes(Store store) throws JSONException {
        this.store = store;
        this.config = store.seed.getJSONObject("hubSetup");
    }

    // ---- what tests call --------------------------------------------------------------------

    /** The kind (v5 device_type, e.g. "gate") of the next device a hub in learn mode learns. */
    public void learnNext(String type) {
        synchronized (store) {
            toLearn.add(type);
        }
    }

    /** Makes a hub in learn mode learn a device of this kind now; null when it isn't in learn mode. */
    public Device learnNow(String hubSerial, String type) {
        synchronized (store) {
            Device hub = store.device(hubSerial);
            if (hub == null || !Boolean.TRUE.equals(hub.state.get("learn_mode"))) {
                return null;
            }
            return learn(hub, type);
        }
    }

    /** A Wi-Fi hub joined a home network at the given time (HubDevice calls this). */
    public void setOnline(String serial, long at) {
        synchronized (store) {
            onlineAt.put(serial.toUpperCase(Locale.ROOT), at);
        }
    }

    public boolean isOnline(String serial) {
        synchronized (store) {
            Long at = onlineAt.get(serial.toUpperCase(Locale.ROOT));
            return at != null && System.currentTimeMillis() >= at;
        }
    }

    /** Adds a hub to an account as registration would (a Wi-Fi hub is taken as online). */
    public Device addHub(String accountId, String serial) throws Refusal {
        synchronized (store) {
            setOnline(serial, 0);
            return register(accountId, serial);
        }
    }

    public Workflow workflow(String serialOrId) {
        synchronized (store) {
            Device d = store.device(serialOrId);
            return d == null ? null : workflows.get(d.serial);
        }
    }

    // ---- the hubs' behaviour ----------------------------------------------------------------

    /** Registers a hub to an account as the service does, or refuses it (codes 302, 303, 311). */
    public Device register(String accountId, String serial) throws Refusal {
        String s = serial == null ? "" : serial.trim().toUpperCase(Locale.ROOT);
        boolean wifi = s.startsWith(config.optString("wifiHubPrefix", "GW30"));
        boolean known = false;
        JSONArray prefixes = config.optJSONArray("hubPrefixes");
        for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
            known |= s.startsWith("GW" + prefixes.optString(i));
        }
        if (!s.matches("GW[0-9A-F]{10}") || !(wifi || known)) {
            throw new Refusal(400, "302", "The serial number " + serial + " is not valid.");
        }
        Device d = store.device(s);
        if (d != null && d.account.equals(accountId)) {
            return d;
        }
        if (d != null && !d.account.isEmpty()) {
            throw new Refusal(409, "303", "This hub is already registered to another account.");
        }
        if (wifi && !isOnline(s)) {
            throw new Refusal(400, "311", "This is a Wi-Fi hub: connect it to your Wi-Fi network first.");
        }
        d = new Device();
        d.serial = s;
        d.myqId = store.newMyqId();
        d.type = wifi ? "wifigdogateway" : "hub";
        d.name = wifi ? "Wi-Fi Hub" : "Hub";
        d.account = accountId;
        store.devices.put(s, d);
        if (wifi) {
            ensureDoorSlots(d);
        }
        return d;
    }

    /** A new child device of the hub, as a hub in learn mode reports one. */
    private Device learn(Device hub, String type) {
        try {
            JSONObject kinds = config.getJSONObject("learnable");
            JSONObject kind = kinds.has(type) ? kinds.getJSONObject(type) : kinds.getJSONObject("garagedooropener");
            Device d = newChild(hub, kinds.has(type) ? type : "garagedooropener", kind, hub.account);
            hub.set("learn_mode", false);
            learnSince.remove(hub.serial);
            learned.add(d.serial);
            return d;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Device newChild(Device hub, String type, JSONObject kind, String account) throws JSONException {
        Device d = new Device();
        d.myqId = store.newMyqId();
        int n = d.myqId;
        do {
            d.serial = String.format(Locale.US, "%s%010d", kind.optString("prefix", "DV"), n++);
        } while (store.devices.containsKey(d.serial));
        d.type = type;
        d.name = kind.optString("name", "Device");
        d.parent = hub.serial;
        d.account = account;
        JSONObject state = kind.optJSONObject("state");
        if (state != null) {
            for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                String k = it.next();
                d.state.put(k, state.get(k));
            }
        }
        store.devices.put(d.serial, d);
        return d;
    }

    /** A Wi-Fi hub's virtual door openers: unclaimed (no account) until a door sensor pairs. */
    private void ensureDoorSlots(Device hub) {
        int have = 0;
        for (Device d : store.devices.values()) {
            if (hub.serial.equals(d.parent) && "virtualgaragedooropener".equals(d.type)) {
                have++;
            }
        }
        try {
            for (int i = have; i < config.optInt("doorSlotsPerWifiHub", 2); i++) {
                newChild(hub, "virtualgaragedooropener",
                        config.getJSONObject("learnable").getJSONObject("virtualgaragedooropener"), "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(Device d, String key, Object value) {
        if (!value.equals(d.state.get(key))) {
            d.state.put(key, value);
            d.updated = System.currentTimeMillis();
        }
    }

    /** Carries out what a device does by itself, including attribute writes stored by DeviceRoutes. */
    void settle(Device d) {
        long now = System.currentTimeMillis();
        if (d.state.remove("erasedevices") != null) {
            sensorSince.remove(d.serial);
            put(d, "number_of_learned_dps_devices", 0);
            put(d, "numdpsdevices", "0");
        }
        if (d.state.remove("desiredradiolearnmode") != null) {
            sensorSince.remove(d.serial);
            for (Device child : store.devices.values()) {
                if (d.serial.equals(child.parent)) {
                    sensorSince.remove(child.serial);
                }
            }
        }
        Object monitor = d.state.get("myqmonitormode");
        if (monitor != null) {
            put(d, "monitor_only_mode", "1".equals(String.valueOf(monitor)));
        }
        if (!DeviceRoutes.isGateway(d)) {
            return;
        }
        Object desired = d.state.remove("desiredlearnmode");
        if (desired != null) {
            d.set("learn_mode", "1".equals(String.valueOf(desired)));
        }
        if (Boolean.TRUE.equals(d.state.get("learn_mode"))) {
            Long since = learnSince.get(d.serial);
            if (since == null) {
                learnSince.put(d.serial, now);
            } else if (now - since >= learnMillis) {
                String type = toLearn.poll();
                if (type == null && autoLearn) {
                    type = "garagedooropener";
                }
                if (type != null) {
                    learn(d, type);
                }
            }
        } else {
            learnSince.remove(d.serial);
        }
        if ("wifigdogateway".equals(d.type) && !d.account.isEmpty()) {
            ensureDoorSlots(d);
        }
    }

    private void tick() {
        synchronized (store) {
            for (Device d : new ArrayList<>(store.devices.values())) {
                settle(d);
            }
        }
    }

    /** The hubs' clock: ticks while the part is still reachable. */
    private static final class Clock implements Runnable {
        private final WeakReference<HubRoutes> ref;

        Clock(HubRoutes part) {
            ref = new WeakReference<>(part);
        }

        @Override
        public void run() {
            while (true) {
                HubRoutes part = ref.get();
                if (part == null) {
                    return;
                }
                part.tick();
                part = null;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private Device found(Call call, String id) throws Refusal {
        Device d = id == null ? null : store.device(id);
        if (d == null) {
            throw new Refusal(404, "404", "No such device " + id);
        }
        settle(d);
        return d;
    }

    private Device hubOf(Device d) {
        return DeviceRoutes.isGateway(d) || d.parent == null ? d : store.device(d.parent);
    }

    /** The virtual door openers of the hubs of an account, or of the hub of one device. */
    private List<Device> doors(Call call, String id, boolean unclaimedOnly) throws Refusal {
        List<Device> hubs = new ArrayList<>();
        if (id == null || id.isEmpty()) {
            for (Device d : store.devicesOf(call.user.accountId)) {
                if (DeviceRoutes.isGateway(d)) {
                    hubs.add(d);
                }
            }
        } else {
            hubs.add(hubOf(found(call, id)));
        }
        List<Device> out = new ArrayList<>();
        for (Device hub : hubs) {
            for (Device d : new ArrayList<>(store.devices.values())) {
                if (hub != null && hub.serial.equals(d.parent) && "virtualgaragedooropener".equals(d.type)
                        && (!unclaimedOnly || d.account.isEmpty())) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /** The door a sensor pairs with, given the door itself or its hub. */
    private Device sensorDoor(Call call, String id) throws Refusal {
        Device d = found(call, id);
        if ("virtualgaragedooropener".equals(d.type)) {
            return d;
        }
        Device first = null;
        for (Device door : doors(call, id, false)) {
            if (sensorSince.containsKey(door.serial)) {
                return door;
            }
            if (first == null && door.account.isEmpty()) {
                first = door;
            }
        }
        return first;
    }

    private Reply startSensor(Call call, String id) throws Exception {
        Device door = sensorDoor(call, id);
        if (door != null) {
            settle(door);
            sensorSince.put(door.serial, System.currentTimeMillis());
        }
        JSONObject o = new JSONObject().put(call.v4 ? "IsReady" : "ready_to_learn", door != null);
        return call.v4 ? Reply.v4(o) : Reply.json(o);
    }

    private Reply sensorConnected(Call call, String id) throws Exception {
        if ("error".equals(sensorMode)) {
            return Reply.error(call, 500, "320", "The door sensor is not responding.");
        }
        Device door = sensorDoor(call, id);
        boolean connected = false;
        if (door != null) {
            Long since = sensorSince.get(door.serial);
            Object paired = door.state.get("number_of_learned_dps_devices");
            connected = paired instanceof Integer && (Integer) paired > 0;
            if (!connected && since != null && "connects".equals(sensorMode)
                    && System.currentTimeMillis() - since >= learnMillis) {
                sensorSince.remove(door.serial);
                if (door.account.isEmpty()) {
                    door.account = hubOf(door).account;
                }
                put(door, "number_of_learned_dps_devices", 1);
                put(door, "numdpsdevices", "1");
                connected = true;
            }
        }
        JSONObject o = new JSONObject().put(call.v4 ? "IsConnected" : "is_connected", connected);
        return call.v4 ? Reply.v4(o) : Reply.json(o);
    }

    private static String answers(String csv) {
        StringBuilder out = new StringBuilder();
        for (String part : (csv == null ? "" : csv).split(",")) {
            if (!part.trim().isEmpty()) {
                out.append(out.length() == 0 ? "" : ",").append(part.trim());
            }
        }
        return out.toString();
    }

    private Reply question(Call call, String csv) throws Exception {
        JSONObject node = config.getJSONObject("openerQuestions").optJSONObject(answers(csv));
        JSONObject o = new JSONObject();
        if (node != null && node.has("text")) {
            JSONArray list = new JSONArray();
            JSONArray responses = node.getJSONArray("responses");
            for (int i = 0; i < responses.length(); i++) {
                JSONObject r = responses.getJSONObject(i);
                list.put(call.v4 ? new JSONObject().put("ResponseId", r.getString("id")).put("ResponseText", r.getString("text"))
                        : new JSONObject().put("id", r.getString("id")).put("text", r.getString("text")));
            }
            o.put(call.v4 ? "QuestionText" : "question_text", node.getString("text"));
            o.put(call.v4 ? "QuestionId" : "question_id", node.getInt("id"));
            o.put(call.v4 ? "ResponseList" : "responses", list);
        }
        if (node != null && node.has("codes")) {
            o.put(call.v4 ? "CodesMatchingAnswers" : "codes_matching_answers", node.getJSONArray("codes"));
        }
        return call.v4 ? Reply.v4(o) : Reply.json(o);
    }

    private Reply startWorkflow(Call call, String id, String csv) throws Exception {
        Device door = found(call, id);
        if (!"virtualgaragedooropener".equals(door.type)) {
            throw new Refusal(400, "330", door.name + " can't be programmed to an opener.");
        }
        Workflow w = new Workflow(door.serial);
        JSONObject node = config.getJSONObject("openerQuestions").optJSONObject(answers(csv));
        JSONArray codes = node == null ? null : node.optJSONArray("codes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            w.codes.add(codes.getString(i));
        }
        workflows.put(door.serial, w);
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    private Workflow running(Call call, String id) throws Refusal {
        Workflow w = workflows.get(found(call, id).serial);
        if (w == null) {
            throw new Refusal(404, "331", "No programming has been started for this device.");
        }
        return w;
    }

    private Reply continueWorkflow(Call call, String id) throws Refusal {
        Workflow w = running(call, id);
        if (!"PendingUser".equals(w.status)) {
            throw new Refusal(409, "332", "The programming is not waiting for you.");
        }
        w.status = "Processing";
        w.continued = true;
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    private Reply cancelWorkflow(Call call, String id) throws Refusal {
        Device door = found(call, id);
        Workflow w = workflows.get(door.serial);
        if (w != null && ("Processing".equals(w.status) || "PendingUser".equals(w.status))) {
            w.status = "Cancelled";
        }
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    /** Each status request moves a running workflow one step on. */
    private Reply workflowStatus(Call call, String id) throws Exception {
        Workflow w = running(call, id);
        JSONObject wf = config.getJSONObject("workflow");
        JSONArray steps = wf.getJSONArray("steps");
        int pauseAfter = wf.optInt("pauseAfter", 0);
        JSONObject o = new JSONObject();
        if ("Processing".equals(w.status)) {
            if (w.codes.isEmpty()) {
                w.status = "Failed";
            } else if (pauseAfter > 0 && w.step == pauseAfter && !w.continued) {
                w.status = "PendingUser";
            } else if (w.step < steps.length()) {
                w.step++;
                o.put(call.v4 ? "StatusMessage" : "status_message", steps.getString(w.step - 1));
                o.put(call.v4 ? "Progress" : "progress", (double) w.step / (steps.length() + 1));
            } else {
                w.status = "Succeeded";
                Device door = store.device(w.serial);
                if (door != null) {
                    put(door, "monitor_only_mode", false);
                    put(door, "myqmonitormode", "0");
                    put(door, "opener_code", w.codes.get(0));
                }
            }
        }
        if ("PendingUser".equals(w.status)) {
            o.put(call.v4 ? "PausedMessage" : "paused_message", wf.getString("pausedMessage"));
            o.put(call.v4 ? "PausedActionText" : "paused_action_text", wf.optString("pausedActionText"));
        }
        if ("Failed".equals(w.status)) {
            o.put(call.v4 ? "StatusMessage" : "status_message", "No opener matches the answers given.");
        }
        o.put(call.v4 ? "Status" : "status", w.status);
        return call.v4 ? Reply.v4(o) : Reply.json(o);
    }

    private String account(Call call) {
        String acct = call.param("acct");
        return acct != null && store.accounts.containsKey(acct) ? acct : call.user.accountId;
    }

    /** Wraps a handler so a Refusal becomes the reply of the call's generation. */
    private static CloudServer.Handler refusing(CloudServer.Handler h) {
        return call -> {
            try {
                return h.handle(call);
            } catch (Refusal r) {
                return r.reply(call);
            }
        };
    }

    /** Serves hubs and learning when the seed has a hubSetup key. */
    static void register(final CloudServer server) {
        if (!server.store.seed.has("hubSetup")) {
            return;
        }
        final HubRoutes p;
        try {
            p = server.addPart(new HubRoutes(server.store));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad hubSetup in the seed", e);
        }
        Thread clock = new Thread(new Clock(p), "hub-clock");
        clock.setDaemon(true);
        clock.start();
        final String v5dev = "api/v5.1/accounts/{acct}/devices/{serial}/";

        server.on("PUT", "api/v4/Gateway/Register", true, refusing(call -> {
            Device d = p.register(call.user.accountId, call.bodyString("DeviceSerialCode"));
            return Reply.v4(new JSONObject().put("Gateway", new JSONObject().put("ConnectServerDeviceId", d.serial)
                    .put("MyQDeviceId", d.myqId).put("MyQDeviceTypeId", DeviceRoutes.TYPE_IDS.get(d.type))
                    .put("name", d.name)));
        }));
        server.on("POST", "api/v5.1/Accounts/{acct}/Devices", true, refusing(call -> {
            Device d = p.register(p.account(call), call.bodyString("serial_number"));
            return Reply.json(new JSONObject().put("serial_number", d.serial).put("name", d.name)
                    .put("device_platform", "myq").put("device_type", d.type));
        }));

        server.on("GET", "api/v4/gatewaydevice/startdetonatorlearnprocess", true,
                refusing(call -> p.startSensor(call, call.query("DeviceId"))));
        server.on("PUT", v5dev + "start_learn_process", true, refusing(call -> p.startSensor(call, call.param("serial"))));
        server.on("GET", "api/v4/gatewaydevice/getsensorconnectionstatus", true,
                refusing(call -> p.sensorConnected(call, call.query("DeviceId"))));
        server.on("GET", v5dev + "sensor_connected", true, refusing(call -> p.sensorConnected(call, call.param("serial"))));

        server.on("GET", "api/v4/Gateway/getallvgdos", true, refusing(call -> p.vgdoList(call, false)));
        server.on("GET", "api/v4/Gateway/getAvailableVgdos", true, refusing(call -> p.vgdoList(call, true)));
        server.on("GET", v5dev + "programmable_devices", true, refusing(call -> {
            JSONArray list = new JSONArray();
            for (Device d : p.doors(call, call.param("serial"), true)) {
                list.put(d.serial);
            }
            return Reply.json(new JSONObject().put("programmable_devices", list));
        }));

        server.on("GET", "api/v4/oemtx/Getbrandingquestions", true, refusing(call -> p.question(call,
                call.query("Responses") != null ? call.query("Responses") : call.query("ResponseIds"))));
        server.on("GET", "api/v5/oemtx/questions", true, refusing(call -> p.question(call, call.query("responses"))));

        server.on("POST", "api/v4/oemtx/startLearning", true, refusing(call -> p.startWorkflow(call,
                call.bodyString("MyQDeviceId"), call.bodyString("ResponseIds"))));
        server.on("PUT", v5dev + "start_workflow", true, refusing(call -> p.startWorkflow(call, call.param("serial"),
                call.bodyString("response_ids"))));
        server.on("POST", "api/v4/oemtx/continuelearning", true,
                refusing(call -> p.continueWorkflow(call, call.query("MyQDeviceId"))));
        server.on("PUT", v5dev + "continue_workflow", true, refusing(call -> p.continueWorkflow(call, call.param("serial"))));
        server.on("POST", "api/v4/oemtx/cancellearning", true,
                refusing(call -> p.cancelWorkflow(call, call.query("MyQDeviceId"))));
        server.on("PUT", v5dev + "cancel_workflow", true, refusing(call -> p.cancelWorkflow(call, call.param("serial"))));
        server.on("GET", "api/v4/oemtx/GetWorkFlow", true, refusing(call -> p.workflowStatus(call, call.query("MyQDeviceId"))));
        server.on("GET", v5dev + "workflow_status", true, refusing(call -> p.workflowStatus(call, call.param("serial"))));
    }

    private Reply vgdoList(Call call, boolean unclaimedOnly) throws Exception {
        JSONArray list = new JSONArray();
        for (Device d : doors(call, call.query("MyQDeviceId"), unclaimedOnly)) {
            list.put(new JSONObject().put("ConnectServerDeviceId", d.serial).put("MyQDeviceId", String.valueOf(d.myqId)));
        }
        return Reply.v4(new JSONObject().put("Devices", list));
    }
}
