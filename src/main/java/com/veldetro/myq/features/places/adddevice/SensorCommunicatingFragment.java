/*
 * Waits for a newly paired sensor to report in by polling the learn service while the fragment is
 * started. onStart schedules the first poll and a timeout on one Handler. Each disconnected reply
 * schedules the next poll while the fragment is visible, and a connected reply moves on to the
 * sensor questions. A connection error or the timeout erases the pairing and shows the sensor
 * error screen. onStop removes both pending runnables and, unless the sensor reported in, cancels
 * the learn on the service.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.account.LearnApiV4;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.logging.AppLog;

public class SensorCommunicatingFragment extends BaseHeaderFragment {

    private AddDeviceActivity activity;

    private final long pollIntervalMs = 1000;
    /**
     * With 1000 ms between polls this allows about sixty polls, fewer when replies are slow,
     * because each next poll is only scheduled after the previous reply.
     */
    private final long timeoutMs = 60000;

    private Runnable pollRunnable;
    private Runnable timeoutRunnable;

    /**
     * Tells stopPolling whether the service-side learn still needs cancelling.
     */
    private boolean sensorReady = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; all polling and timeout
     * runnables run there.
     */
    private Handler handler = new Handler();

    private void pollSensor() {
        LearnApiV4 serviceApi = AppServices.getApiClient().getServiceApi();

        String deviceSerialNumber = AppServices.getSessionInfo().getConnectServerDeviceId();
        int opaqueDeviceId = AppServices.getSessionInfo().getMyQDeviceId();
        String askTo = "false";

        serviceApi.checkSensorConnection(deviceSerialNumber, opaqueDeviceId, askTo, new LearnApiV4.SensorCallback() {
            @Override
            public void onConnected() {
                AppLog.debug(this, "Sensor is communicating!");

                // Set before navigating, so the onStop that follows does not cancel a learn that
                // succeeded.
                sensorReady = true;
                activity.showSensorQuestions();
            }

            @Override
            public void onDisconnected() {
                // Stops the poll chain once the fragment is no longer visible.
                if (isVisible()) {
                    AppLog.debug(this, "Sensor is not communicating!");

                    handler.postDelayed(pollRunnable, pollIntervalMs);
                }
            }

            @Override
            public void onConnectionError() {
                AppLog.debug(this, "Sensor communicating error.");
                // A connection error is handled the same way as the timeout.
                resetPairing();
            }
        });
    }

    private void resetPairing() {
        AppLog.debug(this, "Sensor is not communicating!");

        DeviceAttributeClient client = new DeviceAttributeClient(false);
        // No callback is passed, so the result of this attribute call is not observed before the
        // error screen is shown.
        client.setAttribute(AppServices.getSessionInfo().getConnectServerDeviceId(), AppServices.getSessionInfo().getMyQDeviceId(), "erasedevices", "4", null);

        activity.showSensorError();
    }

    private void stopPolling() {
        if (!sensorReady) {
            LearnApiV4 serviceApi = AppServices.getApiClient().getServiceApi();
            serviceApi.cancelSensorLearn();
        }

        // Removing both runnables keeps a stopped fragment from polling again or from timing out
        // later.
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(pollRunnable);
    }

    public void startPolling() {
        // Reset here because startPolling runs on every onStart, including after a previous stop.
        sensorReady = false;

        handler.postDelayed(pollRunnable, pollIntervalMs);
        handler.postDelayed(timeoutRunnable, timeoutMs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, before onStart can post them to the handler.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollSensor();
            }
        };

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                AppLog.debug(this, "Sensor pairing timeout.");
                resetPairing();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_sensor_communicating);
        activity = (AddDeviceActivity) getActivity();
        updateButtons(false, false);
        activity.setTitle(R.string.ProgramSensor);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }
}
