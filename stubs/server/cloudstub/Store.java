/*
 * The replacement server's in-memory state (users, accounts, devices, events), seeded from a JSON file.
 */
package cloudstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Store {
    /** How long a door takes to move, in milliseconds. */
    public static long travelMillis = 3000;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final JSONArray timezones;
    /** The whole seed file: each part of the server reads its own keys from it. */
    public final JSONObject seed;
    public final JSONArray countries;
    /** Password resets asked for, by e-mail. */
    public final List<String> passwordResets = new ArrayList<>();
    /** Activation e-mails sent, by e-mail. */
    public final List<String> activationMails = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int nextMyqId = 5000;

    public static final class User {
        public String id;
        public String email;
        public String password;
        public boolean active;
        public String firstName;
        public String lastName;
        public String phone;
        public String culture = "en";
        public String timeZoneId;
        public String accountId;
        public JSONObject address = new JSONObject();
        public JSONObject profile = new JSONObject();
    }

    public static final class Member {
        public String id;
        public String email;
        public String role;
        public boolean accepted = true;
        public long expiry;
    }

    public static final class Account {
        public String id;
        public String name;
        public String owner;
        public int userAllowance = 5;
        public final List<Member> members = new ArrayList<>();
    }

    public static final class Device {
        public String serial;
        public int myqId;
        public String type;
        public String name;
        public String parent;
        public String account;
        public final Map<String, Object> state = new LinkedHashMap<>();
        public long updated = System.currentTimeMillis();
        String pendingKey;
        Object pendingValue;
        long pendingAt;

        /** Sets a value now, and another one once the device has finished moving. */
        public void move(String key, Object now, Object then) {
            state.put(key, now);
            updated = System.currentTimeMillis();
            pendingKey = key;
            pendingValue = then;
            pendingAt = updated + travelMillis;
        }

        public void set(String key, Object value) {
            state.put(key, value);
            pendingKey = null;
            updated = System.currentTimeMillis();
        }

        /** Brings a moving device to its final state once its time has come. */
        void settle() {
            if (pendingKey != null && System.currentTimeMillis() >= pendingAt) {
                state.put(pendingKey, pendingValue);
                updated = pendingAt;
                pendingKey = null;
            }
        }
    }

    static Store load(File seed) throws IOException {
        try {
            return new Store(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed, e);
        }
    }

    private Store(JSONObject seed) throws JSONException {
        this.seed = seed;
        JSONArray u = seed.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) {
            JSONObject o = u.getJSONObject(i);
            User user = new User();
            user.id = o.getString("id");
            user.email = o.getString("email");
            user.password = o.getString("password");
            user.active = o.optBoolean("active", true);
            user.firstName = o.optString("firstName");
            user.lastName = o.optString("lastName");
            user.phone = o.optString("phone");
            user.culture = o.optString("culture", "en");
            user.timeZoneId = o.optString("timeZoneId", "12");
            user.accountId = o.optString("accountId", null);
            user.address = o.optJSONObject("address") != null ? o.getJSONObject("address") : new JSONObject();
            users.put(key(user.email), user);
        }
        JSONArray a = seed.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Account account = new Account();
            account.id = o.getString("id");
            account.name = o.getString("name");
            account.owner = o.getString("owner");
            account.userAllowance = o.optInt("userAllowance", 5);
            JSONArray m = o.getJSONArray("members");
            for (int j = 0; j < m.length(); j++) {
                JSONObject mo = m.getJSONObject(j);
                Member member = new Member();
                member.email = mo.getString("email");
                member.role = mo.getString("role");
                User user = users.get(key(member.email));
                member.id = user != null ? user.id : "member-" + UUID.randomUUID();
                account.members.add(member);
            }
            accounts.put(account.id, account);
        }
        JSONArray d = seed.getJSONArray("devices");
        for (int i = 0; i < d.length(); i++) {
            JSONObject o = d.getJSONObject(i);
            Device device = new Device();
            device.serial = o.getString("serial");
            device.myqId = o.getInt("myqId");
            device.type = o.getString("type");
            device.name = o.getString("name");
            device.parent = o.optString("parent", null);
            device.account = o.getString("account");
            JSONObject state = o.optJSONObject("state");
            if (state != null) {
                for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                    String k = it.next();
                    device.state.put(k, state.get(k));
                }
            }
            devices.put(device.serial, device);
            nextMyqId = Math.max(nextMyqId, device.myqId + 1);
        }
        timezones = seed.getJSONArray("timezones");
        countries = seed.getJSONArray("countries");
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    public User user(String email) {
        return users.get(key(email));
    }

    public String issueToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.email);
        return token;
    }

    User userForToken(String token) {
        return token == null ? null : user(tokens.get(token));
    }

    /** Makes every token issued so far invalid, as when a session expires. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public int newMyqId() {
        return nextMyqId++;
    }

    public Device device(String serialOrId) {
        Device d = devices.get(serialOrId);
        if (d == null) {
            for (Device each : devices.values()) {
                if (each.serial.equalsIgnoreCase(serialOrId) || String.valueOf(each.myqId).equals(serialOrId)) {
                    d = each;
                }
            }
        }
        if (d != null) {
            d.settle();
        }
        return d;
    }

    public List<Device> devicesOf(String accountId) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.account.equals(accountId)) {
                d.settle();
                out.add(d);
            }
        }
        return out;
    }

    /** The accounts a user belongs to: their own first. */
    public List<Account> accountsOf(User user) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.id.equals(user.accountId)) {
                out.add(0, a);
            } else {
                for (Member m : a.members) {
                    if (m.accepted && key(m.email).equals(key(user.email))) {
                        out.add(a);
                    }
                }
            }
        }
        return out;
    }

    /** Records an event in the history of a device's account. */
    public void addEvent(Device device, String user, String message) {
        try {
            JSONObject e = new JSONObject();
            e.put("id", UUID.randomUUID().toString());
            e.put("account", device.account);
            e.put("serial", device.serial);
            e.put("myqId", device.myqId);
            e.put("device_name", device.name);
            e.put("device_type", device.type);
            e.put("event_by", user);
            e.put("message", message);
            e.put("time", System.currentTimeMillis());
            events.add(0, e);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static String utc(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
