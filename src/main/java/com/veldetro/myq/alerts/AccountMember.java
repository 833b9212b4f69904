/*
 * Holds one member of a shared account: email, username, name parts, a role, an owner flag and a
 * raw expiry string, all filled through setters. Expiry checks and messages are handed to
 * ExpiryHelper. The two identity checks compare this member's email with accounts held by the
 * app's account manager.
 */
package com.veldetro.myq.alerts;

import android.content.Context;
import android.text.TextUtils;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.format.ExpiryHelper;

import java.io.Serializable;

public class AccountMember implements Serializable {
    private String email;
    private String username;
    private String firstName;
    private String lastName;
    private String expiry;
    private RoleList.Role role;
    private boolean owner;

    /**
     * Gives an empty string only when both name parts are empty; otherwise the parts are joined
     * with one space, so "Ann" and "Lee" give "Ann Lee".
     */
    public String getFullName() {
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
            return "";

        return firstName + " " + lastName;
    }

    public String getExpiryMessage(Context context) {
        return ExpiryHelper.getExpiryMessage(context, expiry);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRole(RoleList.Role role) {
        this.role = role;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public String getEmail() {
        return email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isExpired() {
        return ExpiryHelper.isExpired(expiry);
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public boolean isOwner() {
        return owner;
    }

    public RoleList.Role getRole() {
        return role;
    }

    public boolean isCurrentUser() {
        UserAccount currentUser = AppServices.getAccountManager().getCurrentUserAccount();
        return currentUser != null && email.equalsIgnoreCase(currentUser.getEmail());
    }

    /**
     * Same test as isCurrentUser, but against the account the manager reports as selected rather
     * than the signed-in one.
     */
    public boolean isSelectedAccount() {
        UserAccount selectedUser = AppServices.getAccountManager().getSelectedAccount();

        return selectedUser != null && email.equalsIgnoreCase(selectedUser.getEmail());
    }
}
