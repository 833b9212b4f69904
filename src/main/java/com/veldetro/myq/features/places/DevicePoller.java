/*
 * Waits for a device to reach its default desired door state and reports the result once to a
 * PollCallback. startWatching records the initial and desired states, arms a timeout and
 * subscribes to device changes. A successful change event starts polling, and a failed one reports
 * failure. Each poll reloads the account's devices and compares the state, repeating every 1200 ms
 * while the network is up. Polling stops on a match, on a failed load, on a failed change event or
 * on the timeout. stopPolling clears both flags and both pending message types.
 */
package com.veldetro.myq.features.places;

import android.app.Activity;
import android.os.Message;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.account.DeviceClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.format.WeakHandler;
import com.veldetro.myq.logging.AppLog;

import java.util.List;

public class DevicePoller implements WeakHandler.MessageCallback, Device.DeviceChangeListener {

    private WeakHandler<DevicePoller> handler;
    private boolean polling = false;
    private boolean watching = false;
    private Activity activity;

    public DevicePoller(Activity activity) {
        this.activity = activity;
        handler = new WeakHandler<DevicePoller>(this);
    }

    public interface PollCallback {
        // errorMessage String may be null
        void onPollFinished(boolean result, String errorMessage);
    }

    private enum PollResult {PASS, FAIL, ERROR}

    /**
     * PASS when the state equals startState. A door device also passes when its state has moved
     * away from initialState to 3. A null device fails. Example: initial 2, desired 1, current 3
     * on a door device gives PASS; current 2 gives FAIL.
     */
    private PollResult checkDevice(Device device) {
        if (device != null) {
            int compareState = device.getDoorState();

            // Direct desired result
            if (compareState == startState) return PollResult.PASS;

                // If a door device, ie. has both states, watch for intermediate state change
            else if (device.isDoorDevice() && compareState != initialState) {
                if (compareState == 3)
                    return PollResult.PASS;
            }
        }

        return PollResult.FAIL;
    }

    /**
     * startState holds the device's default desired state and initialState its state when watching
     * began.
     */
    private int startState;
    private int initialState;
    private PollCallback listener;
    private String deviceId;

    private static final int TIMEOUT_MSG = 1;
    private static final int POLL_MSG = 2;
    private static final long POLL_INTERVAL = 1200L;

    /**
     * Arms only the timeout message, converting seconds to milliseconds: a timeout of 30 gives
     * 30000 ms.
     */
    private void schedulePoll(int secondsTimeout) {
        handler.sendEmptyMessageDelayed(TIMEOUT_MSG, secondsTimeout * 1000);
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == TIMEOUT_MSG) {
            AppLog.debug(this, "Poll timed out.");
            // A timeout reports failure with no message. An exception from the listener is logged,
            // so stopPolling still runs.
            try {
                if(listener != null) {
                    listener.onPollFinished(false, null);
                }
            } catch(Exception ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
            }
            stopPolling();
        } else if (msg.what == POLL_MSG && isPolling()) pollDevice();
    }

    private void pollDevice() {
        // If the network check fails, no next poll is queued. The pending timeout then reports
        // failure.
        if (polling && NetworkHelper.getInstance().checkNetwork(activity, true)) {

            refreshDevice();
            // The next poll is queued right after the request is sent, not after its reply
            // arrives, so requests can overlap.
            handler.sendEmptyMessageDelayed(POLL_MSG, POLL_INTERVAL);
        }
    }

    private void refreshDevice() {
        Device device = Device.getByConnectServerId(deviceId);
        // A device not found locally sends no request, but pollDevice keeps rescheduling until the
        // timeout.
        if(device != null) {
            AppServices.getDeviceManager().loadDevices(device.getAccountIdKey(), new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(ApiResponse response, List<Device> devices) {

                    // The device is looked up again after the reload so that its refreshed state
                    // is checked.
                    Device device = Device.getByConnectServerId(deviceId);

                    // Replies that arrive after polling has stopped are dropped.
                    if (!polling) return;

                    if (response.isSuccess()) {
                        PollResult res = checkDevice(device);

                        // Stop polling and return result
                        if (res == PollResult.PASS) {
                            stopPolling();
                            listener.onPollFinished(true, null);

                        // Device is not in desired state yet, poll again
                        } else if (res == PollResult.FAIL) {
                            // Nothing
                        // Error in desired state checking... stop.
                        } else {
                            stopPolling();
                            listener.onPollFinished(false, null);
                        }
                    } else {
                        stopPolling();
                        listener.onPollFinished(false, null);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceChanged(ApiResponse response) {

        // Events are ignored until startWatching has found the device, and again once stopPolling
        // clears the flag.
        if (!watching) return;

        // Success, save triggered properly.
        if(response.isSuccess()) startPolling();

        // Failure, send failure result
        else {
            stopPolling();
            listener.onPollFinished(false, response.getErrorMessage());
        }
    }



    /**
     * The timeout is in seconds. If the device is unknown, nothing is armed or subscribed and the
     * listener is never called.
     */
    public void startWatching(String deviceId, int timeout, PollCallback listener) {

        this.deviceId = deviceId;
        this.listener = listener;

        Device device = Device.getByConnectServerId(deviceId);
        if(device != null) {
            initialState = device.getDoorState();
            startState = device.getDefaultDesiredState();
            watching = true;
            schedulePoll(timeout);
            device.subscribe(this, new DeviceClient());
        }
    }

    public boolean isPolling() {
        return polling;
    }

    public void startPolling() {
        // The flag must be set before pollDevice, which polls only while it is true.
        polling = true;
        pollDevice();
    }

    public void stopPolling() {
        polling = false;
        // watching is cleared too, so later device-change events no longer restart polling.
        watching = false;
        handler.removeMessages(TIMEOUT_MSG);
        handler.removeMessages(POLL_MSG);
    }



}
