/*
 * Part of the replacement for the cloud service: the multi-user requests (rename an account, invite,
 * remove and re-invite users, set their roles, accept or decline an invitation, the cap on users) and
 * the migration to the newer app (assurelinktomyq). An invited e-mail is a pending member of the
 * account until its user accepts. Tests read it with server.part(MemberRoutes.class).
 */
package cloudstub;

import cloudstub.CloudServer.Call;
import cloudstub.CloudServer.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Device;
import cloudstub.Store.Member;
import cloudstub.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MemberRoutes {
    /** How long an invitation stays open. */
    public static final long INVITATION_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** A migration request as received: the action and, for a transfer, the user it went to. */
    public static final class Migration {
        public final String accountId;
        public final String action;
        public final String targetEmail;

        Migration(String accountId, String action, String targetEmail) {
            this.accountId = accountId;
            this.action = action;
            this.targetEmail = targetEmail;
        }
    }

    private final Store store;
    /** Invitation e-mails sent (first and resent), by address. */
    private final List<String> invitationMails = new ArrayList<>();
    private final Set<String> ineligible = new HashSet<>();
    private final Map<String, Migration> migrations = new LinkedHashMap<>();

    private MemberRoutes(Store store) throws JSONException {
        this.store = store;
        JSONObject seed = store.seed.optJSONObject("multiuser");
        if (seed == null) {
            return;
        }
        JSONArray users = seed.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.active = o.optBoolean("active", true);
            u.firstName = o.optString("firstName");
            u.lastName = o.optString("lastName");
            u.phone = o.optString("phone");
            u.timeZoneId = o.optString("timeZoneId", "12");
            u.accountId = o.getString("accountId");
            store.users.put(Store.key(u.email), u);
            Account a = new Account();
            a.id = u.accountId;
            a.name = o.getString("accountName");
            a.owner = u.email;
            Member m = new Member();
            m.id = u.id;
            m.email = u.email;
            m.role = "admin";
            a.members.add(m);
            store.accounts.put(a.id, a);
        }
        JSONArray invitations = seed.optJSONArray("invitations");
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject o = invitations.getJSONObject(i);
            invite(store.accounts.get(o.getString("account")), o.getString("email"), o.getString("role"),
                    System.currentTimeMillis() + o.getLong("expiresInDays") * 24 * 60 * 60 * 1000);
        }
        JSONArray notEligible = seed.optJSONArray("ineligibleForMigration");
        for (int i = 0; notEligible != null && i < notEligible.length(); i++) {
            ineligible.add(notEligible.getString(i));
        }
    }

    // ---- what tests read and set up -----------------------------------------------------------

    /** Adds a pending member (an invitation) to an account; returns its id, which is also the invitation id. */
    public String invite(String accountId, String email, String role, long expiryMillis) {
        synchronized (store) {
            return invite(store.accounts.get(accountId), email, role, expiryMillis);
        }
    }

    /** The member of an account with this e-mail (pending or not), or null. */
    public Member member(String accountId, String email) {
        synchronized (store) {
            Account a = store.accounts.get(accountId);
            return a == null ? null : byEmail(a, email);
        }
    }

    public List<String> invitationMails() {
        synchronized (store) {
            return new ArrayList<>(invitationMails);
        }
    }

    public Migration migration(String accountId) {
        synchronized (store) {
            return migrations.get(accountId);
        }
    }

    public void setEligibleForMigration(String accountId, boolean eligible) {
        synchronized (store) {
            if (eligible) {
                ineligible.remove(accountId);
            } else {
                ineligible.add(accountId);
            }
        }
    }

    // ---- routes --------------------------------------------------------------------------------

    static void register(CloudServer server) {
        final MemberRoutes part;
        try {
            part = server.addPart(new MemberRoutes(server.store));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad \"multiuser\" seed", e);
        }
        final Store store = server.store;

        server.on("PUT", "api/v5/Accounts/{acct}", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            if (a == null) {
                return notFound("No such account");
            }
            if (!part.isAdmin(a, call.user)) {
                return forbidden();
            }
            String name = call.body.optString("Name").trim();
            if (name.isEmpty()) {
                return Reply.v5Error(400, "202", "Bad Request", "An account name is required.");
            }
            a.name = name;
            return Reply.empty();
        });

        server.on("POST", "api/v5/Accounts/{acct}/Users", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            if (a == null) {
                return notFound("No such account");
            }
            if (!part.isAdmin(a, call.user)) {
                return forbidden();
            }
            String email = call.body.optString("Email").trim();
            JSONArray roles = call.body.optJSONArray("AccountRoles");
            String role = roleName(roles == null ? null : roles.optString(0, null));
            if (!ProfileRoutes.EMAIL.matcher(email).matches()) {
                return Reply.v5Error(400, "202", "Bad Request", "The e-mail address is not valid.");
            }
            if (role == null) {
                return Reply.v5Error(400, "202", "Bad Request", "Unknown role.");
            }
            if (byEmail(a, email) != null) {
                return Reply.v5Error(409, "206", "Conflict", "This user already belongs to the account.");
            }
            if (a.members.size() >= a.userAllowance) {
                return Reply.v5Error(400, "208", "Bad Request",
                        "This account already has its " + a.userAllowance + " users.");
            }
            String id = part.invite(a, email, role, System.currentTimeMillis() + INVITATION_MILLIS);
            return Reply.json(new JSONObject().put("Id", id));
        });

        server.on("DELETE", "api/v5/Accounts/{acct}/Users/{user}", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            Member m = a == null ? null : byId(a, call.param("user"));
            if (m == null) {
                return notFound("No such user");
            }
            boolean self = Store.key(m.email).equals(Store.key(call.user.email));
            if (!self && !part.isAdmin(a, call.user)) {
                return forbidden();
            }
            if (Store.key(m.email).equals(Store.key(a.owner))) {
                return Reply.v5Error(400, "202", "Bad Request", "The owner can't be removed from the account.");
            }
            a.members.remove(m);
            return Reply.empty();
        });

        server.on("PUT", "api/v5/Accounts/{acct}/Users/{user}/Roles", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            Member m = a == null ? null : byId(a, call.param("user"));
            if (m == null) {
                return notFound("No such user");
            }
            if (!part.isAdmin(a, call.user)) {
                return forbidden();
            }
            JSONArray roles = call.body.optJSONArray("roles");
            String role = roleName(roles == null ? null : roles.optString(0, null));
            if (role == null) {
                return Reply.v5Error(400, "202", "Bad Request", "Unknown role.");
            }
            if (Store.key(m.email).equals(Store.key(a.owner))) {
                return Reply.v5Error(400, "202", "Bad Request", "The owner's role can't be changed.");
            }
            m.role = role;
            return Reply.empty();
        });

        // the app puts its own account in the path; the member may be pending in another account it manages
        server.on("POST", "api/v5/Accounts/{acct}/Users/{user}/InviteToLink", true, call -> {
            Member m = null;
            for (Account a : store.accounts.values()) {
                Member found = byId(a, call.param("user"));
                if (found != null && part.isAdmin(a, call.user) && (m == null || a.id.equals(call.param("acct")))) {
                    m = found;
                }
            }
            if (m == null) {
                return notFound("No such user");
            }
            if (m.accepted) {
                return Reply.v5Error(400, "202", "Bad Request", "This user has already accepted.");
            }
            m.expiry = System.currentTimeMillis() + INVITATION_MILLIS;
            part.invitationMails.add(m.email);
            return Reply.empty();
        });

        server.on("POST", "api/v5/My/Invitations/{id}/Accept", true, call -> {
            Member m = part.invitationOf(call.user, call.param("id"));
            if (m == null) {
                return notFound("No such invitation");
            }
            if (m.expiry < System.currentTimeMillis()) {
                return Reply.v5Error(410, "209", "Gone", "This invitation has expired.");
            }
            m.accepted = true;
            m.id = call.user.id;
            return Reply.empty();
        });
        server.on("DELETE", "api/v5/My/Invitations/{id}", true, call -> {
            Member m = part.invitationOf(call.user, call.param("id"));
            if (m == null) {
                return notFound("No such invitation");
            }
            for (Account a : store.accounts.values()) {
                a.members.remove(m);
            }
            return Reply.empty();
        });

        server.on("GET", "api/{acct}/assurelinktomyq", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            if (a == null || !part.isMember(a, call.user)) {
                return notFound("No such account");
            }
            boolean eligible = !part.ineligible.contains(a.id) && !part.migrations.containsKey(a.id);
            return Reply.json(new JSONObject().put("is_eligible_for_migration", eligible));
        });
        server.on("PUT", "api/{acct}/assurelinktomyq", true, call -> {
            Account a = store.accounts.get(call.param("acct"));
            if (a == null || !part.isMember(a, call.user)) {
                return notFound("No such account");
            }
            if (!part.isAdmin(a, call.user)) {
                return forbidden();
            }
            String action = call.body.optString("action");
            if ("transfer_account".equals(action)) {
                User target = store.userForToken(call.body.optString("myq_security_token", null));
                if (target == null) {
                    return Reply.v5Error(401, "203", "Unauthorized", "The other app's sign-in is not valid.");
                }
                // the devices move to the account of the user signed in to the newer app
                if (!a.id.equals(target.accountId)) {
                    for (Device d : store.devicesOf(a.id)) {
                        d.account = target.accountId;
                    }
                }
                part.migrations.put(a.id, new Migration(a.id, action, target.email));
            } else if ("change_brand".equals(action)) {
                part.migrations.put(a.id, new Migration(a.id, action, null));
            } else {
                return Reply.v5Error(400, "202", "Bad Request", "Unknown action.");
            }
            return Reply.empty();
        });
    }

    private static Reply notFound(String what) {
        return Reply.v5Error(404, "404", "Not Found", what);
    }

    private static Reply forbidden() {
        return Reply.v5Error(403, "210", "Forbidden", "You may not manage the users of this account.");
    }

    /** The role name for a role id ("role-family") or name ("family"); null if unknown. */
    static String roleName(String id) {
        if (id == null) {
            return null;
        }
        String name = id.toLowerCase(Locale.ROOT);
        if (name.startsWith("role-")) {
            name = name.substring(5);
        }
        return name.equals("admin") || name.equals("family") || name.equals("guest") ? name : null;
    }

    private String invite(Account a, String email, String role, long expiry) {
        Member m = new Member();
        m.id = "inv-" + UUID.randomUUID().toString().substring(0, 8);
        m.email = email;
        m.role = role;
        m.accepted = false;
        m.expiry = expiry;
        a.members.add(m);
        invitationMails.add(email);
        return m.id;
    }

    private static Member byEmail(Account a, String email) {
        for (Member m : a.members) {
            if (Store.key(m.email).equals(Store.key(email))) {
                return m;
            }
        }
        return null;
    }

    private static Member byId(Account a, String id) {
        for (Member m : a.members) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private Member invitationOf(User user, String id) {
        for (Account a : store.accounts.values()) {
            Member m = byId(a, id);
            if (m != null && !m.accepted && Store.key(m.email).equals(Store.key(user.email))) {
                return m;
            }
        }
        return null;
    }

    private boolean isMember(Account a, User user) {
        Member m = byEmail(a, user.email);
        return Store.key(a.owner).equals(Store.key(user.email)) || m != null && m.accepted;
    }

    private boolean isAdmin(Account a, User user) {
        Member m = byEmail(a, user.email);
        return Store.key(a.owner).equals(Store.key(user.email)) || m != null && m.accepted && "admin".equals(m.role);
    }
}
