/*
 * Lets the user name a newly added device and saves that name through a device attribute call
 * before returning home. The device comes from setDevice before the view is created. Otherwise
 * onCreateView looks it up by the session's connect-server device id, and a given device has its
 * ids written into the session. saveDevice rejects blank names, sends the name and records the
 * device id under the session gateway. onNameSet then hides loading and either goes home, possibly
 * through an alert-defaults dialog, or shows an error.
 */
package com.veldetro.myq.features.places.adddevice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.places.AddDeviceActivity;

public class RegisterDeviceNameFragment extends BaseHeaderFragment implements DeviceAttributeClient.NameCallback {
    private EditText nameInput;
    private AddDeviceActivity activity;
    private Device device;

    protected void saveDevice() {
        ViewUtils.hideKeyboard(getActivity(), getView());
        // Names made only of whitespace count as empty, but a valid name is sent untrimmed.
        if (nameInput.getText().toString().trim().isEmpty()) {
            activity.getHelper().showError(getString(R.string.EmptyDeviceNameErrorMessage));
        } else {
            if (device != null) {
                // Stays up until onNameSet hides it, which happens at the start of every result
                // branch.
                activity.getHelper().showLoadingByIds(0, R.string.SavingNameLoading);
                String connectServerDeviceId = device.getConnectServerDeviceId();
                int myqDeviceId = device.getMyQDeviceId();
                new DeviceAttributeClient(true).setDeviceName(connectServerDeviceId, myqDeviceId, nameInput.getText().toString(), this);
                // Recorded under the gateway right after the request is sent, without waiting for
                // onNameSet.
                AppServices.getDeviceManager().addDeviceId(AppServices.getSessionInfo().getGatewayId(), connectServerDeviceId);
            } else {
                // Reached when neither setDevice nor the session lookup in onCreateView produced a
                // device.
                activity.getHelper().showErrorById(R.string.DeviceAddFailed);
            }
        }
    }

    /**
     * Must be called before onCreateView to affect the prefilled name and the session ids.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void onNameSet(boolean success, String errorMessage) {
        activity.getHelper().hideLoading();
        // With these flags on, the dialog is shown when the name was set. OK saves the device and
        // goes home; Cancel only goes home.
        if (success && AppServices.getSettingsHelper().isEnabled("alertpopup") && (AppServices.getSettingsHelper().isEnabled("alertscreen_list") || AppServices.getSettingsHelper().isEnabled("alertscreen_split"))) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle(R.string.enableDefault);
            alertDialog.setMessage(getString(R.string.enableDefaultDescription));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.saveDevice(device);
                    activity.goToHome();
                }
           });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    activity.goToHome();
                }
            });
            alertDialog.show();
        } else if (success) {
            activity.goToHome();
        } else if (TextUtils.isEmpty(errorMessage)) {
            // A failure with no message falls back to the generic add-failed text.
            activity.getHelper().showErrorById(R.string.DeviceAddFailed);
        } else {
            activity.getHelper().showError(errorMessage);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.fragment_register_device_name);
        updateButtons(false, true);
        activity = (AddDeviceActivity) getActivity();

        getActivity().setTitle(R.string.AddNewDeviceNavLabel);

        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDevice();
            }
        });

        nameInput = (EditText) content.findViewById(R.id.edit_register_device_name);
        if (device != null) {
            // Prefills the device subtitle and copies its ids into the session, so later steps
            // read the same device.
            nameInput.setText(device.getSubtitle(activity));
            AppServices.getSessionInfo().setConnectServerDeviceId(device.getConnectServerDeviceId());
            AppServices.getSessionInfo().setMyQDeviceId(device.getMyQDeviceId());
        } else {
            // Fallback when no device was given; the name field gets the generic garage door text.
            device = Device.getByConnectServerId(AppServices.getSessionInfo().getConnectServerDeviceId());
            nameInput.setText(R.string.GarageDoor);
        }

        // Logged when the view is created, with the prefilled name, before anything is saved.
        TimingAnalytics.trackAddDevice("AddedDevice_Success", nameInput.getText().toString());
        return view;
    }
}
