/*
 * Part of the replacement for the cloud service: cameras and partner accounts. Nest cameras with
 * zones and their notification switches (v4 devices/cameras), partner services (v4 Partner/...: list,
 * start a link, revoke one) with the authorisation page the link opens, a camera's clips (v5
 * devices/cameras/{d}/events) and stream session, and the media files in stubs/media (snapshots,
 * thumbnails, logos, clips). Seeded from the "cameras" and "partners" keys of the seed file; the
 * camera devices join Store.devices and their events Store.events. Addresses handed out are built
 * from the request's Host header.
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CameraRoutes {
    /** Where the media files are: stubs/media under the working folder. */
    static File mediaDir = new File("stubs/media");

    private final Store store;
    /** Nest camera serial -> {"notifications_enabled", "zones": {id: {"name", "notifications_enabled"}}}. */
    public final Map<String, JSONObject> nest = new LinkedHashMap<>();
    /** How long a camera's clip is kept: past that age its address is no longer served. */
    static final long CLIP_KEPT_MILLIS = 7 * 24 * 3600 * 1000L;

    static boolean clipExpired(long time) {
        return System.currentTimeMillis() - time > CLIP_KEPT_MILLIS;
    }

    /** Camera clips, newest first: id, serial, account, event_type, time, thumb, video. */
    final List<JSONObject> clips = new ArrayList<>();
    /** Partner services by id, as seeded, with "pairedAccounts" and "devices" (serials it brings). */
    public final Map<Integer, JSONObject> partners = new LinkedHashMap<>();
    /** Devices a partner brought, kept while it is unlinked so linking brings them back. */
    final Map<String, Device> partnerDevices = new LinkedHashMap<>();
    /** Link requests started and not yet completed: request id -> {partnerId, account}. */
    final Map<String, JSONObject> authRequests = new LinkedHashMap<>();

    private CameraRoutes(Store store) {
        this.store = store;
    }

    static void register(final CloudServer server) throws IOException {
        final CameraRoutes cams = server.addPart(new CameraRoutes(server.store));
        try {
            cams.seed();
        } catch (JSONException e) {
            throw new IOException("Bad cameras/partners seed", e);
        }

        server.on("GET", "api/v4/devices/cameras", true, call -> {
            JSONObject cameras = new JSONObject();
            for (Map.Entry<String, JSONObject> e : cams.nest.entrySet()) {
                Device d = cams.store.device(e.getKey());
                if (d != null && d.account.equals(call.user.accountId)) {
                    JSONObject c = new JSONObject(e.getValue().toString()).put("name", d.name);
                    cameras.put(d.serial, c);
                }
            }
            return Reply.v4(new JSONObject().put("devices", new JSONObject().put("cameras", cameras)));
        });
        server.on("PUT", "api/v4/devices/cameras/{id}", true, call -> {
            JSONObject c = cams.nestCamera(call);
            if (c == null) {
                return Reply.v4Error("404", "No such camera");
            }
            c.put("notifications_enabled", call.body.getBoolean("notifications_enabled"));
            return Reply.v4();
        });
        server.on("PUT", "api/v4/devices/cameras/{id}/zones/{zone}", true, call -> {
            JSONObject c = cams.nestCamera(call);
            JSONObject zone = c == null ? null : c.getJSONObject("zones").optJSONObject(call.param("zone"));
            if (zone == null) {
                return Reply.v4Error("404", "No such zone");
            }
            zone.put("notifications_enabled", call.body.getBoolean("notifications_enabled"));
            return Reply.v4();
        });

        server.on("GET", "api/v4/Partner/PartnerList", true, call -> {
            JSONArray list = new JSONArray();
            for (JSONObject p : cams.partners.values()) {
                list.put(new JSONObject().put("PartnerId", p.getInt("id"))
                        .put("IsConnectProvider", p.optBoolean("connectProvider"))
                        .put("PartnerDescription", p.optString("description"))
                        .put("MedImagePath", HistoryRoutes.address(call, p.optString("logo")))
                        .put("AndroidAppUri", HistoryRoutes.address(call, p.optString("androidAppUri")))
                        .put("GooglePlayAppUri", p.optString("googlePlayAppUri"))
                        .put("IsPairedWithCurrentUser", paired(p, call.user.accountId)).put("IsSubscribed", false).put("EditURL", "")
                        .put("PartnerType", p.optString("type")));
            }
            return Reply.v4(new JSONObject().put("Partners", list));
        });
        server.on("GET", "api/v4/Partner/StartAuthRequest", true, call -> {
            JSONObject p = cams.partner(call.query("partnerId"));
            if (p == null || !p.optBoolean("connectProvider")) {
                return Reply.v4Error("404", "No such partner");
            }
            String request = UUID.randomUUID().toString();
            cams.authRequests.put(request, new JSONObject().put("partnerId", p.getInt("id"))
                    .put("account", call.user.accountId));
            return Reply.v4(new JSONObject().put("AuthenticationUrl",
                    HistoryRoutes.address(call, "/partner/authorize/" + request)));
        });
        server.on("DELETE", "api/v4/Partner/RevokeAccess", true, call -> {
            JSONObject p = cams.partner(call.query("partnerId"));
            if (p == null) {
                return Reply.v4Error("404", "No such partner");
            }
            cams.setPaired(p, call.user.accountId, false);
            return Reply.v4();
        });
        // the partner's authorisation page the app shows in its web view, and the address it closes on
        server.on("GET", "partner/authorize/{request}", false, call -> {
            JSONObject r = cams.authRequests.get(call.param("request"));
            if (r == null) {
                return html(404, "Link request not found", "This link request has expired.");
            }
            JSONObject p = cams.partners.get(r.getInt("partnerId"));
            return html(200, "Link " + p.optString("name"), "<p>Allow " + p.optString("name")
                    + " to be used with your account?</p><p><a id=\"allow\" href=\"/partner/CompleteAuthRequest?request="
                    + call.param("request") + "\">Allow</a></p>");
        });
        server.on("GET", "partner/site/{id}", false, call -> {
            JSONObject p = cams.partner(call.param("id"));
            return p == null ? html(404, "Not found", "No such partner.")
                    : html(200, p.optString("name"), p.optString("description"));
        });
        server.on("GET", "partner/CompleteAuthRequest", false, call -> {
            JSONObject r = cams.authRequests.remove(String.valueOf(call.query("request")));
            if (r == null) {
                return html(404, "Link request not found", "This link request has expired.");
            }
            JSONObject p = cams.partners.get(r.getInt("partnerId"));
            cams.setPaired(p, r.getString("account"), true);
            return html(200, "Linked", p.optString("name") + " is now linked to your account.");
        });

        server.on("GET", "api/v5/accounts/{acct}/devices/cameras/{id}/events", true, call -> {
            Device d = cams.camera(call);
            if (d == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such camera");
            }
            JSONArray items = new JSONArray();
            for (JSONObject c : cams.clips) {
                if (c.getString("serial").equals(d.serial) && !clipExpired(c.getLong("time"))) {
                    items.put(new JSONObject().put("id", c.getString("id")).put("event_type", c.getString("event_type"))
                            .put("date", HistoryRoutes.local(c.getLong("time")))
                            .put("thumb_url", HistoryRoutes.address(call, c.optString("thumb")))
                            .put("video_url", HistoryRoutes.address(call, c.optString("video"))));
                }
            }
            return Reply.json(new JSONObject().put("count", items.length()).put("items", items));
        });
        server.on("GET", "api/v5/accounts/{acct}/devices/cameras/{id}/stream", true, call -> {
            Device d = cams.camera(call);
            if (d == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such camera");
            }
            return Reply.json(new JSONObject().put("sessionKey", UUID.randomUUID().toString())
                    .put("sessionSecret", UUID.randomUUID().toString()).put("localId", d.serial)
                    .put("customerId", d.account));
        });

        server.on("GET", "media/{file}", false, call -> {
            String name = call.param("file");
            File file = new File(mediaDir, name);
            String type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".mp4") ? "video/mp4" : null;
            if (!name.matches("[A-Za-z0-9_-]+\\.[a-z0-9]+") || type == null || !file.isFile()) {
                return Reply.v5Error(404, "404", "Not Found", "No such file " + name);
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (!Arrays.equals(text.getBytes(StandardCharsets.UTF_8), bytes)) {
                return Reply.v5Error(500, "000", "Server error", name + " is not valid UTF-8 (replies carry text)");
            }
            return new Reply(200, text).header("Content-Type", type);
        });
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
        return new Reply(status, page).header("Content-Type", "text/html; charset=utf-8");
    }

    private JSONObject partner(String id) {
        try {
            return id == null ? null : partners.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean paired(JSONObject p, String account) throws JSONException {
        JSONArray accounts = p.getJSONArray("pairedAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getString(i).equals(account)) {
                return true;
            }
        }
        return false;
    }

    /** Links or unlinks a partner for an account; its devices join or leave the account. */
    private void setPaired(JSONObject p, String account, boolean paired) throws Exception {
        JSONArray accounts = p.getJSONArray("pairedAccounts");
        for (int i = accounts.length() - 1; i >= 0; i--) {
            if (accounts.getString(i).equals(account)) {
                accounts.remove(i);
            }
        }
        if (paired) {
            accounts.put(account);
        }
        JSONArray serials = p.optJSONArray("devices");
        for (int i = 0; serials != null && i < serials.length(); i++) {
            Device d = partnerDevices.get(serials.getString(i));
            if (d != null && d.account.equals(account)) {
                if (paired) {
                    store.devices.put(d.serial, d);
                } else {
                    store.devices.remove(d.serial);
                }
            }
        }
    }

    /** The Nest camera of a call's {id}, if it is on the caller's account. */
    private JSONObject nestCamera(Call call) {
        Device d = store.device(call.param("id"));
        return d == null || !d.account.equals(call.user.accountId) ? null : nest.get(d.serial);
    }

    /** The camera of a call's {acct}/{id}, if the caller belongs to that account. */
    private Device camera(Call call) {
        Device d = store.device(call.param("id"));
        if (d == null || !"camera".equals(d.type) || !d.account.equalsIgnoreCase(call.param("acct"))) {
            return null;
        }
        for (Account a : store.accountsOf(call.user)) {
            if (a.id.equals(d.account)) {
                return d;
            }
        }
        return null;
    }

    private void seed() throws JSONException {
        JSONObject seed = store.seed.optJSONObject("cameras");
        if (seed == null) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject o = devices.getJSONObject(i);
            Device d = new Device();
            d.serial = o.getString("serial");
            d.myqId = store.newMyqId();
            d.type = o.getString("type");
            d.name = o.getString("name");
            d.parent = o.optString("parent", null);
            d.account = o.getString("account");
            JSONObject state = o.optJSONObject("state");
            for (Iterator<String> it = state == null ? null : state.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                d.state.put(k, state.get(k));
            }
            JSONArray zones = o.optJSONArray("zones");
            if (d.type.equals("nestcamera")) {
                JSONObject byId = new JSONObject();
                JSONArray list = new JSONArray();
                for (int z = 0; zones != null && z < zones.length(); z++) {
                    JSONObject zone = zones.getJSONObject(z);
                    byId.put(zone.getString("id"), new JSONObject().put("name", zone.getString("name"))
                            .put("notifications_enabled", zone.optBoolean("notifications", true)));
                    list.put(new JSONObject().put("id", zone.getString("id")).put("name", zone.getString("name")));
                }
                d.state.put("zones", list);
                nest.put(d.serial, new JSONObject().put("notifications_enabled", o.optBoolean("notifications", true))
                        .put("zones", byId));
            }
            store.devices.put(d.serial, d);
            partnerDevices.put(d.serial, d);
        }
        JSONArray events = seed.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject o = events.getJSONObject(i);
            Device d = store.device(o.getString("serial"));
            store.addEvent(d, o.optString("by", d.name), o.getString("message"));
            JSONObject e = store.events.get(0);
            e.put("time", now - o.optLong("minutesAgo") * 60000L);
            for (String key : new String[] {"device_state", "image", "app_url", "zones"}) {
                if (o.has(key)) {
                    e.put(key, o.get(key));
                }
            }
            if (d.type.equals("camera")) {
                clips.add(new JSONObject().put("id", e.getString("id")).put("serial", d.serial)
                        .put("event_type", o.getString("clip")).put("time", e.getLong("time"))
                        .put("thumb", o.optString("thumb")).put("video", o.optString("video")));
            }
        }
        clips.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        JSONArray p = store.seed.optJSONArray("partners");
        for (int i = 0; p != null && i < p.length(); i++) {
            JSONObject o = p.getJSONObject(i);
            if (!o.has("pairedAccounts")) {
                o.put("pairedAccounts", new JSONArray());
            }
            partners.put(o.getInt("id"), o);
        }
        // devices of a partner the account is not linked with stay out until it links
        for (JSONObject o : partners.values()) {
            JSONArray serials = o.optJSONArray("devices");
            for (int i = 0; serials != null && i < serials.length(); i++) {
                Device d = partnerDevices.get(serials.getString(i));
                if (d != null && !paired(o, d.account)) {
                    store.devices.remove(d.serial);
                }
            }
        }
    }
}
