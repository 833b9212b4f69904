/*
 * Runs the learn step through device attributes: onStart writes desiredlearnmode 1 and polls until
 * learnmodestate reads 1. learnModeStartListener then starts a second poll that waits for
 * learnmodestate to return to 0. When that poll matches, syncListener refreshes the device list
 * through pollRunnable and onResult, which navigates with the first device found or retries with a
 * growing delay. onDestroy and the failure paths of both polls call startLearnPolling, which
 * writes desiredlearnmode 0 once, guarded by the finished flag that also silences pollRunnable and
 * onResult. A single poller is held in learnModePoller and stopped before it is replaced.
 */
package com.veldetro.myq.features.places.adddevice;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.DeviceManager.DeviceListCallback;
import com.veldetro.myq.device.DeviceAttributePoller;
import com.veldetro.myq.device.OperationResult;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class LearningDeviceFragment extends BaseHeaderFragment implements DeviceListCallback {

    private AddDeviceActivity activity;

    /**
     * Set by startLearnPolling; once true, the start and sync callbacks, pollRunnable and onResult
     * stop advancing the flow, and learn mode is switched off at most once.
     */
    private boolean finished = false;
    /**
     * Refresh count for the sync stage, reset when the sync poll matches; onResult gives up after
     * 10.
     */
    int pollAttempts;

    /**
     * The single active attribute poller, stopped before each replacement and in onDestroy.
     */
    private DeviceAttributePoller learnModePoller;
    private boolean learnModeActive = false;

    /**
     * Click listener used by the alert dialogs from this Fragment.
     * Returns to the home screen.
     */
    final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // activity is assigned in onCreateView, so a click before that does nothing.
            if (activity != null) {
                activity.goHomeClearTop();
            }
        }
    };

    /**
     * Poller callback used when the learn mode is started.
     */
    private DeviceAttributePoller.PollCallback learnModeStartListener =
            new DeviceAttributePoller.PollCallback() {
        @Override
        public void onPollResult(boolean matched, boolean timeOut, Device device, OperationResult result) {
            // A successful result that neither timed out nor matched does nothing here; only a
            // match moves on, and a finished flow ignores late matches.
            if (result.isSuccess() && !timeOut) {
                if (matched && !finished) {
                    if (learnModePoller != null) {
                        learnModePoller.stopPolling();
                    }

                    AppServices.getApplication().logEvent("Devices", "LearnMode", null);
                    // Learn mode is now on, so the next stage only watches learnmodestate for "0",
                    // without writing, with a limit of 180, and hands the result to syncListener.
                    learnModePoller = new DeviceAttributePoller(false, getActivity());
                    learnModePoller.pollAttribute(AppServices.getSessionInfo().getSelectedDeviceId(),
                            "learnmodestate",
                            "0",
                            syncListener, 180);
                }
            } else {
                // On failure or timeout the helper is cleared and reset, an error is shown only
                // for a timeout while attached, and learn mode is switched back off.
                activity.getHelper().dismiss();
                activity.getHelper().reset();
                if (getActivity() != null && timeOut) {
                    activity.getHelper().showError(R.string.GatewayLearnModeFailure, okClickListener);
                }
                startLearnPolling();
            }
        }
    };

    /**
     * Poller callback used when the learn mode is finished.
     */
    private DeviceAttributePoller.PollCallback learnModeStopListener =
            new DeviceAttributePoller.PollCallback() {
        @Override
        public void onPollResult(boolean matched, boolean timeOut, Device device, OperationResult result) {
            // Only retryable failures are shown; success and non-retryable failures of switching
            // learn mode off pass silently.
            if (!result.isSuccess() && result.isRetryable()) {
                activity.getHelper().dismiss();
                activity.getHelper().showError(result.getErrorMessage());
            }
        }
    };

    /**
     * Callback for the learn mode state after the device was learned.
     * Refreshes the device list when successful.
     */
    private DeviceAttributePoller.PollCallback syncListener = new DeviceAttributePoller.PollCallback() {
        public void onPollResult(boolean matched, boolean timeOut,
                                 Device device, OperationResult result) {
            if (result.isSuccess() && !timeOut) {
                // The device list refresh starts only when learn mode has ended, the flow is still
                // open and the network check passes; pollAttempts is reset so all 10 retries are
                // available.
                if (matched && !finished
                        && NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
                    activity.getHelper().showProgress(R.string.SynchronizingDevices);
                    pollAttempts = 0;
                    handler.post(pollRunnable);
                }
            } else if (getActivity() != null) {
                // Timed out or failed
                activity.reportAddFailure();
                // Learn mode is switched off before the error is shown.
                startLearnPolling();
                activity.getHelper().dismiss();
                // Retryable failures show the server message; timeouts and other failures show the
                // timed-out message, whose button returns home.
                if (!result.isSuccess() && result.isRetryable()) {
                    activity.getHelper().showError(result.getErrorMessage());
                } else {
                    activity.getHelper().showError(
                            getString(R.string.DeviceAddTimedOut), okClickListener);
                }
            }
        }
    };

    protected Handler handler = new Handler();

    Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            // finished halts the loop after startLearnPolling; a successful device match does not
            // set it.
            if (!finished) {
                AppServices.getDeviceManager().refreshDevicesWithCallback(LearningDeviceFragment.this);
                pollAttempts++;
            }
        }
    };

    /**
     * Get the image resource for the garage door opener learn screen.
     * @return The resource for the image to use
     */
    public static int getDefaultLearnImage() {
        // The Australasian region gets a different default image.
        if (MyqUtils.isAustralasianRegion()) {
            return R.drawable.learnimage_gdos_3_kind;
        }
        return R.drawable.learnimage_gdos;
    }

    // Device types: 5 gate operator, 9 commercial door opener, 3 light controller
    public static int getLearnImageForType(int deviceType) {
        if (deviceType == 5) {
            return R.drawable.learnimage_gates;
        } else if (deviceType == 9) {
            return R.drawable.learnimage_cdo;
        } else if (deviceType == 3) {
            return R.drawable.learnimage_lights;
        }
        else {
            // Any other type, including garage door types 2 and 7, falls back to the
            // region-dependent default image.
            return getDefaultLearnImage();
        }
    }

    private void startLearnPolling() {
        // Runs once per fragment: finished is set first so that later calls, pollRunnable and
        // onResult become no-ops.
        if (!finished) {
            finished = true;
            if (learnModePoller != null) {
                learnModePoller.stopPolling();
            }

            if (Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedDeviceId()) != null) {
                learnModePoller = new DeviceAttributePoller(false, getActivity());
                // Writes desiredlearnmode 0 and polls until learnmodestate reads 0, with a limit
                // of 60, reporting through learnModeStopListener.
                learnModePoller.setAttributeAndPoll(AppServices.getSessionInfo().getSelectedDeviceId(),
                        Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedDeviceId()).getMyQDeviceId(),
                        "learnmodestate",
                        "0",
                        "desiredlearnmode",
                        "0", learnModeStopListener, 60);
            } else {
                // Without a known device, learn mode is not switched off and only a debug log is
                // written, although finished stays true.
                Log.d("LearningDeviceFragment", "POLLING: Failed to find device id " + AppServices.getSessionInfo().getSelectedDeviceId());
            }
        }
    }

    /**
     * Types 2 and 7 both give the garage door name, and unknown codes give an empty string.
     */
    public String getDeviceTypeName(int deviceType) {
        String typeKey = "";
        if (deviceType == 5) {
            typeKey = getString(R.string.GateOperator);
        } else if (deviceType == 9) {
            typeKey = getString(R.string.CommercialDoorOpener);
        } else if (deviceType == 3) {
            typeKey = getString(R.string.LightControl);
        } else if (deviceType == 2) {
            typeKey = getString(R.string.GarageDoor);
        } else if (deviceType == 7) {
            typeKey = getString(R.string.GarageDoor);
        }
        return typeKey;
    }

    @Override
    public void onResult(ApiResponse response, List<Device> devices) {
        // Refresh results are dropped once learn mode has been switched off.
        if (finished) {
            return;
        }
        activity.getHelper().dismiss();
        if (devices != null && devices.size() > 0) {
            Device device = devices.get(0);
            AppServices.getSessionInfo().setSelectedConnectServerId(device.getConnectServerDeviceId());
            AppServices.getSessionInfo().setSelectedMyQDeviceId(device.getMyQDeviceId());
            // Records in the device manager the selected device id together with the new device's
            // connect server id.
            AppServices.getDeviceManager().addDeviceId(AppServices.getSessionInfo().getSelectedDeviceId(),
                                                       device.getConnectServerDeviceId());
            AppServices.getDeviceManager().registerDeviceIfNeeded(device);

            // finished is not set on success, so onDestroy later still switches learn mode off
            // through startLearnPolling.
            if (device.getDeviceTypeId() == 7) {
                activity.showLearnExplanation(400, false, false);
            } else {
                activity.showDeviceNameRegister(device);
            }
        } else {
            // No device listed yet; retry with a growing delay
            if (pollAttempts < 10) {
                // The delay in seconds equals the attempts made so far; for example, after 4
                // attempts the next refresh waits 4000 ms.
                handler.postDelayed(pollRunnable, pollAttempts * 1000);
            } else {
                // Exceptions while showing the failure dialog or reporting it are logged to
                // Crashlytics instead of propagating.
                try {
                    activity.getHelper().showErrorDialog(R.string.DeviceAddFailedTitle,
                            R.string.DeviceAddFailedMessage,
                            R.string.OK,
                            okClickListener,
                            new Object[0]);
                    activity.reportAddFailure();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int deviceType = getArguments().getInt(learningDeviceKey);

        activity = (AddDeviceActivity)getActivity();

        int layoutId;
        // Type 5 (gate) gets its own layout and keeps its title; the other types set the title
        // below.
        if (deviceType != 5) {
            layoutId = R.layout.fragment_learning_device;
        } else {
            layoutId = R.layout.fragment_learning_device_gate;
        }
        setContentLayout(layoutId);
        updateButtons(true, false);

        ImageView deviceImage = (ImageView) content.findViewById(R.id.fragment_learning_device_image);
        deviceImage.setImageResource(getLearnImageForType(deviceType));

        TextView titleText = (TextView) content.findViewById(R.id.text_learning_device_title);
        TextView helpText = (TextView) content.findViewById(R.id.text_learning_device_help);
        // The help text stays hidden unless type 9 turns it back on.
        if (helpText != null) {
            helpText.setVisibility(View.GONE);
        }
        if (deviceType == 9) {
            titleText.setText(getString(R.string.CDOLearnButtonInstructions));
            View presOnceTwiceLayout = content.findViewById(R.id.layout_learning_device_press_once_twice);
            if (deviceType != 2) {
                presOnceTwiceLayout.setVisibility(View.GONE);
            }
            helpText.setText(getString(R.string.CDOLearnButtonHelp));
            helpText.setVisibility(View.VISIBLE);
        } else if (deviceType != 5) {
            String deviceTypeName = getDeviceTypeName(deviceType);
            titleText.setText(getString(R.string.PressLearnInstructions, deviceTypeName));
            View presOnceTwiceLayout = content.findViewById(R.id.layout_learning_device_press_once_twice);
            if (deviceType != 2) {
                presOnceTwiceLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The current poller is stopped and dropped first; startLearnPolling then writes learn
        // mode off unless an earlier failure already did.
        if (learnModePoller != null) {
            learnModePoller.stopPolling();
            learnModePoller = null;
            learnModeActive = false;
        }

        startLearnPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
            // A poller left from an earlier start keeps a returning fragment from switching learn
            // mode on again.
            if (learnModePoller == null) {
                if (Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedDeviceId()) != null) {
                    learnModePoller = new DeviceAttributePoller(true, getActivity());
                    int deviceId = Device.getByConnectServerId(AppServices.getSessionInfo().
                            getSelectedDeviceId()).getMyQDeviceId();
                    // Writes desiredlearnmode 1 and polls until learnmodestate reads 1, with a
                    // limit of 60.
                    learnModePoller.setAttributeAndPoll(AppServices.getSessionInfo().getSelectedDeviceId(),
                            deviceId,
                            "learnmodestate",
                            "1",
                            "desiredlearnmode",
                            "1",
                            learnModeStartListener, 60);
                    learnModeActive = true;
                } else {
                    Log.d("LearningDeviceFragment", "POLLING: Failed to find device id " + AppServices.getSessionInfo().getSelectedDeviceId());
                }
            }
        }
    }
}
