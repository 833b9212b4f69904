/*
 * Part of the replacement for the cloud service: profile update (v4 PutUser, v5 My), password change,
 * e-mail change and its confirmation code, sign-up (v4 PostUser, v5 Users) with the registration code
 * that confirms it, push device registrations (smartdevices), and the help/support content lookup
 * (Content/Get) with the pages its addresses lead to. Tests read the codes and registrations with
 * server.part(ProfileRoutes.class).
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Member;
import cloudstub.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ProfileRoutes {
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** A pending e-mail change: the address it goes to and the code sent there. */
    public static final class EmailChange {
        public final String userId;
        public final String oldEmail;
        public final String newEmail;
        public final String code;

        EmailChange(String userId, String oldEmail, String newEmail, String code) {
            this.userId = userId;
            this.oldEmail = oldEmail;
            this.newEmail = newEmail;
            this.code = code;
        }
    }

    /** A phone registered for push notifications. */
    public static final class PushRegistration {
        public String uuid;
        public String email;
        public String deviceToken;
        public String hub;
        public String model;
        public String osVersion;
        public String platform;
        public String appVersion;
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** Registration codes by e-mail key; kept after use so a reopened link still confirms. */
    private final Map<String, String> registrationCodes = new LinkedHashMap<>();
    /** Pending e-mail changes by user id (one per user; a new request replaces the old one). */
    private final Map<String, EmailChange> emailChanges = new LinkedHashMap<>();
    /** Push registrations by phone install id. */
    private final Map<String, PushRegistration> pushRegistrations = new LinkedHashMap<>();
    private final String supportPhone;
    private final String supportEmail;

    private ProfileRoutes(Store store) {
        this.store = store;
        JSONObject content = store.seed.optJSONObject("content");
        supportPhone = content == null ? "1-800-555-0199" : content.optString("supportPhone", "1-800-555-0199");
        supportEmail = content == null ? "support@example.com" : content.optString("supportEmail", "support@example.com");
        for (User u : store.users.values()) {
            if (!u.active) {
                registrationCodes.put(Store.key(u.email), newCode());
            }
        }
    }

    // ---- what tests read ----------------------------------------------------------------------

    /** The code the confirmation e-mail for this sign-up carries (made now for an inactive user without one). */
    public String registrationCode(String email) {
        synchronized (store) {
            String code = registrationCodes.get(Store.key(email));
            User u = store.user(email);
            if (code == null && u != null && !u.active) {
                code = newCode();
                registrationCodes.put(Store.key(email), code);
            }
            return code;
        }
    }

    /** The pending e-mail change to or from this address, or null. */
    public EmailChange emailChange(String email) {
        synchronized (store) {
            for (EmailChange c : emailChanges.values()) {
                if (Store.key(c.newEmail).equals(Store.key(email)) || Store.key(c.oldEmail).equals(Store.key(email))) {
                    return c;
                }
            }
            return null;
        }
    }

    /** The confirmation code sent to a new address, or null. */
    public String emailChangeCode(String newEmail) {
        EmailChange c = emailChange(newEmail);
        return c == null ? null : c.code;
    }

    public PushRegistration pushRegistration(String uuid) {
        synchronized (store) {
            return pushRegistrations.get(uuid);
        }
    }

    public List<PushRegistration> pushRegistrations() {
        synchronized (store) {
            return new ArrayList<>(pushRegistrations.values());
        }
    }

    // ---- routes --------------------------------------------------------------------------------

    static void register(CloudServer server) {
        final ProfileRoutes part = server.addPart(new ProfileRoutes(server.store));
        final Store store = server.store;

        server.on("PUT", "api/v4/User/PutUser", true, call -> part.putUserV4(call));
        server.on("PUT", "api/v5/My", true, call -> part.putMy(call));

        CloudServer.Handler password = call -> {
            String pw = call.body.optString("NewPassword");
            if (pw.isEmpty()) {
                return Reply.error(call, 400, "202", "A new password is required.");
            }
            call.user.password = pw;
            return ok(call);
        };
        server.on("PUT", "api/v4/User/changepassword", true, password);
        server.on("POST", "api/v5/Login/ChangePassword", true, password);

        server.on("PUT", "api/v5/My/Email", true, call -> {
            String email = call.body.optString("Email").trim();
            if (!EMAIL.matcher(email).matches()) {
                return Reply.error(call, 400, "202", "The e-mail address is not valid.");
            }
            if (store.user(email) != null) {
                return Reply.error(call, 409, "206", "This e-mail address is already in use.");
            }
            part.emailChanges.put(call.user.id, new EmailChange(call.user.id, call.user.email, email, part.newCode()));
            return ok(call);
        });
        // reached from the confirmation link; the code is what proves the change
        server.on("POST", "api/v5/My/Email/ConfirmChange", false, call -> {
            String email = call.body.optString("new_email");
            String code = call.body.optString("confirmation_code");
            EmailChange change = null;
            for (EmailChange c : part.emailChanges.values()) {
                if (Store.key(c.newEmail).equals(Store.key(email)) && (call.user == null || call.user.id.equals(c.userId))) {
                    change = c;
                }
            }
            if (change == null || !change.code.equals(code)) {
                return Reply.error(call, 400, "207", "The confirmation code is not valid.");
            }
            if (store.user(change.newEmail) != null) {
                return Reply.error(call, 409, "206", "This e-mail address is already in use.");
            }
            part.emailChanges.remove(change.userId);
            part.changeEmail(store.user(change.oldEmail), change.newEmail);
            return ok(call);
        });

        server.on("POST", "api/v4/User/PostUser", false, call -> part.signUp(call, call.body.optString("Email"),
                call.body.optString("Password"), call.body.optString("FirstName"), call.body.optString("LastName"), "",
                new JSONObject().put("PostalCode", call.body.optString("StreetPostalCode"))
                        .put("Country", call.body.optString("CountryCode", "USA")),
                call.body.opt("TimeZoneId"), call.body.optString("CultureCode"), null));
        server.on("POST", "api/v5/Users", false, call -> {
            JSONObject a = call.body.optJSONObject("Address");
            JSONObject tz = call.body.optJSONObject("TimeZone");
            return part.signUp(call, call.body.optString("Email"), call.body.optString("Password"),
                    call.body.optString("FirstName"), call.body.optString("LastName"), call.body.optString("Phone"),
                    address(a == null ? new JSONObject() : a), tz == null ? null : tz.opt("Id"),
                    call.body.optString("CultureCode"), call.body.optString("InvitationId", null));
        });
        server.on("PUT", "api/v4/User/register", false,
                call -> part.confirm(call, call.body.optString("Email"), call.body.optString("RegCode")));
        server.on("PUT", "api/v5/Login/CompleteRegistration", false,
                call -> part.confirm(call, call.body.optString("Email"), call.body.optString("RegistrationCode")));

        for (final String base : new String[] {"api/v4/User", "api/v5/My"}) {
            final boolean v4 = base.startsWith("api/v4");
            server.on("PUT", base + "/smartdevices/{uuid}", true, call -> {
                JSONObject b = call.body;
                PushRegistration r = new PushRegistration();
                r.uuid = call.param("uuid");
                r.email = call.user.email;
                r.deviceToken = b.optString(v4 ? "DeviceToken" : "device_token");
                r.hub = b.optString(v4 ? "Hub" : "hub");
                r.model = b.optString(v4 ? "Model" : "model");
                r.osVersion = b.optString(v4 ? "OSVersion" : "os_version");
                r.platform = b.optString(v4 ? "Platform" : "platform");
                r.appVersion = b.optString(v4 ? "AppVersion" : "app_version");
                if (r.deviceToken.isEmpty()) {
                    return Reply.error(call, 400, "202", "A device token is required.");
                }
                part.pushRegistrations.put(r.uuid, r);
                return ok(call);
            });
            server.on("DELETE", base + "/smartdevices/{uuid}", true, call -> {
                part.pushRegistrations.remove(call.param("uuid"));
                return ok(call);
            });
            server.on("GET", base + "/smartdevices/{uuid}/tags", true, call -> {
                PushRegistration r = part.pushRegistrations.get(call.param("uuid"));
                if (r == null || !Store.key(r.email).equals(Store.key(call.user.email))) {
                    return Reply.error(call, 404, "404", "This device is not registered.");
                }
                JSONArray channels = new JSONArray().put("user_" + call.user.id);
                for (Account a : store.accountsOf(call.user)) {
                    channels.put("account_" + a.id);
                }
                JSONObject o = new JSONObject().put(v4 ? "Channels" : "channels", channels);
                return v4 ? Reply.v4(o) : Reply.json(o);
            });
        }

        // content by key: the app sends the NAME of a string resource; addresses point back at this server
        server.on("GET", "api/v4/Content/Get", false, call -> {
            String name = call.query("name");
            String payload;
            if (name == null || name.isEmpty()) {
                return Reply.v4Error("202", "A content name is required.");
            } else if (name.equals("ReadableSupportPhoneNumber")) {
                payload = part.supportPhone;
            } else if (name.equals("SupportEmailAddress")) {
                payload = part.supportEmail;
            } else if (name.toLowerCase(Locale.ROOT).endsWith("url")) {
                String host = call.header("Host");
                payload = "http://" + (host == null ? "127.0.0.1" : host) + "/content/" + name;
            } else {
                return Reply.v4Error("404", "No content named " + name + ".");
            }
            return Reply.v4(new JSONObject().put("Payload", payload));
        });
        server.on("GET", "content/{name}", false, call -> new Reply(200, "<!DOCTYPE html><html><head><title>"
                + call.param("name") + "</title></head><body><h1>" + call.param("name") + "</h1></body></html>")
                .header("Content-Type", "text/html; charset=utf-8"));
    }

    private static Reply ok(Call call) {
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    private String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    /** v5 Address {..., "Country":{"Code"}} as the Store keeps it (Country = the code). */
    private static JSONObject address(JSONObject a) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : new String[] {"AddressLine1", "AddressLine2", "City", "State", "PostalCode"}) {
            out.put(k, a.optString(k));
        }
        JSONObject country = a.optJSONObject("Country");
        out.put("Country", country == null || country.optString("Code").isEmpty() ? "USA" : country.optString("Code"));
        return out;
    }

    /** A time-zone id the server knows ("12", "12#DST" or 12), or null when unknown or empty. */
    private String zone(Object id) throws JSONException {
        String value = id == null ? "" : String.valueOf(id).replace("#DST", "").trim();
        for (int i = 0; i < store.timezones.length(); i++) {
            if (store.timezones.getJSONObject(i).getString("Id").equals(value)) {
                return value;
            }
        }
        return null;
    }

    private Reply putUserV4(Call call) throws JSONException {
        JSONObject b = call.body;
        User u = call.user;
        String first = b.optString("FirstName", u.firstName).trim();
        String last = b.optString("LastName", u.lastName).trim();
        if (first.isEmpty() || last.isEmpty()) {
            return Reply.v4Error("202", "First and last name are required.");
        }
        String tz = u.timeZoneId;
        if (b.has("TimeZoneId") && (tz = zone(b.get("TimeZoneId"))) == null) {
            return Reply.v4Error("202", "Unknown time zone.");
        }
        u.firstName = first;
        u.lastName = last;
        u.phone = b.optString("MobilePhone", u.phone);
        u.timeZoneId = tz;
        JSONObject a = u.address;
        a.put("AddressLine1", b.optString("StreetName", a.optString("AddressLine1")));
        a.put("AddressLine2", b.optString("Street2Name", a.optString("AddressLine2")));
        a.put("City", b.optString("CityName", a.optString("City")));
        a.put("State", b.optString("RegionCode", b.optString("RegionName", a.optString("State"))));
        a.put("PostalCode", b.optString("StreetPostalCode", a.optString("PostalCode")));
        a.put("Country", b.optString("CountryCode", a.optString("Country", "USA")));
        keep(u, b, "BusinessPhone", "FaxPhone", "IamHomeOwner", "RequestAccountLinkInfo", "MailingListOptIn",
                "UseDaylightSavings");
        return Reply.v4();
    }

    private Reply putMy(Call call) throws JSONException {
        JSONObject b = call.body;
        User u = call.user;
        String first = b.optString("FirstName", u.firstName).trim();
        String last = b.optString("LastName", u.lastName).trim();
        if (first.isEmpty() || last.isEmpty()) {
            return Reply.v5Error(400, "202", "Bad Request", "First and last name are required.");
        }
        String tz = u.timeZoneId;
        JSONObject zone = b.optJSONObject("TimeZone");
        if (zone != null && !zone.optString("Id").isEmpty() && (tz = zone(zone.get("Id"))) == null) {
            return Reply.v5Error(400, "202", "Bad Request", "Unknown time zone.");
        }
        u.firstName = first;
        u.lastName = last;
        u.phone = b.optString("Phone", u.phone);
        u.timeZoneId = tz;
        if (b.optJSONObject("Address") != null) {
            u.address = address(b.getJSONObject("Address"));
        }
        if (!b.optString("CultureCode").isEmpty()) {
            u.culture = b.getString("CultureCode");
        }
        keep(u, b, "MailingListOptIn", "RequestAccountLinkInfo");
        return Reply.empty();
    }

    /** Stores in the user's profile the choices the body holds. */
    private static void keep(User u, JSONObject b, String... keys) throws JSONException {
        for (String k : keys) {
            if (b.has(k)) {
                u.profile.put(k, b.get(k));
            }
        }
    }

    private Reply signUp(Call call, String email, String password, String first, String last, String phone,
            JSONObject address, Object timeZone, String culture, String invitationId) throws JSONException {
        email = email.trim();
        if (!EMAIL.matcher(email).matches()) {
            return Reply.error(call, 400, "202", "The e-mail address is not valid.");
        }
        if (first.trim().isEmpty() || last.trim().isEmpty() || password.isEmpty()) {
            return Reply.error(call, 400, "202", "Name and password are required.");
        }
        if (store.user(email) != null) {
            return Reply.error(call, 409, "206", "An account with this e-mail address already exists.");
        }
        String tz = zone(timeZone);
        User u = new User();
        u.id = "user-" + UUID.randomUUID().toString().substring(0, 8);
        u.email = email;
        u.password = password;
        u.active = false;
        u.firstName = first.trim();
        u.lastName = last.trim();
        u.phone = phone;
        u.address = address;
        u.timeZoneId = tz == null ? store.timezones.getJSONObject(0).getString("Id") : tz;
        if (!culture.isEmpty()) {
            u.culture = culture;
        }
        keep(u, call.body, "MailingListOptIn", "RequestAccountLinkInfo");
        Account account = new Account();
        account.id = "acct-" + UUID.randomUUID().toString().substring(0, 8);
        account.name = u.firstName + " " + u.lastName;
        account.owner = email;
        Member owner = new Member();
        owner.id = u.id;
        owner.email = email;
        owner.role = "admin";
        account.members.add(owner);
        u.accountId = account.id;
        store.users.put(Store.key(email), u);
        store.accounts.put(account.id, account);
        registrationCodes.put(Store.key(email), newCode());
        store.activationMails.add(email);
        // signing up from an invitation link accepts that invitation
        if (invitationId != null && !invitationId.isEmpty()) {
            for (Account a : store.accounts.values()) {
                for (Member m : a.members) {
                    if (!m.accepted && m.id.equals(invitationId) && Store.key(m.email).equals(Store.key(email))) {
                        m.accepted = true;
                        m.id = u.id;
                    }
                }
            }
        }
        return call.v4 ? Reply.v4(new JSONObject().put("UserId", u.id)) : Reply.json(new JSONObject().put("Id", u.id));
    }

    private Reply confirm(Call call, String email, String code) {
        User u = store.user(email);
        if (u == null) {
            return Reply.error(call, 404, "201", "No user with that e-mail address.");
        }
        String expected = registrationCodes.get(Store.key(email));
        if (expected == null || !expected.equals(code)) {
            return Reply.error(call, 400, "207", "The registration code is not valid.");
        }
        u.active = true;
        return ok(call);
    }

    /** Moves a user, the accounts they own and their memberships to a new address. */
    private void changeEmail(User u, String newEmail) {
        String old = u.email;
        store.users.remove(Store.key(old));
        u.email = newEmail;
        store.users.put(Store.key(newEmail), u);
        for (Account a : store.accounts.values()) {
            if (Store.key(a.owner).equals(Store.key(old))) {
                a.owner = newEmail;
            }
            for (Member m : a.members) {
                if (Store.key(m.email).equals(Store.key(old))) {
                    m.email = newEmail;
                }
            }
        }
        String code = registrationCodes.remove(Store.key(old));
        if (code != null) {
            registrationCodes.put(Store.key(newEmail), code);
        }
    }
}
