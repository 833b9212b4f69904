/*
 * Asks during device adding whether a door sensor is being set up. "No" goes straight to the learn
 * explanation for type 2. "Yes" asks the learn API for an available VGDO for the pending device
 * and shows progress while waiting. A found device is stored in the session, and then the sensor
 * learn step (400) opens. No devices or a list error dismisses the progress and shows a message.
 * All navigation goes through the host cast to AddDeviceActivity.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.LearnApiV4;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.logging.AppLog;

public class DoorSensorCheckFragment extends BaseHeaderFragment
{
    private AddDeviceActivity addDeviceActivity;

    private void checkForVgdos()
    {
        // The progress stays up until one of the three callbacks dismisses it; on a hit that
        // happens in onVgdosFound.
        addDeviceActivity.getHelper().showProgress(0, R.string.loading);

        // The search starts from the pending device id, not the selected one; onVgdosFound then
        // makes the found device the selected one.
        Device device = Device.getByConnectServerId(AppServices.getSessionInfo().getPendingDeviceId());
        AppServices.getApiClient().getLearnApi().getAvailableVgdos(device, new LearnApiV4.DeviceListCallback()
        {
            @Override
            public void onNoDevices()
            {
                addDeviceActivity.getHelper().dismissProgress();
                AppLog.debug(this, "No VGDOs were found");
                DialogHelper.getInstance().showError(getActivity(), R.string.NoVgdosAvailableAlertMessage);
            }

            @Override
            public void onDeviceFound(String id, int type)
            {
                onVgdosFound(id, type);
            }

            @Override
            public void onDeviceListError()
            {
                addDeviceActivity.getHelper().dismissProgress();
                // The callback can arrive after the fragment has been detached, when getString
                // could not run, so in that case only the progress is dismissed.
                if (getActivity() != null)
                {
                    addDeviceActivity.getHelper().showErrorMessage(getString(R.string.ErrorFindingSensorMessage));
                }
            }
        });
    }

    private void onVgdosFound(String vgdosId, int deviceType)
    {
        // The same id and type go into both the selected-device pair and the
        // connect-server/device-id pair, so later steps see one device whichever pair they read.
        AppServices.getSessionInfo().setSelectedDeviceId(vgdosId);
        AppServices.getSessionInfo().setSelectedDeviceType(deviceType);
        // The sensor and opener steps that follow work on the device being added.
        AppServices.getSessionInfo().setConnectServerDeviceId(vgdosId);
        AppServices.getSessionInfo().setMyQDeviceId(deviceType);

        addDeviceActivity.getHelper().dismissProgress();
        // 400 is the door sensor learn step
        addDeviceActivity.showLearnExplanation(400, false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.fragment_door_sensor_check);
        updateButtons(true, true);

        getActivity().setTitle(R.string.AddNewDeviceNavLabel);
        leftButton.setText(R.string.No);
        InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                // Type 2 selects the garage-door explanation in LearnExplanationFragment.
                addDeviceActivity.showLearnExplanation(2, false, false);
            }
        });

        rightButton.setText(R.string.Yes);
        InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                checkForVgdos();
            }
        });

        // Assigned after the listeners are built but before either can fire, since clicks arrive
        // only once the view is shown.
        addDeviceActivity = (AddDeviceActivity) getActivity();

        return rootView;
    }
}
