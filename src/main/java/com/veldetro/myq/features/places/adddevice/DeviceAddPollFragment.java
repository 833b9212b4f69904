/*
 * Drives the learn step of adding a device by asking the device client to start learn mode, then
 * refreshing the device list until a device shows up. onStart checks the network and that the
 * selected device is known, then calls startPolling. A successful start posts pollRunnable, which
 * refreshes the device list with this fragment as the callback. onResult then either navigates
 * with the first listed device or schedules another refresh. The cancelled flag is shared by the
 * runnable, onResult and stopPolling, so once a device is handled or onDestroy stops learn mode,
 * further refresh results are ignored.
 */
package com.veldetro.myq.features.places.adddevice;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager.DeviceListCallback;
import com.veldetro.account.DeviceClient;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.fragment.BaseHeaderFragment;

import java.util.List;

/**
 * Variant of {@link LearningDeviceFragment} that starts learn mode through the
 * device client and then polls the device list for the learned device.
 */
public class DeviceAddPollFragment extends BaseHeaderFragment implements DeviceListCallback {

    private AddDeviceActivity activity;

    /**
     * Set once a device has been handled or the fragment is destroyed; pollRunnable and onResult
     * do nothing while it is true, and startPolling clears it.
     */
    private boolean cancelled = false;
    private Handler handler = new Handler();
    private DeviceClient deviceService;

    /**
     * Number of refreshes sent so far; onResult uses it both as the retry limit of 10 and as the
     * retry delay in seconds.
     */
    private int pollAttempts = 0;
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked when the runnable runs because a delayed post can still fire after a device
            // was found or onDestroy stopped learning.
            if (!cancelled) {
                AppServices.getDeviceManager().refreshDevicesWithCallback(DeviceAddPollFragment.this);
                pollAttempts++;
            }
        }
    };

    private void startPolling() {
        cancelled = false;
        String connectServerId = AppServices.getSessionInfo().getSelectedDeviceId();
        // Learning is requested for the selected device id from the session, and polling starts
        // only after the server accepts it.
        deviceService.startLearning(connectServerId, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    pollAttempts = 0;
                    // Removing before posting keeps a single pending refresh if startPolling runs
                    // again, for example on a second onStart.
                    handler.removeCallbacks(pollRunnable);
                    handler.post(pollRunnable);
                } else {
                    // On failure the server message is shown and confirming it returns to the home
                    // screen; the failure is reported to the activity at once, not when the dialog
                    // closes.
                    DialogHelper.getInstance().showError(
                            activity,
                            response.getErrorMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.goHomeClearTop();
                                }
                            });
                    activity.reportAddFailure();
                }
            }
        });
    }

    private void stopPolling() {
        cancelled = true;
        // The stop request's response is ignored; the flag set above is what halts local polling.
        deviceService.stopLearning(AppServices.getSessionInfo().getSelectedDeviceId(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // do nothing
                    }
                });
    }

    /**
     * Maps a device type code to the display name used in the learn instructions: types 2 and 7
     * both read as garage door, and any other code gives an empty string.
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
        // A refresh that answers after a device was found or polling stopped is dropped, so a
        // found device navigates once.
        if (cancelled) {
            return;
        }
        // Whatever the activity's helper is showing is dismissed before either outcome is handled.
        activity.getHelper().dismiss();
        if (devices != null && devices.size() > 0) {
            // Only the first listed device is used; its ids become the session's selected connect
            // server and myQ device ids before navigation.
            Device device = devices.get(0);
            AppServices.getSessionInfo().setSelectedConnectServerId(device.getConnectServerDeviceId());
            AppServices.getSessionInfo().setSelectedMyQDeviceId(device.getMyQDeviceId());
            AppServices.getDeviceManager().registerDeviceIfNeeded(device);

            // Type 7 goes to the learn explanation screen instead of the naming screen.
            if (device.getDeviceTypeId() == 7) {
                activity.showLearnExplanation(400, false, false);
            } else {
                activity.showDeviceNameRegister(device);
            }
            // Setting the flag last makes any refresh still in flight return early, so navigation
            // happens only once.
            cancelled = true;
        } else {
            // No device listed yet; retry with a growing delay
            if (pollAttempts < 10) {
                // The delay grows linearly: at pollAttempts 3 the next refresh runs after 3000 ms,
                // and since the limit is checked first, no wait exceeds 9000 ms.
                long delay = pollAttempts * 1000;
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, delay);
            } else {
                DialogInterface.OnClickListener homeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.goHomeClearTop();
                    }
                };
                // The failure dialog and report happen only while the fragment is visible, so a
                // user who left the screen gets neither.
                if (isVisible() && !cancelled) {
                    activity.getHelper().showErrorDialog(R.string.DeviceAddFailedTitle,
                            R.string.DeviceAddFailedMessage,
                            R.string.OK,
                            homeListener,
                            new Object[0]);
                    activity.reportAddFailure();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The device type in the arguments picks the layout, the image and the instruction text
        // below.
        int deviceType = getArguments().getInt(learningDeviceKey);

        activity = (AddDeviceActivity) getActivity();
        deviceService = new DeviceClient();

        int layoutId;
        // Type 5 (gate) uses its own layout and keeps that layout's title, since neither text
        // branch below touches it.
        if (deviceType != 5) {
            layoutId = R.layout.fragment_learning_device;
        } else {
            layoutId = R.layout.fragment_learning_device_gate;
        }
        setContentLayout(layoutId);
        updateButtons(true, false);

        ImageView deviceImage = (ImageView) content.findViewById(R.id.fragment_learning_device_image);
        deviceImage.setImageResource(LearningDeviceFragment.getLearnImageForType(deviceType));

        TextView titleText = (TextView) content.findViewById(R.id.text_learning_device_title);
        TextView helpText = (TextView) content.findViewById(R.id.text_learning_device_help);
        // The help text starts hidden, and only type 9 sets it and shows it again.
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
            // The press-once-or-twice hint stays visible only for type 2.
            if (deviceType != 2) {
                presOnceTwiceLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment marks polling cancelled and asks the server to stop learning.
        stopPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
            String connectServerId = AppServices.getSessionInfo().getSelectedDeviceId();
            // Polling starts only when the network check passes and the selected id matches a
            // known device; otherwise the screen stays idle.
            if (Device.getByConnectServerId(connectServerId) != null) {
                startPolling();
            }
        }
    }
}
