/*
 * Wraps the account REST calls: listing, accepting and deleting invitations, listing and renaming
 * accounts, managing account members and their roles, and checking for or performing a brand
 * migration. Each public method builds an ApiRequest from an HTTP method, a path and a version
 * prefix. It attaches an anonymous ResponseCallback that turns the ApiResponse into model objects
 * or flags, then hands the request to the shared client. Results reach callers only through the
 * callback interfaces declared here, since every method returns void. All calls except the two
 * migration calls use the api/v5 prefix; those two use plain api and switch the base URL through
 * getHost. Request bodies are built as JSON inside the same try block as sendRequest, so a
 * JSONException while building is logged and the request is never sent.
 */
package com.veldetro.account;

import android.util.Log;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.api.ApiClient;
import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.alerts.RoleList;
import com.veldetro.myq.alerts.UserAccount;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountService {
    /**
     * Set once in the constructor from ApiClientFactory.getInstance(). Every method passes its
     * request here through sendRequest, and the reply comes back through that request's
     * ResponseCallback.
     */
    protected ApiClient.ApiClientListener client;

    public interface ResultCallback {
        void onResult(ApiResponse response);
    }

    /**
     * Shared by getInvitations, which passes the parsed list, and by acceptInvitation and
     * deleteInvitation, which always pass null for the list.
     */
    public interface InvitationsCallback {
        void onResult(ApiResponse response, List<DeviceInfo> invitations);
    }

    /**
     * getAccountUsers passes null users when the request failed, and a list, possibly empty or
     * partly filled, when it succeeded.
     */
    public interface UsersCallback {
        void onResult(boolean success, String errorMessage, List<AccountMember> users);
    }

    /**
     * renameAccount always passes a null list; getAccounts always passes a non-null list.
     */
    public interface AccountsCallback {
        void onAccounts(boolean success, String errorMessage, List<UserAccount> userAccount);
    }

    /**
     * inviteUserToLink passes a null user; addUser passes a member whose username is set only when
     * the reply parsed.
     */
    public interface UserCallback {
        void onResult(boolean success, String errorMessage, AccountMember user);
    }

    public interface BooleanCallback {
        void onResult(ApiResponse response, boolean value);
    }

    /**
     * The client comes from the factory, so instances of this class share whatever client the
     * factory returns.
     */
    public AccountService() {
        client = ApiClientFactory.getInstance();
    }

    // Maps the configured API host to the matching accounts host.
    private String getHost() {
        // Matching uses substring checks on the default environment's API host. A host that
        // matches none of them is returned unchanged, so the migration calls then go to the normal
        // API host. Only isEligibleForMigration and setMigrationAction use this value.
        String res = "";
        if (BuildEnvironment.defaultEnvironment.getApiHost().contains("externaldev.device.example")) {
            res = "accounts-dev.ops.example";
        } else if (BuildEnvironment.defaultEnvironment.getApiHost().contains("external-pp.device.example")) {
            res = "accounts-pp.ops.example";
        } else if (BuildEnvironment.defaultEnvironment.getApiHost().contains("external.device.example")) {
            res = "accounts.cloud.example";
        } else {
            res = BuildEnvironment.defaultEnvironment.getApiHost();
        }
        return res;
    }

    /**
     * GETs My/Invitations/ and turns each entry of the reply's "items" array into a DeviceInfo,
     * reusing that class as an invitation holder.
     */
    public void getInvitations(final InvitationsCallback callback) {

        ApiRequest request = new ApiRequest("GET", "My/Invitations/", "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The list is created before parsing so that the finally block below can
                        // hand over the items parsed before a JSONException stopped the loop.
                        List<DeviceInfo> invitations = new ArrayList<>();

                        if (response.isSuccess()) {
                            try {
                                JSONObject root = response.getJson();
                                JSONArray items = root.getJSONArray("items");

                                for (int i = 0; i < items.length(); ++i) {
                                    JSONObject nextItem = items.getJSONObject(i);
                                    DeviceInfo nextInvitation = new DeviceInfo();
                                    // Invitation fields are stored in DeviceInfo setters with
                                    // unrelated names: account_name goes to device type, owner
                                    // email to location, invitation_id to device key,
                                    // expiration_date to timestamp, role_name to device state and
                                    // owner contact name to status text. Code that reads these
                                    // objects must use the same mapping.
                                    nextInvitation.setDeviceType(nextItem.getString("account_name"));
                                    nextInvitation.setLocation(nextItem.getString("account_owner_email"));
                                    nextInvitation.setDeviceKey(nextItem.getString("invitation_id"));
                                    nextInvitation.setTimestamp(nextItem.getString("expiration_date"));
                                    nextInvitation.setDeviceState(nextItem.getString("role_name"));
                                    nextInvitation.setStatusText(nextItem.getString("account_owner_contactname"));

                                    invitations.add(nextInvitation);
                                }
                            } catch (JSONException e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            } finally {
                                // Runs whether or not parsing threw. If the third item lacks a
                                // key, for example, the callback still receives the first two
                                // items.
                                callback.onResult(response, invitations);
                            }
                        }
                    }
                });

        this.client.sendRequest(request);
    }

    public void acceptInvitation(DeviceInfo invitation, final InvitationsCallback callback) {

        // The invitation id is read from getDeviceKey because getInvitations stored invitation_id
        // there. For example, id "abc" gives My/invitations/abc/Accept.
        String endPoint = String.format("My/invitations/%s/Accept", invitation.getDeviceKey());
        ApiRequest request = new ApiRequest("POST", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResult(response, null);
                    }
                });

        this.client.sendRequest(request);
    }

    public void renameAccount(AccountInfo accountInfo, final AccountsCallback callback) {

        // The account id key becomes the last path segment. The PUT body, built below, carries
        // only the new name.
        String endPoint = "Accounts/" + accountInfo.getAccountIdKey();
        ApiRequest request = new ApiRequest("PUT", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onAccounts(response.isSuccess(), response.getErrorMessage(), null);
                    }
                });

        try {
            JSONObject json = new JSONObject();
            // The new name is taken from accountInfo.getMiddleName() and sent under the "Name"
            // key.
            json.put("Name", accountInfo.getMiddleName());
            request.setBody(json);
            this.client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    /**
     * GETs the members of one account, including inactive ones, and builds an AccountMember for
     * each item with its first role and its invitation details.
     */
    public void getAccountUsers(String accountId, final UsersCallback callback) {

        String endPoint = String.format("Accounts/%s/Users", accountId);
        ApiRequest request = new ApiRequest("GET", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // users stays null for a failed request, so callers can tell a failure
                        // apart from an account with no members, which yields an empty list.
                        List<AccountMember> users = null;
                        if (response.isSuccess()) {
                            users = new ArrayList<>();
                            try {
                                JSONObject items = response.getJson();
                                // Items is read only when Count is positive. A reply with Count 0
                                // gives an empty list without touching Items.
                                int count = items.getInt("Count");
                                if (count > 0) {
                                    JSONArray itemsArray = items.getJSONArray("Items");
                                    for (int i = 0; i < itemsArray.length(); i++) {
                                        JSONObject item = itemsArray.getJSONObject(i);
                                        AccountMember accountMember = new AccountMember();
                                        // optString with a default of "" lets a member with
                                        // missing fields still be added rather than aborting the
                                        // loop.
                                        accountMember.setUsername(item.optString("Id", ""));
                                        accountMember.setEmail(item.optString("Email", ""));
                                        accountMember.setFirstName(item.optString("FirstName", ""));
                                        accountMember.setLastName(item.optString("LastName", ""));
                                        JSONObject jsonRoles = item.optJSONObject("Roles");
                                        if (jsonRoles != null) {
                                            // Only the first role in Roles.Items is kept. A member
                                            // whose Items array is empty keeps no role, and a
                                            // missing Items key throws and ends the parse at this
                                            // member.
                                            JSONArray roles = jsonRoles.getJSONArray("Items");
                                            if (roles.length() > 0) {
                                                JSONObject role = roles.getJSONObject(0);
                                                RoleList.Role serverRole = new RoleList.Role();
                                                serverRole.readJson(role);
                                                accountMember.setRole(serverRole);
                                            }
                                        }
                                        JSONObject jsonInvitation = item.optJSONObject("Invitation");
                                        if (jsonInvitation != null) {
                                            accountMember.setExpiry(jsonInvitation.optString("Expiry", ""));
                                            // The invitation's Accepted flag is what setOwner
                                            // receives. optBoolean gives false when the key is
                                            // absent.
                                            accountMember.setOwner(jsonInvitation.optBoolean("Accepted"));
                                        }
                                        users.add(accountMember);
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            }
                        } else {
                            users = null;
                        }
                        callback.onResult(response.isSuccess(), response.getErrorMessage(), users);
                    }
                });
        // IncludeInactive makes the server return inactive members too. The expand value asks for
        // the Roles and Invitation objects that the parser above reads.
        request.addQueryParam("IncludeInactive", "true");
        request.addQueryParam("expand", "roles,invitation");
        this.client.sendRequest(request);
    }

    public void getAccounts(final String accountId, final AccountsCallback callback) {

        // A null accountId lists all accounts at "Accounts". An id such as "42" fetches one
        // account at "Accounts/42".
        String endPoint = "Accounts";
        if (accountId != null) {
            endPoint += "/" + accountId;
        }
        ApiRequest request = new ApiRequest("GET", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The list is never null. It is empty on failure or when Count is 0, and
                        // it may be partly filled after a JSONException.
                        List<UserAccount> userAccount = new ArrayList<>();
                        if (response.isSuccess()) {
                            try {
                                JSONObject items = response.getJson();
                                // The reply shape depends on the endpoint: the list call returns
                                // Count and Items, while the single-account call returns the
                                // account object itself, which is read whole.
                                if (accountId == null) {
                                    int count = items.getInt("Count");
                                    if (count > 0) {
                                        JSONArray itemsArray = items.getJSONArray("Items");
                                        for (int i = 0; i < itemsArray.length(); i++) {
                                            JSONObject item = itemsArray.getJSONObject(i);
                                            UserAccount nextInvitation = new UserAccount();
                                            nextInvitation.readJson(item);
                                            userAccount.add(nextInvitation);
                                        }
                                    }
                                } else {
                                    UserAccount nextInvitation = new UserAccount();
                                    nextInvitation.readJson(items);
                                    userAccount.add(nextInvitation);
                                }
                            } catch (JSONException e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            }
                        }
                        callback.onAccounts(response.isSuccess(), response.getErrorMessage(), userAccount);
                    }
                });

        // Asks the server to include roles in each account, ready for UserAccount.readJson.
        request.addQueryParam("expand", "roles");
        this.client.sendRequest(request);
    }

    public void isEligibleForMigration(String accountName, final BooleanCallback callback) {

        // The account name is the first path segment, so "abc" gives "abc/assurelinktomyq" under
        // the plain api prefix on the accounts host.
        String endPoint = String.format("%s/assurelinktomyq", accountName);
        ApiRequest request = new ApiRequest("GET", endPoint, "api",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // Starts as true, and only a parsed is_eligible_for_migration value
                        // replaces it. A failed request, or a reply missing that key, therefore
                        // reports true.
                        boolean migrationEligible = true;
                        if (response.isSuccess()) {
                            try {
                                JSONObject root = response.getJson();
                                migrationEligible = root.getBoolean("is_eligible_for_migration");

                            } catch (JSONException e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            } finally {
                                // The finally block makes the callback run on success even when
                                // parsing throws. The else branch covers failed requests, so
                                // exactly one callback happens per response.
                                callback.onResult(response, migrationEligible);
                            }
                        } else {
                            callback.onResult(response, migrationEligible);
                        }
                    }
                });
        // Must be set before sending so the request goes to the host from getHost over https
        // instead of the client's default host.
        request.setBaseUrl(getHost(), "https");
        this.client.sendRequest(request);
    }

    public void deleteInvitation(String invitationId, final InvitationsCallback callback) {
        String endPoint = "My/Invitations/" + invitationId;
        ApiRequest request = new ApiRequest("DELETE", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResult(response, null);
                    }
                });
        this.client.sendRequest(request);
    }

    public void inviteUserToLink(String oldId, AccountMember accountUser, final UserCallback callback) {

        String username = accountUser.getUsername();
        // The account id in the path comes from the app's account manager, not from a parameter.
        // The member's username is used as the user id segment.
        String Id = AppServices.getAccountManager().getAccountId();
        String endPoint = String.format("Accounts/%s/Users/%s/InviteToLink", Id, username);
        ApiRequest request = new ApiRequest("POST", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResult(response.isSuccess(), response.getErrorMessage(), null);
                    }
                });
        try {
            JSONObject json = new JSONObject();
            // The body carries only the member's email.
            json.put("Email", accountUser.getEmail());
            request.setBody(json);
            this.client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    /**
     * The caller's UserApi.StringResultCallback receives the success flag, the error code and the
     * error message. Unlike the other member calls here, it gets no model object.
     */
    public void removeUser(String accountId, AccountMember accountUser, final UserApi.StringResultCallback callback) {
        String username = accountUser.getUsername();
        String endPoint = String.format("Accounts/%s/Users/%s", accountId, username);
        ApiRequest request = new ApiRequest("DELETE", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResult(response.isSuccess(), response.getErrorCode(), response.getErrorMessage());
                    }
                });
        this.client.sendRequest(request);
    }

    /**
     * PUTs a roles array holding the single roleId, for example {"roles":["7"]}, and forwards the
     * raw response to the caller unchanged.
     */
    public void setUserRoles(String accountId, AccountMember accountUser, String roleId, final ApiRequest.ResponseCallback callback) {
        String username = accountUser.getUsername();
        String endPoint = String.format("Accounts/%s/Users/%s/Roles", accountId, username);
        ApiRequest request = new ApiRequest("PUT", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResponse(response);
                    }
                });
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(roleId);
            json.put("roles", jsonArray);
            request.setBody(json);
            this.client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    public void setMigrationAction(String accountName, String securityToken, Boolean isTransfer,
                                   final ResultCallback callback) {
        // Uses the same path as isEligibleForMigration, but with PUT and a body that selects the
        // action.
        String endPoint = String.format("%s/assurelinktomyq", accountName);
        ApiRequest request = new ApiRequest("PUT", endPoint, "api",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        callback.onResult(response);
                    }
                });
        try {
            JSONObject json = new JSONObject();
            // A transfer sends the action together with the security token. Otherwise only
            // change_brand is sent, and securityToken is left out of the body.
            if (isTransfer) {
                json.put("action", "transfer_account");
                json.put("myq_security_token", securityToken);
            } else {
                json.put("action", "change_brand");
            }
            request.setBody(json);
            // Set after the body but before sending. Without it the request would go to the
            // default API host.
            request.setBaseUrl(getHost(), "https");
            this.client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    public void addUser(String accountNo, String username, String roleId, final UserCallback callback) {

        // As in inviteUserToLink, the account id is taken from the account manager. The accountNo
        // parameter does not appear in the request.
        String Id = AppServices.getAccountManager().getAccountId();
        String endPoint = String.format("Accounts/%s/Users", Id);
        ApiRequest request = new ApiRequest("POST", endPoint, "api/v5",
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // Always non-null. Its username holds the new user's Id only when the
                        // request succeeded and the reply had an "Id".
                        AccountMember accountMember = new AccountMember();
                        if (response.isSuccess()) {
                            try {
                                JSONObject root = response.getJson();
                                accountMember.setUsername(root.getString("Id"));
                            } catch (Exception e) {
                                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                            }
                        }
                        callback.onResult(response.isSuccess(), response.getErrorMessage(), accountMember);
                    }
                });
        try {
            JSONObject json = new JSONObject();
            // The username argument is sent as the Email, with roleId wrapped in an AccountRoles
            // array, for example {"Email":"a@b","AccountRoles":["7"]}.
            json.put("Email", username);
            JSONArray accountRoles = new JSONArray();
            accountRoles.put(roleId);
            json.put("AccountRoles", accountRoles);
            request.setBody(json);
            this.client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }
}
