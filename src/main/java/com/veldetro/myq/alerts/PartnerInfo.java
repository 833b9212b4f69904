/*
 * Reads one partner record from a JSON object into fields. Each key is read in its own try block,
 * so a missing or mistyped key logs under the tag "Alert" and only that field takes its default:
 * -1 for the id, false for the flags and "" for the text. No input makes the constructor throw,
 * and no text field is left null. The alias accessors at the end return the same fields as the
 * plain getters under other names.
 */
package com.veldetro.myq.alerts;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfo
{
    private String partnerDescription;
    private String medImagePath;
    private String androidAppUri;
    private String googlePlayAppUri;
    private boolean pairedWithCurrentUser;
    private boolean subscribed;
    private String editUrl;
    private String partnerType;
    private int partnerId;
    private boolean connectProvider;

    /**
     * The ten blocks do not depend on each other, so their order is free; a failure in one never
     * skips the ones after it.
     */
    public PartnerInfo(JSONObject obj)
    {
        try {
            partnerId = obj.getInt("PartnerId");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            // -1 marks a record with no usable PartnerId, and getId returns the same value.
            partnerId = -1;
        }

        try {
            connectProvider = obj.getBoolean("IsConnectProvider");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            connectProvider = false;
        }

        try {
            partnerDescription = obj.getString("PartnerDescription");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            partnerDescription = "";
        }

        try {
            medImagePath = obj.getString("MedImagePath");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            medImagePath = "";
        }

        try {
            androidAppUri = obj.getString("AndroidAppUri");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            androidAppUri = "";
        }

        try {
            googlePlayAppUri = obj.getString("GooglePlayAppUri");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            googlePlayAppUri = "";
        }

        try {
            pairedWithCurrentUser = obj.getBoolean("IsPairedWithCurrentUser");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            pairedWithCurrentUser = false;
        }

        try {
            subscribed = obj.getBoolean("IsSubscribed");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            subscribed = false;
        }

        try {
            editUrl = obj.getString("EditURL");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            editUrl = "";
        }

        try {
            partnerType = obj.getString("PartnerType");
        } catch (JSONException e) {
            Log.d("Alert", e.getLocalizedMessage());
            partnerType = "";
        }
    }

    public int getPartnerId() {
        return partnerId;
    }

    public String getPartnerDescription() {
        return partnerDescription;
    }

    public String getMedImagePath() {
        return medImagePath;
    }

    public String getAndroidAppUri() {
        return androidAppUri;
    }

    public String getGooglePlayAppUri() {
        return googlePlayAppUri;
    }

    public boolean isPairedWithCurrentUser() {
        return pairedWithCurrentUser;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getEditUrl() {
        return editUrl;
    }

    public boolean isConnectProvider() {
        return connectProvider;
    }

    /**
     * An exact, case-sensitive match; the empty default gives false.
     */
    public boolean isAutomotive() {
        return this.partnerType.equals("automotive");
    }

    /**
     * The scheme text may appear anywhere in the string, not only at its start; the empty default
     * gives false.
     */
    public boolean hasWebUri(){
        return androidAppUri.contains("http://") || androidAppUri.contains("https://");
    }

    /**
     * getId, getTarget, isWebLink, getSubscriptionUrl and isAgent each return the result of the
     * matching plain accessor, so a change to one holds for both names.
     */
    public int getId() {
        return getPartnerId();
    }

    public String getTarget() {
        return getAndroidAppUri();
    }

    public boolean isWebLink() {
        return hasWebUri();
    }

    public String getSubscriptionUrl() {
        return getEditUrl();
    }

    public boolean isAgent() {
        return isConnectProvider();
    }
}
