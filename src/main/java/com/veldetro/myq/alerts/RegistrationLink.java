/*
 * Collects the query parameters of an incoming registration, invitation or confirmation link and
 * reports which flow they support. parseUri fills the fields, and each has* check requires a
 * non-empty email plus one code. clear blanks everything so all checks turn false.
 */
package com.veldetro.myq.alerts;

import android.net.Uri;
import android.text.TextUtils;

public class RegistrationLink {

    private String email;
    private String myqRegCode;
    private String invitationId;
    private String confirmationCode;
    private String from;
    private boolean loaded;

    public RegistrationLink() {
        loaded = false;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Null or non-hierarchical URIs are ignored and keep earlier values; a missing parameter
     * becomes null, which the has* checks treat like empty.
     */
    public void parseUri(Uri uri) {
        if (uri != null && uri.isHierarchical()) {
            email = uri.getQueryParameter("email");
            myqRegCode = uri.getQueryParameter("myqregcode");
            invitationId = uri.getQueryParameter("invitationId");
            from = uri.getQueryParameter("from");
            confirmationCode = uri.getQueryParameter("confirmationCode");
        }
    }

    public String getMyqRegCode() {
        return myqRegCode;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public boolean hasEmailAndRegCode() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(myqRegCode);
    }

    public boolean hasEmailAndInvitation() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(invitationId);
    }

    public boolean hasEmailAndConfirmation() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(confirmationCode);
    }

    public String getFrom() {
        return from;
    }

    /**
     * Uses empty strings rather than null; TextUtils.isEmpty reads both as absent.
     */
    public void clear() {
        this.email = "";
        this.myqRegCode = "";
        this.invitationId = "";
        this.from = "";
        this.confirmationCode = "";
    }

    /** A confirmation link (e-mail change) carries the new user name. */
    public boolean isUsernameChanged() {
        return hasEmailAndConfirmation();
    }

    /**
     * Same value as getEmail; only meaningful once isUsernameChanged is true.
     */
    public String getChangedUsername() {
        return getEmail();
    }

    /**
     * Clears every field, so the registration and invitation checks also turn false.
     */
    public void clearUsernameChange() {
        clear();
    }

    /** A user who came in through an invitation joins another's account and skips the owner onboarding. */
    public boolean isOnboardingDismissed() {
        return hasEmailAndInvitation();
    }
}
