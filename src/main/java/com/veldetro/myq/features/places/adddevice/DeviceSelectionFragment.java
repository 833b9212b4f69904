/*
 * Shows the list of device kinds that can be added and sends the user's pick to the matching learn
 * step in the hosting AddDeviceActivity. onCreateView binds each row and hides rows according to
 * build environment flags. onClick picks the next screen, then records the chosen name with the
 * activity. The garage door row depends on the settings mode: in connect-server mode a hub gateway
 * gets the serial prefix check at once. Otherwise a loading indicator is shown and registerGateway
 * first asks the service for the gateway's device list, and a found device leads to the same
 * check.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.account.LearnApiV4;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.places.AddDeviceActivity;

public class DeviceSelectionFragment extends BaseHeaderFragment implements View.OnClickListener {
    private AddDeviceActivity activity;
    private View garageRow;
    private View lightRow;
    private View gateRow;
    private View cdoRow;

    /**
     * Requires the gateway to resolve and its serial to have at least four characters. Serials
     * with the listed prefixes go to the learn explanation; any other gateway triggers
     * showDoorSensorCheck.
     */
    private void handleGatewayCheck() {
        String serial = Device.getByConnectServerId(AppServices.getSessionInfo().getGatewayId()).getSerialNumber();
        String signature = serial.substring(0, 4);

        // Loading is hidden before either branch because this runs both straight from onClick and
        // from the device-found callback, which follows a showLoading call.
        activity.getHelper().hideLoading();

        // serial prefixes of gateway hardware
        if (signature.equals("GW00") || signature.equals("GW01") || signature.equals("GW02") || signature.equals("GW80") || signature.equals("GW81")) {
            activity.showLearnExplanation(2, false, false);
        } else {
            activity.showDoorSensorCheck();
        }
    }

    /**
     * Sets the row title and routes the row's clicks to onClick, which tells rows apart by
     * comparing view references.
     */
    private void bindRow(View row, int titleResource) {
        ((TextView) row.findViewById(R.id.item_title)).setText(titleResource);

        InstrumentationCallbacks.setOnClickListenerCalled(row, this);
    }

    /**
     * Queries getAllVgdos for the gateway. With no devices the flow goes straight to the learn
     * explanation, and a found device runs handleGatewayCheck. On error only the loading indicator
     * is cleared, so the user stays on this screen.
     */
    private void registerGateway(Device device) {
        LearnApiV4 service = AppServices.getApiClient().getServiceApi();

        service.getAllVgdos(device, new LearnApiV4.DeviceListCallback() {
            @Override
            public void onNoDevices() {
                activity.getHelper().hideLoading();

                activity.showLearnExplanation(2, false, false);
            }

            @Override
            public void onDeviceFound(String id, int deviceType) {
                handleGatewayCheck();
            }

            @Override
            public void onDeviceListError() {
                activity.getHelper().hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Stays null if the clicked view matches no row, and setDeviceChoice still receives that
        // null.
        String name = null;

        if (v == garageRow) {
            name = activity.getString(R.string.GarageDoor);
            Device currentDevice = Device.getByConnectServerId(AppServices.getSessionInfo().getGatewayId());

            // In connect-server mode the decision is local: only a hub gets the serial check, and
            // any other gateway goes straight to the garage learn explanation.
            if (AppServices.getSettingsHelper().isConnectServerMode()) {
                if (currentDevice.isHub()) {
                    handleGatewayCheck();
                } else {
                    activity.showLearnExplanation(2, false, false);
                }
            } else {
                // Covers the network round trip; each registerGateway callback hides this
                // indicator again.
                activity.getHelper().showLoading(null, getString(R.string.loading));

                registerGateway(currentDevice);
            }
        } else if (v == lightRow) {
            name = activity.getString(R.string.Lamp);
            // Each row passes its own code to showLearnExplanation, and both boolean flags are
            // false in every branch.
            activity.showLearnExplanation(3, false, false);
        } else if (v == gateRow) {
            name = activity.getString(R.string.GateOperator);
            activity.showLearnExplanation(5, false, false);
        } else if (v == cdoRow) {
            name = activity.getString(R.string.CommercialDoorOpener);
            activity.showLearnExplanation(9, false, false);
        }

        // Runs after the navigation call in every branch. On the garage network path that is
        // before the device list arrives.
        activity.setDeviceChoice(name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.devices_add_device_selection);
        updateButtons(false, false);
        getActivity().setTitle(R.string.AddNewDeviceNavLabel);

        garageRow = view.findViewById(R.id.include_gdo_row);
        bindRow(garageRow, R.string.GarageDoor);

        gateRow = view.findViewById(R.id.include_gate_row);
        bindRow(gateRow, R.string.GateOperator);

        lightRow = view.findViewById(R.id.include_light_row);
        // The title comes from the LightControl string, while onClick records the Lamp string as
        // the choice.
        bindRow(lightRow, R.string.LightControl);

        if(BuildEnvironment.defaultEnvironment.isLightControlHidden()) {
            lightRow.setVisibility(View.GONE);
        }

        cdoRow = view.findViewById(R.id.include_cdo_row);
        bindRow(cdoRow, R.string.CommercialDoorOpener);

        // One build flag shows or hides the gate row and the commercial door row together.
        if (BuildEnvironment.defaultEnvironment.isGateAndCommercialEnabled()) {
            gateRow.setVisibility(View.VISIBLE);
            cdoRow.setVisibility(View.VISIBLE);
        } else {
            gateRow.setVisibility(View.GONE);
            cdoRow.setVisibility(View.GONE);
        }

        // Only assigned here, so onClick and the gateway callbacks depend on onCreateView having
        // run first.
        activity = (AddDeviceActivity) getActivity();

        TimingAnalytics.startAccountTimer();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
