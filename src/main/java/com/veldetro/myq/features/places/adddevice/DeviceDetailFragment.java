/*
 * Shows the details screen for the device selected in the session. It reuses the parent rename
 * screen, then hides the serial-number row and both setup buttons; the two buttons reappear only
 * when the stored device's type id is 7. The device id and type come from session state rather
 * than from arguments, so the session's selected device must be set before this fragment is shown.
 * The setup buttons hand control to the host cast to AddDeviceActivity. The delete menu item asks
 * DeviceRemover to confirm and gives it backPressedAction as the follow-up step.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.dialog.DeviceRemover;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.features.places.ChangeGatewayNameFragment;
import com.veldetro.myq.logging.AppLog;

public class DeviceDetailFragment extends ChangeGatewayNameFragment
{
    private NavigationActivity activity;
    /**
     * The parent reads the device to edit through these two overrides, so the session's current
     * selection decides which device the screen shows.
     */
    @Override
    protected String getDeviceId() { return AppServices.getSessionInfo().getSelectedDeviceId(); }

    @Override
    protected int getDeviceType() { return AppServices.getSessionInfo().getSelectedDeviceType(); }

    /**
     * The null check covers a run after the fragment has been detached, when there is no activity
     * to send the back press to.
     */
    private Runnable backPressedAction = new Runnable()
    {
        @Override
        public void run()
        {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The parent layout's serial-number row is hidden here; SerialNumberFragment makes it
        // visible again.
        rootView.findViewById(R.id.include_deviceedit_serial_number).setVisibility(View.GONE);
        getActivity().setTitle(R.string.DeviceInfoNavLabel);
        // Kept for the click listeners, which run later and cast it to AddDeviceActivity.
        activity = ((NavigationActivity) getActivity());

        nameLabel.setText(getString(R.string.DeviceName));
        Button sensorSetupButton = (Button) rootView.findViewById(R.id.button_deviceedit_sensor_setup);
        sensorSetupButton.setVisibility(View.GONE);
        Button programOpenerButton = (Button) rootView.findViewById(R.id.button_deviceedit_program_opener);
        programOpenerButton.setVisibility(View.GONE);

        String deviceId = AppServices.getSessionInfo().getSelectedDeviceId();
        // If nothing is selected or the id is not in the local device store, the host is asked to
        // finish. finish only requests closing, so the method carries on and still returns the
        // view.
        if (deviceId == null || Device.getByConnectServerId(deviceId) == null)
        {
            getActivity().finish();
        }

        // The lookup is repeated with the null checks because the block above does not return;
        // only type id 7 brings the two setup buttons back.
        if (deviceId != null && Device.getByConnectServerId(deviceId) != null
                && Device.getByConnectServerId(deviceId).getDeviceTypeId() == 7)
        {
            sensorSetupButton.setVisibility(View.VISIBLE);
            programOpenerButton.setVisibility(View.VISIBLE);
        }

        InstrumentationCallbacks.setOnClickListenerCalled(sensorSetupButton, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AppLog.debug(this, "Setting new device false.");
                ((AddDeviceActivity) activity).showDoorSensorCheck();
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(programOpenerButton, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ((AddDeviceActivity) activity).showSensorQuestions();
            }
        });

        // Without this call the framework does not call onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment, so the delete item would never appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.delete_device)
        {
            Device device = Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedDeviceId());

            // Sensor devices get a specific confirmation message. Other devices pass -1 where a
            // string resource id would go.
            if (device.isSensorDevice())
            {
                new DeviceRemover().confirmRemoveDevice(getActivity(), backPressedAction, R.string.RemoveCameraDialogMessage);
            }
            else
            {
                new DeviceRemover().confirmRemoveDevice(getActivity(), backPressedAction,-1);
            }

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Clearing first drops items added by the activity or parent, so the menu holds only the
        // device_detail items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.device_detail, menu);
    }
}
