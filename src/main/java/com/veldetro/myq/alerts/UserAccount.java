/*
 * Models one account the user can see: its id, name, owner email, member allowance, parsed roles
 * and member list, and answers what the signed-in user may do in it. readJson fills the scalar
 * fields and the roles, while members arrive separately through setMembers. Until members are set,
 * the member-based checks return false or null. Identity checks compare against the app's account
 * manager, matching members by email to the signed-in username.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.util.Log;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.logging.AppLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    /**
     * Placeholder id kept until readJson or setAccountId replaces it.
     */
    private String accountId = "myq_account_id";
    private String name;
    private String email;
    private int allowance;
    private RoleList roles;
    private List<AccountMember> members;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Starts with the "Me" label and swaps in the signed-in member's role label only when that
     * member is found and this is not the current account; the result is the name followed by the
     * label in parentheses.
     */
    public String describe(Context context) {
        String roleLabel = context.getString(R.string.Role_Me);
        AccountMember member = findCurrentMember();

        if (member != null) {
            if (!isCurrentUser())
                roleLabel = member.getRole().getLabel(context);
        }

        return String.format("%s (%s)", getName(), roleLabel);
    }

    public void setAllowance(int allowance) {
        this.allowance = allowance;
    }

    public void setRoles(RoleList roles) {
        this.roles = roles;
    }

    public void setMembers(List<AccountMember> members) {
        this.members = members;
    }

    public void readJson(JSONObject json) {
        try {
            // Fields are set in order, so a missing key stops parsing there: earlier fields keep
            // their new values, later fields and the roles keep their old ones, and the error is
            // only logged.
            setAccountId(json.getString("Id"));
            setName(json.getString("Name"));
            setEmail(json.getString("Email"));
            setAllowance(json.getInt("UserAllowance"));

            // parse role.
            JSONObject jsonObject = json.getJSONObject("Roles");
            RoleList roleList = new RoleList();
            roleList.readJson(jsonObject);
            setRoles(roleList);
        } catch (JSONException ex) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Case-insensitive comparison of this account's id with the manager's current account id.
     */
    public boolean isCurrentUser() {
        String currentMyqAccountId = AppServices.getAccountManager().getCurrentAccountId();

        return currentMyqAccountId.equalsIgnoreCase(getAccountId());
    }

    public int getAllowance() {
        return allowance;
    }

    public RoleList getRoles() {
        return roles;
    }

    public List<AccountMember> getMembers() {
        return members;
    }

    /**
     * Finds the member whose email matches this account's own email, ignoring case; returns null
     * when members is unset or none match.
     */
    public AccountMember findOwnMember() {
        if (members != null) {
            for (AccountMember member : members) {
                if (member.getEmail().equalsIgnoreCase(getEmail()))
                    return member;
            }
        }

        return null;
    }

    /**
     * Unlike findOwnMember, this matches against the signed-in username from the account manager's
     * AccountInfo.
     */
    public AccountMember findCurrentMember() {
        if (members != null) {
            AccountInfo accountInfo = AppServices.getAccountManager().getAccountInfo();

            for (AccountMember member : members) {
                if (member.getEmail().equalsIgnoreCase(accountInfo.getUserName()))
                    return member;
            }
        }

        return null;
    }

    public boolean isCurrentUserAdmin() {
        AccountInfo accountInfo = AppServices.getAccountManager().getAccountInfo();

        // The owner shortcut uses contentEquals, which is case-sensitive, unlike the member
        // lookups; an email that differs only in case falls through to the member check.
        if (getEmail().contentEquals(accountInfo.getUserName()))
            return true;

        if (members != null) {
            AccountMember myMemberInfo = findCurrentMember();

            // A signed-in user missing from the members list is no admin.
            return myMemberInfo != null && myMemberInfo.getRole().isAdmin();
        }

        return false;
    }

    public boolean isCurrentUserFamily() {
        if (members != null) {
            AccountMember myMemberInfo = findCurrentMember();

            // As in isCurrentUserAdmin, a user missing from the members list is no family member.
            return myMemberInfo != null && myMemberInfo.getRole().isFamily();
        }

        return false;
    }

    /**
     * True only with at least two members; a null list or a single member gives false.
     */
    public boolean hasMultipleMembers() {
        List<AccountMember> members = getMembers();
        return members != null && members.size() > 1;
    }

    /**
     * The methods from here through isFamily forward unchanged to the accessors and checks above.
     */
    public String getId() {
        return getAccountId();
    }

    public AccountMember getAccountMember() {
        return findCurrentMember();
    }

    public String getDescription() {
        return describe(AppServices.getApplication());
    }

    public int getMaxUsers() {
        return getAllowance();
    }

    public List<AccountMember> getUsers() {
        return getMembers();
    }

    public boolean isAdmin() {
        return isCurrentUserAdmin();
    }

    public boolean isFamily() {
        return isCurrentUserFamily();
    }

    /** The signed-in user owns this account. */
    public boolean isOwnerAccount() {
        // Reads the member's owner flag, so the result depends on members being set; without them
        // it is false.
        AccountMember member = findCurrentMember();
        return member != null && member.isOwner();
    }
}
