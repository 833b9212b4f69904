package com.veldetro.android.liftmaster.myq;

import com.veldetro.myq.alerts.Device;

/**
 * Plain holder with no checks; the token and id start null and the retry count 0. It also holds
 * the current selection: the selected device and its type, the device picked in the gallery,
 * the gateway being set up or shown, and the device being added to it.
 */
public class SessionInfo {

    private String sessionToken;
    private String accountIdValue;
    private int retryCount;

    // device the user acts on (card, gallery long press, rename, learn): connect-server id and type
    private String selectedDeviceId;
    private int selectedDeviceType;
    // device shown in the gallery or gateway info
    private String selectedConnectServerId;
    private int selectedMyQDeviceId;
    // gateway being set up or shown, and its MyQDeviceId
    private String gatewayId;
    private int gatewayMyQDeviceId;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAccountIdValue() {
        return accountIdValue;
    }

    public void setAccountIdValue(String accountIdValue) {
        this.accountIdValue = accountIdValue;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /* Selected device */

    public String getSelectedDeviceId() {
        return selectedDeviceId;
    }

    public void setSelectedDeviceId(String deviceId) {
        selectedDeviceId = deviceId;
    }

    public void setSelectedDevice(String deviceId) {
        setSelectedDeviceId(deviceId);
    }

    public void setSerialNumber(String serialNumber) {
        setSelectedDeviceId(serialNumber);
    }

    public String getCurrentDeviceId() {
        return getSelectedDeviceId();
    }

    public int getSelectedDeviceType() {
        return selectedDeviceType;
    }

    public void setSelectedDeviceType(int deviceType) {
        selectedDeviceType = deviceType;
    }

    public void setDeviceTypeId(int deviceType) {
        setSelectedDeviceType(deviceType);
    }

    public int getDefaultDeviceType() {
        return getSelectedDeviceType();
    }

    public void select(String deviceId) {
        setSelectedDeviceId(deviceId);
    }

    /** The device whose details are shown next (gateway info reads it as the selected connect-server id). */
    public void select(Device device) {
        setSelectedDeviceId(device.getConnectServerDeviceId());
        setSelectedDeviceType(device.getDeviceTypeId());
        setSelectedConnectServerId(device.getConnectServerDeviceId());
        setSelectedMyQDeviceId(device.getMyQDeviceId());
    }

    public String getSelectedId() {
        return getSelectedDeviceId();
    }

    /* Device picked in the gallery / gateway info */

    public String getSelectedConnectServerId() {
        return selectedConnectServerId;
    }

    public void setSelectedConnectServerId(String connectServerId) {
        selectedConnectServerId = connectServerId;
    }

    public int getSelectedMyQDeviceId() {
        return selectedMyQDeviceId;
    }

    public void setSelectedMyQDeviceId(int myQDeviceId) {
        selectedMyQDeviceId = myQDeviceId;
    }

    public void setSelectedDeviceId(int myQDeviceId) {
        setSelectedMyQDeviceId(myQDeviceId);
    }

    /* Gateway */

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    /** The hub picked in device management (select(id)), which DeviceRemover removes. */
    public String getSelectedGatewayId() {
        return getSelectedDeviceId();
    }

    /**
     * Camera info is opened for the id kept as the gateway id (HomeTabsActivity.openCameraInfo) and
     * shows the selected device (SerialNumberFragment).
     */
    public void selectCamera(String deviceId) {
        setGatewayId(deviceId);
        setDeviceId(0);
        setSelectedDeviceId(deviceId);
    }

    /** The gateway whose available door openers are looked up (DoorSensorCheckFragment). */
    public String getPendingDeviceId() {
        return getGatewayId();
    }

    public String getDeviceSerial() {
        return getGatewayId();
    }

    /** The MyQ id of the gateway named by getDeviceSerial (set with it, or looked up when it was opened by serial). */
    public int getDeviceId() {
        Device gateway = gatewayMyQDeviceId == 0 && gatewayId != null ? Device.getByConnectServerId(gatewayId) : null;
        return gateway != null ? gateway.getMyQDeviceId() : gatewayMyQDeviceId;
    }

    public void setDeviceId(int myQDeviceId) {
        gatewayMyQDeviceId = myQDeviceId;
    }

    public void setNewDeviceId(String connectServerId) {
        setGatewayId(connectServerId);
    }

    public void setNewDeviceId(int myQDeviceId) {
        setDeviceId(myQDeviceId);
    }

    /* Device being added: the one learned or picked on the gateway, kept as the selected connect-server device */

    public String getConnectServerDeviceId() {
        return getSelectedConnectServerId();
    }

    public void setConnectServerDeviceId(String connectServerDeviceId) {
        setSelectedConnectServerId(connectServerDeviceId);
    }

    public int getMyQDeviceId() {
        return getSelectedMyQDeviceId();
    }

    public void setMyQDeviceId(int myQDeviceId) {
        setSelectedMyQDeviceId(myQDeviceId);
    }
}
