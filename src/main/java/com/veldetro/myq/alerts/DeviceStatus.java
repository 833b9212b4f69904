/*
 * Holds the last reported status of one device, set field by field through setters. It stores the
 * name, numeric id, serial number, signal strength, state text, availability and last-update text.
 * available starts false until setAvailable runs.
 */
package com.veldetro.myq.alerts;

public class DeviceStatus {

    private int signalStrength;
    private String state;
    private boolean available = false;
    private String lastUpdated;
    private String serialNumber;
    private String deviceName;
    private int deviceId;

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Treats every state other than "open", in any letter case, as closed, so "closed" or
     * "stopped" give true. The state must be set first, since a null state throws
     * NullPointerException.
     */
    public boolean isClosed() {
        return this.state.equalsIgnoreCase("open") ? false : true;
    }

    public int getSignalStrength() {
        return this.signalStrength;
    }

    public String getLastUpdated() {
        return this.lastUpdated;
    }

    public boolean isAvailable() {
        return available;
    }
}
