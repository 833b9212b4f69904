/*
 * The replacement server's device requests: list, attributes, commands, rename and remove (v4 and v5).
 * A door told to open reports opening at once and open once it has had time to travel.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DeviceRoutes {
    /** v5 device types and their v4 MyQDeviceTypeId. */
    static final Map<String, Integer> TYPE_IDS = new HashMap<>();
    /** v5 door states and their v4 doorstate codes. */
    static final List<String> DOOR_STATES = Arrays.asList("", "open", "closed", "stopped", "opening", "closing",
            "", "", "moving");

    static {
        TYPE_IDS.put("hub", 1);
        TYPE_IDS.put("ethernetgateway", 1);
        TYPE_IDS.put("garagedooropener", 2);
        TYPE_IDS.put("lamp", 3);
        TYPE_IDS.put("gate", 5);
        TYPE_IDS.put("virtualgaragedooropener", 7);
        TYPE_IDS.put("commercialdooropener", 9);
        TYPE_IDS.put("neststructure", 10);
        TYPE_IDS.put("nestthermostat", 11);
        TYPE_IDS.put("nestcamera", 13);
        TYPE_IDS.put("camera", 14);
        TYPE_IDS.put("wifigdogateway", 15);
        TYPE_IDS.put("wifigaragedooropener", 17);
    }

    private DeviceRoutes() {
    }

    static boolean isGateway(Device d) {
        Integer id = TYPE_IDS.get(d.type);
        return id != null && (id == 1 || id == 15 || id == 16);
    }

    static void register(final CloudServer server) {
        final Store store = server.store;

        server.on("GET", "api/v4/UserDeviceDetails/Get", true, call -> {
            JSONArray list = new JSONArray();
            for (Device d : store.devicesOf(call.user.accountId)) {
                list.put(v4Device(d));
            }
            return Reply.v4(new JSONObject().put("Devices", list));
        });
        server.on("GET", "api/v4/DeviceAttribute/GetDeviceAttribute", true, call -> {
            Device d = store.device(call.query("myQDeviceId"));
            if (d == null) {
                return Reply.v4Error("404", "No such device");
            }
            String value = v4Attributes(d).get(call.query("attributeName"));
            return Reply.v4(new JSONObject().put("AttributeValue", value == null ? "" : value)
                    .put("UpdatedTime", String.valueOf(d.updated)));
        });
        server.on("PUT", "api/v4/DeviceAttribute/PutDeviceAttribute", true, call -> {
            Device d = store.device(call.body.optString("myQDeviceId"));
            if (d == null) {
                return Reply.v4Error("404", "No such device");
            }
            String name = call.body.optString("attributeName");
            String value = call.body.optString("AttributeValue");
            String action;
            switch (name) {
                case "desireddoorstate":
                    action = "1".equals(value) ? "open" : "close";
                    break;
                case "desiredlightstate":
                    action = "1".equals(value) ? "turnon" : "turnoff";
                    break;
                case "away":
                    action = value;
                    break;
                case "desc":
                    d.name = value;
                    return Reply.v4(new JSONObject().put("UpdatedTime", String.valueOf(d.updated)));
                default:
                    d.set(name, value);
                    return Reply.v4(new JSONObject().put("UpdatedTime", String.valueOf(d.updated)));
            }
            String error = act(store, d, action, call.user.email);
            return error != null ? Reply.v4Error("400", error)
                    : Reply.v4(new JSONObject().put("UpdatedTime", String.valueOf(d.updated)));
        });
        server.on("DELETE", "api/v4/UserDevice/DeleteUserDevice/{id}", true, call -> remove(store, call, call.param("id")));

        server.on("GET", "api/v5.1/Accounts/{acct}/Devices", true, call -> {
            JSONArray items = new JSONArray();
            for (Device d : store.devicesOf(call.param("acct"))) {
                items.put(v5Device(d));
            }
            return Reply.json(new JSONObject().put("count", items.length()).put("items", items));
        });
        server.on("PUT", "api/v5.1/Accounts/{acct}/Devices/{serial}/Actions", true, call -> {
            Device d = store.device(call.param("serial"));
            if (d == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such device");
            }
            String error = act(store, d, call.body.optString("action_type"), call.user.email);
            return error != null ? Reply.v5Error(400, "400", "Bad Request", error) : Reply.empty();
        });
        server.on("PUT", "api/v5.1/Accounts/{acct}/Devices/{serial}", true, call -> {
            Device d = store.device(call.param("serial"));
            if (d == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such device");
            }
            d.name = call.body.optString("name", d.name);
            return Reply.empty();
        });
        server.on("DELETE", "api/v5.1/Accounts/{acct}/Devices/{serial}", true, call -> remove(store, call, call.param("serial")));
    }

    /** Carries out a command; returns an error text when the device can't do it. */
    static String act(Store store, Device d, String action, String by) {
        switch (action == null ? "" : action.toLowerCase(Locale.ROOT)) {
            case "open":
                d.move("door_state", "opening", "open");
                store.addEvent(d, by, d.name + " opened");
                return null;
            case "close":
                d.move("door_state", "closing", "closed");
                store.addEvent(d, by, d.name + " closed");
                return null;
            case "turnon":
                d.set("lamp_state", "on");
                store.addEvent(d, by, d.name + " turned on");
                return null;
            case "turnoff":
                d.set("lamp_state", "off");
                store.addEvent(d, by, d.name + " turned off");
                return null;
            case "home":
            case "away":
                d.set("state", action);
                store.addEvent(d, by, d.name + " set to " + action);
                return null;
            case "start_learning":
                d.set("learn_mode", true);
                return null;
            case "stop_learning":
                d.set("learn_mode", false);
                return null;
            default:
                return "Unknown action " + action;
        }
    }

    private static Reply remove(Store store, Call call, String id) {
        Device d = store.device(id);
        if (d == null) {
            return Reply.error(call, 404, "404", "No such device");
        }
        store.devices.remove(d.serial);
        if (isGateway(d)) {
            store.devices.values().removeIf(child -> d.serial.equals(child.parent));
        }
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    static JSONObject v5Device(Device d) throws Exception {
        JSONObject state = new JSONObject();
        for (Map.Entry<String, Object> e : d.state.entrySet()) {
            state.put(e.getKey(), e.getValue());
        }
        state.put("online", d.state.containsKey("online") ? d.state.get("online") : true);
        state.put("last_update", Store.utc(d.updated, "yyyy-MM-dd'T'HH:mm:ss"));
        JSONObject o = new JSONObject().put("device_type", d.type).put("serial_number", d.serial)
                .put("device_platform", "myq").put("name", d.name).put("state", state);
        if (d.parent != null) {
            o.put("parent_device_id", d.parent);
        }
        return o;
    }

    /** The v4 attribute names and text values of a device. */
    static Map<String, String> v4Attributes(Device d) {
        Map<String, String> a = new HashMap<>();
        a.put("desc", d.name);
        // a hub (or a device on no hub) is its own gateway: the app's v4 list merge reads it on every device
        a.put("gatewayID", d.parent != null ? d.parent : d.serial);
        if ("nestcamera".equals(d.type) && d.parent != null) {
            a.put("structure_id", d.parent);
        }
        Object door = d.state.get("door_state");
        if (door != null) {
            a.put("doorstate", String.valueOf(DOOR_STATES.indexOf(door)));
        }
        Object lamp = d.state.get("lamp_state");
        if (lamp != null) {
            a.put("lightstate", "on".equals(lamp) ? "1" : "0");
        }
        Object away = d.state.get("state");
        if (away != null) {
            a.put("away", String.valueOf(away));
        }
        if (d.state.containsKey("learn_mode")) {
            a.put("learnmodestate", Boolean.TRUE.equals(d.state.get("learn_mode")) ? "1" : "0");
        }
        for (Map.Entry<String, Object> e : d.state.entrySet()) {
            if (!a.containsKey(e.getKey()) && !e.getKey().contains("_")) {
                a.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return a;
    }

    static JSONObject v4Device(Device d) throws Exception {
        JSONArray attributes = new JSONArray();
        for (Map.Entry<String, String> e : v4Attributes(d).entrySet()) {
            attributes.put(new JSONObject().put("AttributeDisplayName", e.getKey()).put("Value", e.getValue())
                    .put("UpdatedTime", String.valueOf(d.updated)));
        }
        return new JSONObject().put("MyQDeviceTypeId", TYPE_IDS.containsKey(d.type) ? TYPE_IDS.get(d.type) : 0)
                .put("ConnectServerDeviceId", d.serial).put("MyQDeviceId", d.myqId)
                .put("SerialNumber", d.serial).put("Attributes", attributes);
    }
}
