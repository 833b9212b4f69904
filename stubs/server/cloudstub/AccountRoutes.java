/*
 * The replacement server's sign-in, user profile, reference data and account requests (v4 and v5).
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

import java.util.List;

final class AccountRoutes {
    private static final String[] PERMISSIONS = {"control_devices", "manage_devices", "view_history", "manage_users",
            "manage_alerts", "manage_schedules", "manage_partners"};

    private AccountRoutes() {
    }

    static void register(final CloudServer server) {
        final Store store = server.store;

        // sign-in: wrong e-mail or password 203, not activated 204
        CloudServer.Handler login = call -> {
            User user = store.user(call.bodyString("username"));
            if (user == null || !user.password.equals(call.bodyString("password"))) {
                return Reply.error(call, 401, "203", "The e-mail address or password is incorrect.");
            }
            if (!user.active) {
                return Reply.error(call, 401, "204", "This account has not been activated yet.");
            }
            JSONObject body = new JSONObject();
            body.put("SecurityToken", store.issueToken(user));
            body.put("UserId", user.id);
            Reply reply = call.v4 ? Reply.v4(body) : Reply.json(body);
            return reply.header("MyQ-UserFeatures", server.getFeatures());
        };
        server.on("POST", "api/v4/User/Validate", false, login);
        server.on("POST", "api/v5/login", false, login);

        CloudServer.Handler resend = call -> {
            User user = store.user(call.bodyString("username"));
            if (user == null) {
                return Reply.error(call, 404, "201", "No user with that e-mail address.");
            }
            store.activationMails.add(user.email);
            return call.v4 ? Reply.v4() : Reply.empty();
        };
        server.on("POST", "api/v4/User/ResendEmailConfirmation", false, resend);
        server.on("POST", "api/v5/Login/resendregistrationemail", false, resend);

        server.on("GET", "api/v4/User/resetpassword", false, call -> reset(store, call, call.query("Email")));
        server.on("POST", "api/v5/Login/ResetPassword", false, call -> reset(store, call, call.bodyString("username")));

        server.on("GET", "api/v4/User/GetUser", true, call -> {
            User u = call.user;
            JSONObject a = u.address;
            JSONObject o = new JSONObject();
            o.put("AgreeTermsOfService", true);
            o.put("FirstName", u.firstName);
            o.put("LastName", u.lastName);
            o.put("MobilePhone", u.phone);
            o.put("BusinessPhone", "");
            o.put("FaxPhone", "");
            o.put("IamHomeOwner", true);
            o.put("StreetName", a.optString("AddressLine1"));
            o.put("Street2Name", a.optString("AddressLine2"));
            o.put("CityName", a.optString("City"));
            o.put("RegionCode", a.optString("State"));
            o.put("RegionName", a.optString("State"));
            o.put("StreetPostalCode", a.optString("PostalCode"));
            o.put("CountryCode", a.optString("Country", "USA"));
            o.put("CountryName", countryName(store, a.optString("Country", "USA")));
            o.put("RequestAccountLinkInfo", choice(u, "RequestAccountLinkInfo") ? 1 : 0);
            o.put("UseDaylightSavings", true);
            o.put("TimeZoneId", u.timeZoneId);
            o.put("BrandId", 3);
            o.put("MailingListOptIn", choice(u, "MailingListOptIn"));
            return Reply.v4(o);
        });
        server.on("GET", "api/v4/User/GetUserCulture", true,
                call -> Reply.v4(new JSONObject().put("CultureCode", call.user.culture)));
        // sent right after sign-up too, before any token exists
        server.on("PUT", "api/v4/User/PutUserCulture", false, call -> {
            if (call.user != null && call.query("CultureCode") != null) {
                call.user.culture = call.query("CultureCode");
            }
            return Reply.v4();
        });

        server.on("GET", "api/v5/My", true, call -> {
            User u = call.user;
            Account account = store.accounts.get(u.accountId);
            JSONObject o = new JSONObject();
            o.put("FirstName", u.firstName);
            o.put("LastName", u.lastName);
            o.put("Email", u.email);
            o.put("Phone", u.phone);
            JSONObject address = new JSONObject(u.address.toString());
            address.put("Country", new JSONObject().put("Code", u.address.optString("Country", "USA")));
            o.put("Address", address);
            o.put("RequestAccountLinkInfo", choice(u, "RequestAccountLinkInfo"));
            o.put("Account", new JSONObject().put("Id", account.id).put("Name", account.name));
            JSONObject zone = timezone(store, u.timeZoneId);
            o.put("TimeZone", new JSONObject().put("Id", zone.getString("Id")).put("Name", zone.getString("Name"))
                    .put("UtcOffsetMinutes", zone.getInt("UtcOffsetMinutes"))
                    .put("UseDaylightSavingsTime", zone.getBoolean("UseDaylightSavingsTime")));
            o.put("CultureCode", u.culture);
            o.put("MailingListOptIn", choice(u, "MailingListOptIn"));
            return Reply.json(o);
        });

        server.on("GET", "api/v5/Accounts", true, call -> {
            List<Account> mine = store.accountsOf(call.user);
            JSONArray items = new JSONArray();
            for (Account a : mine) {
                items.put(account(store, a));
            }
            return Reply.json(new JSONObject().put("Count", items.length()).put("Items", items));
        });
        server.on("GET", "api/v5/Accounts/{acct}", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            return a == null ? Reply.v5Error(404, "404", "Not Found", "No such account") : Reply.json(account(store, a));
        });
        server.on("GET", "api/v5/Accounts/{acct}/Users", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            if (a == null) {
                return Reply.v5Error(404, "404", "Not Found", "No such account");
            }
            JSONArray items = new JSONArray();
            for (Member m : a.members) {
                items.put(member(store, a, m));
            }
            return Reply.json(new JSONObject().put("Count", items.length()).put("Items", items));
        });
        server.on("GET", "api/v5/My/Invitations", true, call -> {
            JSONArray items = new JSONArray();
            for (Account a : store.accounts.values()) {
                for (Member m : a.members) {
                    if (!m.accepted && Store.key(m.email).equals(Store.key(call.user.email))) {
                        User owner = store.user(a.owner);
                        items.put(new JSONObject().put("account_name", a.name).put("account_owner_email", a.owner)
                                .put("invitation_id", m.id)
                                .put("expiration_date", Store.utc(m.expiry, "yyyy-MM-dd'T'HH:mm:ss.SSS"))
                                .put("role_name", m.role)
                                .put("account_owner_contactname", owner == null ? a.owner
                                        : owner.firstName + " " + owner.lastName));
                    }
                }
            }
            return Reply.json(new JSONObject().put("items", items));
        });

        server.on("GET", "api/v4/timezone/options/get", false, call -> {
            JSONArray options = new JSONArray();
            for (int i = 0; i < store.timezones.length(); i++) {
                JSONObject z = store.timezones.getJSONObject(i);
                options.put(new JSONObject().put("Label", z.getString("Name"))
                        .put("UsesDst", z.getBoolean("UseDaylightSavingsTime"))
                        .put("UtcOffset", z.getInt("UtcOffsetMinutes")).put("Value", z.getString("Id")));
            }
            return Reply.v4(new JSONObject().put("Options", options));
        });
        server.on("GET", "api/v5/Timezones", false, call -> Reply.json(store.timezones));
        server.on("GET", "api/v4/country/options/get", false, call -> {
            JSONArray options = new JSONArray();
            for (int i = 0; i < store.countries.length(); i++) {
                JSONObject c = store.countries.getJSONObject(i);
                options.put(new JSONObject().put("Value", c.getString("Code")).put("Label", c.getString("Name")));
            }
            return Reply.v4(new JSONObject().put("Options", options));
        });
        server.on("GET", "api/v5/Countries", false, call -> Reply.json(store.countries));
    }

    private static Reply reset(Store store, Call call, String email) {
        User user = store.user(email);
        if (user == null) {
            return Reply.error(call, 404, "201", "No user with that e-mail address.");
        }
        store.passwordResets.add(user.email);
        return call.v4 ? Reply.v4() : Reply.empty();
    }

    /** A yes-or-no choice the user saved, which the app sends as true and false or as 1 and 0. */
    private static boolean choice(User u, String key) {
        Object v = u.profile.opt(key);
        return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).intValue() == 1;
    }

    private static String countryName(Store store, String code) throws JSONException {
        for (int i = 0; i < store.countries.length(); i++) {
            if (store.countries.getJSONObject(i).getString("Code").equals(code)) {
                return store.countries.getJSONObject(i).getString("Name");
            }
        }
        return code;
    }

    static JSONObject timezone(Store store, String id) throws JSONException {
        for (int i = 0; i < store.timezones.length(); i++) {
            if (store.timezones.getJSONObject(i).getString("Id").equals(id)) {
                return store.timezones.getJSONObject(i);
            }
        }
        return store.timezones.getJSONObject(0);
    }

    static JSONObject role(String name) throws JSONException {
        JSONArray permissions = new JSONArray();
        for (String p : PERMISSIONS) {
            boolean granted = "admin".equals(name) || "family".equals(name) && !p.startsWith("manage_users")
                    && !p.equals("manage_partners") || "guest".equals(name) && p.equals("control_devices");
            permissions.put(new JSONObject().put("Name", p).put("Level", granted ? "All" : "None"));
        }
        return new JSONObject().put("Id", "role-" + name).put("Name", name).put("Permissions", permissions);
    }

    static JSONObject account(Store store, Account a) throws JSONException {
        JSONArray roles = new JSONArray().put(role("admin")).put(role("family")).put(role("guest"));
        return new JSONObject().put("Id", a.id).put("Name", a.name).put("Email", a.owner)
                .put("UserAllowance", a.userAllowance)
                .put("Roles", new JSONObject().put("Count", roles.length()).put("Items", roles));
    }

    static JSONObject member(Store store, Account a, Member m) throws JSONException {
        User u = store.user(m.email);
        JSONObject o = new JSONObject().put("Id", m.id).put("Email", m.email)
                .put("FirstName", u == null ? "" : u.firstName).put("LastName", u == null ? "" : u.lastName)
                .put("Roles", new JSONObject().put("Items", new JSONArray().put(role(m.role))));
        // every member but the owner came in by an invitation, which says whether it was taken up
        if (!Store.key(m.email).equals(Store.key(a.owner))) {
            o.put("Invitation", new JSONObject().put("Expiry", Store.utc(m.expiry, "yyyy-MM-dd'T'HH:mm:ss.SSS"))
                    .put("Accepted", m.accepted));
        }
        return o;
    }
}
