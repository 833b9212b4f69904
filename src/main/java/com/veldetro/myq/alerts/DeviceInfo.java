/*
 * Holds one account entry as plain text and flag fields that callers fill through setters. The
 * timestamp text goes to ExpiryHelper both for the expiry check and for the shown message. The
 * deviceState text also serves as a role name, which getDevice resolves through the account
 * manager's API client. A second set of accessors at the end reads the same slots under other
 * names, so each value has one storage field however it is reached.
 */
package com.veldetro.myq.alerts;

import android.content.Context;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.format.ExpiryHelper;

public class DeviceInfo {
    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Passes the raw timestamp text to ExpiryHelper, the same value isExpired checks, so the label
     * and the expiry flag cannot drift apart.
     */
    public String formatTimestamp(Context context) {
        return ExpiryHelper.getExpiryMessage(context, timestamp);
    }

    public void setDeviceKey(String key) {
        deviceKey = key;
    }

    public void setOnline(boolean online) {
            this.online = online;
        }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public  String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String type) {
        deviceType = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatusText(){
        return statusText;
    }

    /**
     * Returns the value it just stored, so the caller gets back exactly what getStatusText and
     * getName will now return.
     */
    public String setStatusText(String status) {
        statusText = status;

        return statusText;
    }

    public String getDeviceState() {
            return deviceState;
        }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }


    private String deviceKey;
    private String timestamp;
    private boolean online;
    private String deviceName;
    private String deviceType;
    private String statusText;
    private String deviceState;
    private String location;

    public boolean isOnline() {
        return online;
    }

    /**
     * Nothing is cached: each call goes through AppServices to the current account manager and
     * looks up the role named by the deviceState text.
     */
    public RoleList.Role getDevice()
    {
        return AppServices.getAccountManager().getApiClient().findRole(getDeviceState());
    }

    public boolean isExpired() {
        return ExpiryHelper.isExpired(timestamp);
    }

    /* Invitation and guest entries (AccountService keeps them in these slots) */

    /** Contact name of the account owner. */
    public String getName() {
        // The owner's name lives in the statusText slot, so a value passed to setStatusText is
        // what this returns.
        return getStatusText();
    }

    public String getRoleName() {
        // Reads the deviceState slot, the same text that getRole and getDevice resolve into a role
        // object.
        return getDeviceState();
    }

    public RoleList.Role getRole() {
        return getDevice();
    }

    /**
     * Same text as formatTimestamp; it is built from the stored timestamp at each call, not held.
     */
    public String getStatusLabel(Context context) {
        return formatTimestamp(context);
    }
}
