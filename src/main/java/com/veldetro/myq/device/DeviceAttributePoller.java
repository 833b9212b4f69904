/*
 * Waits for a device attribute to reach a desired value by fetching it again and again through
 * DeviceAttributeClient, optionally after first setting an attribute. A start method records the
 * device, attribute, desired value, callback and timeout, and snapshots the current value.
 * beginPolling then issues one get request per second through the handler, and evaluateAttribute
 * checks each result. A match, a missing attribute or a failed request stops polling and reports
 * to the PollCallback; a timeout message posted at the start ends the cycle with the timeout flag
 * set.
 */
package com.veldetro.myq.device;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.format.WeakHandler;
import com.veldetro.myq.logging.AppLog;
import com.crashlytics.android.Crashlytics;

public class DeviceAttributePoller extends OperationBase
        implements DeviceAttributeClient.GetAttributeCallback,
        DeviceAttributeClient.SetAttributeCallback, WeakHandler.MessageCallback
{
    /**
     * Handler message codes: MSG_TIMEOUT ends the whole attempt, and MSG_POLL triggers the next
     * get request.
     */
    private static final int MSG_TIMEOUT = 1;
    private static final int MSG_POLL = 2;
    private Activity activity;
    private int deviceId;
    private String deviceName;
    private String attributeName;
    private String desiredValue;
    /**
     * Attribute value read from the cached device when polling starts; only the door-state rule in
     * evaluateAttribute uses it.
     */
    private String initialValue;
    private PollCallback callback;

    /**
     * Checked before each poll and cleared by stopPolling, so queued messages stop scheduling
     * further requests.
     */
    private boolean polling = false;

    /**
     * Passed as showErrors to each DeviceAttributeClient created here; it starts true and the
     * shown code does not change it.
     */
    private boolean firstPoll = true;

    private enum PollResult {PASS, FAIL, ERROR}

    /**
     * Posts the delayed timeout and poll messages, which come back through onMessage.
     */
    private WeakHandler<DeviceAttributePoller> handler = new
            WeakHandler<DeviceAttributePoller>(this);

    public interface PollCallback
    {
        void onPollResult(boolean success, boolean timeout, Device device, OperationResult error);
    }

    public DeviceAttributePoller(boolean showErrors, Activity activity)
    {
        super(showErrors);
        this.activity = activity;
    }

    /**
     * A null device gives FAIL, which keeps polling; a missing attribute gives ERROR, which ends
     * polling. For example, with desired "1", a reported "1" gives PASS, while a reported "2" on
     * an attribute other than doorstate gives FAIL, and the next scheduled poll tries again.
     */
    private PollResult evaluateAttribute(Device device)
    {
        AppLog.debug(this, "desired value: " + desiredValue);

        if (device == null) return PollResult.FAIL;

        String value = device.getStringAttribute(attributeName, null);
        if (value == null) {
            return PollResult.ERROR;
        }
        if (desiredValue != null && TextUtils.equals(value, desiredValue)) {
            return PollResult.PASS;
        }
        // For the door state, a change from the initial value to state 3 also counts as a pass
        if (attributeName.equals("doorstate") &&
                !value.equals(initialValue) &&
                String.valueOf(3).equals(value)) {
            return PollResult.PASS;
        }
        return PollResult.FAIL;
    }

    /**
     * Reads the attribute from the device manager's cached device, with "" when the attribute is
     * absent. A NullPointerException during the lookup is logged to Crashlytics with the id,
     * attribute and device, and "" is returned, so starting a poll does not throw here.
     */
    private String readAttribute(String connectServerDeviceId)
    {
        String result = "";
        try {
            Device dev = AppServices.getDeviceManager().getDevice(connectServerDeviceId);
            result = dev.getStringAttribute(attributeName, "");
        } catch (NullPointerException ex) {
            Crashlytics.log(Log.ERROR, DeviceAttributePoller.class.getSimpleName(),
                    "device Id: " + connectServerDeviceId);
            Crashlytics.log(Log.ERROR, DeviceAttributePoller.class.getSimpleName(),
                    "pollAttribute: " + attributeName);
            Crashlytics.log(Log.ERROR, DeviceAttributePoller.class.getSimpleName(),
                    "device: " + Device.getByConnectServerId(connectServerDeviceId));
            Crashlytics.logException(ex);
        }
        return result;
    }

    /**
     * Stores the target in fields for the later callbacks, using the device id the caller
     * supplies. setTimeoutSeconds only records the duration, so scheduleTimeout must run
     * afterwards to use it.
     */
    private void startPollingWithValue(final String deviceTypeId,
                           int deviceId,
                           final String attributeName,
                           final String desiredValue,
                           PollCallback callback,
                           int timeoutSeconds)
    {
        this.deviceName = deviceTypeId;
        this.deviceId = deviceId;
        this.attributeName = attributeName;
        this.desiredValue = desiredValue;
        this.callback = callback;
        initialValue = readAttribute(deviceTypeId);
        Log.d("DeviceAttributePoller", "POLLING: " + this.deviceName + " - " + this.deviceId + " - " + this.attributeName + " - " + this.desiredValue);

        setTimeoutSeconds(timeoutSeconds);
    }

    private void startPolling(final String deviceTypeId,
                             final String attributeName,
                             final String desiredValue,
                             PollCallback callback,
                             int timeoutSeconds)
    {
        this.deviceName = deviceTypeId;
        // Unlike startPollingWithValue, this takes the numeric id from the cached device, so the
        // device must already be known to the device manager.
        this.deviceId = AppServices.getDeviceManager().getDevice(deviceTypeId).getMyQDeviceId();
        this.attributeName = attributeName;
        this.desiredValue = desiredValue;
        this.callback = callback;
        initialValue = readAttribute(deviceTypeId);
        Log.d("DeviceAttributePoller", "POLLING: " + this.deviceName + " - " + this.deviceId + " - " + this.attributeName + " - " + this.desiredValue);

        setTimeoutSeconds(timeoutSeconds);
    }

    // Schedule a time out
    private void scheduleTimeout()
    {
        // Uses timeoutMillis from setTimeoutSeconds; a 30-second timeout posts this message 30000
        // ms later.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMillis);
    }

    //Send poll requests
    private void sendPollRequest()
    {
        // If the network check fails, no next MSG_POLL is posted, and the cycle waits for the
        // timeout message to end it.
        if (polling)
            if(NetworkHelper.getInstance().checkNetwork(activity, true)){
                // A new client is made for each request with this poller as the get callback, so
                // each result arrives in onAttributeGet.
                DeviceAttributeClient client = new DeviceAttributeClient(firstPoll);
                client.getAttribute(deviceName, deviceId, attributeName, this);
                // Set the next poll request
                handler.sendEmptyMessageDelayed(MSG_POLL, 1000);
            }
    }

    @Override
    public void onMessage(Message msg)
    {
        // On timeout, the callback gets success false, timeout true and the device looked up by
        // the stored connect-server id. An exception thrown by the callback is logged, so
        // stopPolling still runs.
        if (msg.what == MSG_TIMEOUT) {
            AppLog.debug(this, "Poll timed out.");
            try {
                if (callback != null) {
                    callback.onPollResult(false, true, Device.getByConnectServerId(deviceName), new OperationResult(true, false));
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            stopPolling();
        } else if (msg.what == MSG_POLL) {
            // Ignores a poll message that arrives after polling has ended.
            if (isPolling()) {
                sendPollRequest();
            }
        }
    }

    @Override
    public void onAttributeSet(Device device, String attribute, OperationResult error)
    {
        // Called after the set request from setAttributeAndPoll. A successful set starts the
        // per-second polling; a failed set stops everything, including the pending timeout, and
        // reports the failure.
        if (error.isSuccess()) {
            beginPolling();
        } else {
            stopPolling();
            callback.onPollResult(false, false, device, error);
        }
    }

    @Override
    public void onAttributeGet(Device device, String attribute, String value, OperationResult error)
    {
        if (error.isSuccess()) {

            // FAIL falls through with no action, and the already scheduled MSG_POLL fetches again.
            PollResult result = evaluateAttribute(device);

            if (result == PollResult.PASS) {
                stopPolling();
                callback.onPollResult(true, false, device, error);
            } else if (result == PollResult.ERROR) {
                stopPolling();
                // The ERROR case reports failure but keeps the response's retryable flag and
                // message.
                callback.onPollResult(false, false, device,
                        new OperationResult(false, error.isRetryable(), error.getErrorMessage()));
            }
        }
        else {
            AppLog.debug(this, "Get Device Attribute Error!");
            stopPolling();
            callback.onPollResult(false, false, device, error);
        }
    }

    /**
     * The set request writes settingName and settingValue, which may differ from the polled
     * attributeName and desiredValue. The timeout is posted at once, so it bounds the set request
     * and the polling together; polling itself begins only in onAttributeSet after a successful
     * set.
     */
    public void setAttributeAndPoll(final String deviceName,
                                    int deviceId,
                                    String attributeName,
                                    String desiredValue,
                                    String settingName,
                                    String settingValue,
                                    PollCallback callback,
                                    int timeoutSeconds)
    {
        startPollingWithValue(deviceName, deviceId, attributeName, desiredValue, callback, timeoutSeconds);

        DeviceAttributeClient client = new DeviceAttributeClient(firstPoll);
        client.setAttribute(deviceName, deviceId, settingName, settingValue, this);

        scheduleTimeout();
    }

    public void pollAttribute(final String deviceName,
                              final String attributeName,
                              final String desiredValue,
                              PollCallback callback,
                              int timeoutSeconds)
    {
        startPolling(deviceName, attributeName, desiredValue, callback, timeoutSeconds);
        // Polling begins before the timeout is posted, so the first request is already sent when
        // the timeout is scheduled.
        beginPolling();
        scheduleTimeout();
    }

    public boolean isPolling()
    {
        return polling;
    }

    public void beginPolling()
    {
        // Records the start time in OperationBase, then sends the first request immediately rather
        // than waiting a second.
        markStarted();
        polling = true;
        sendPollRequest();
    }

    public void stopPolling()
    {
        polling = false;
        // Removing both message types means no later timeout report or extra poll can follow a
        // reported result.
        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_POLL);
    }

    public void cancel()
    {
        stopPolling();
    }
}
