/*
 * Renames the device that session info marks as current. The Save button checks the network,
 * rejects blank names and sends the trimmed name through DeviceAttributeClient. On success it goes
 * back; on failure it shows the server error or a generic message. onStart shows the serial number
 * and fills the box with the device description. onPause dismisses messages, clears the client's
 * pending callbacks and hides the keyboard, so late replies do not act on a paused screen.
 */
package com.veldetro.myq.features.places;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.device.OperationResult;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.fragment.BaseHeaderFragment;

public class ChangeGatewayNameFragment extends BaseHeaderFragment implements DeviceAttributeClient.SetAttributeCallback {

    /**
     * Set in onCreateView. onAttributeSet, the save callback and onPause all call through it, so
     * they depend on the view having been created first.
     */
    private NavigationActivity parentActivity;
    private EditText nameEditText;
    protected DeviceAttributeClient deviceNameSaver;
    protected TextView nameLabel;

    /**
     * Leaves the screen through the activity's back handling; nothing happens if the fragment is
     * no longer attached.
     */
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (getActivity() != null) getActivity().onBackPressed();
        }
    };

    /**
     * Sets the description as text, not as a hint. Because onStart calls this, each start replaces
     * whatever the user had typed.
     */
    private void fillNameHint() {
        if (nameEditText != null) {
            String hint = AppServices.getDeviceManager().describeDevice(getDeviceId(), getActivity());
            nameEditText.setText(hint);
        }
    }

    /**
     * Every lookup in this class reads the current id at the moment of the call, so the screen
     * edits whichever device is current when Save runs.
     */
    protected String getDeviceId() {
        return AppServices.getSessionInfo().getCurrentDeviceId();
    }

    @Override
    public void onAttributeSet(Device device, String attribute, OperationResult result) {
        MessageHelper messageHelper = parentActivity.getHelper();
        // Any loading message is cleared first. On success, the message's button runs
        // cancelListener, which navigates back.
        messageHelper.dismissAll();

        if (result.isSuccess()) {
            messageHelper.showMessage(R.string.SavingNameSuccessful, cancelListener);
        } else {
            messageHelper.showMessage(result.getErrorMessage());
        }
    }

    /**
     * Falls back to the session's default type when the id is unknown locally. The result is sent
     * with the new name in setDeviceName.
     */
    protected int getDeviceType() {
        int deviceType;

        Device d = Device.getByConnectServerId(AppServices.getSessionInfo().getCurrentDeviceId());
        if (d != null) deviceType = d.getMyQDeviceId();
        else deviceType = AppServices.getSessionInfo().getDefaultDeviceType();

        return deviceType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_edit_device);

        getActivity().setTitle(R.string.EditGatewayNameNavLabel);
        updateButtons(false, true);

        parentActivity = (NavigationActivity) getActivity();

        // A new client is made each time the view is created; onPause clears its callbacks.
        deviceNameSaver = new DeviceAttributeClient(true);

        nameLabel = (TextView) view.findViewById(R.id.label);
        nameLabel.setText(getString(R.string.Name));

        nameEditText = (EditText) view.findViewById(R.id.edit_deviceedit_device_name);
        // d is null when the current device is not known to Device.getByConnectServerId; the hint
        // is then left unset.
        Device d = Device.getByConnectServerId(getDeviceId());
        if (d != null) {
            String hint = d.getSubtitle(getActivity());
            nameEditText.setHint(hint);
        }

        // The instrumentation call sets the click listener on the header's right button.
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the network check fails, the click does nothing more.
                if(NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {

                    // Example: "  Door  " is saved as "Door". Input made only of spaces trims to
                    // empty and shows the empty-name error without sending a request.
                    String newName = nameEditText.getText().toString().trim();
                    if (newName.isEmpty()) {
                        parentActivity.getHelper().showMessage(getString(R.string.EmptyDeviceNameErrorMessage));
                    } else {
                        // This loading message stays until the name callback or onPause dismisses
                        // it.
                        parentActivity.getHelper().showTitledMessage(0, R.string.SavingNameLoading);

                        deviceNameSaver.setDeviceName(getDeviceId(), getDeviceType(), newName, new DeviceAttributeClient.NameCallback() {
                            @Override
                            public void onNameSet(boolean success, String error) {
                                parentActivity.getHelper().dismissAll();

                                // Success leaves the screen with a back press. A null or empty
                                // error falls back to the generic SavingNameFailed string.
                                if (success) parentActivity.onBackPressed();
                                else if(TextUtils.isEmpty(error)) parentActivity.getHelper().showMessage(R.string.SavingNameFailed);
                                else parentActivity.getHelper().showMessage(error);
                            }
                        });
                    }
                }
            }
        });

        rightButton.setText(R.string.Save);

        // Hide the unused buttons
        ((Button) view.findViewById(R.id.button_deviceedit_sensor_setup)).setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.button_deviceedit_program_opener)).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        parentActivity.getHelper().dismissAll();

        // Clearing the callbacks stops a reply that arrives after the pause from reaching this
        // fragment.
        if(deviceNameSaver != null) deviceNameSaver.clearCallbacks();

        if (nameEditText != null) {
            // Hides the soft keyboard that the name field may have opened.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The serial number is also taken from the session's current device id.
        ViewUtils.setSerialNumber(getView(), Device.getSerialNumberById(AppServices.getSessionInfo().getCurrentDeviceId()));

        fillNameHint();
    }
}
