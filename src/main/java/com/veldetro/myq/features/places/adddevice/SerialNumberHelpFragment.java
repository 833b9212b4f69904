/*
 * Lists kinds of device for serial-number help. Tapping one passes that kind's localized name to
 * SerialNumHelpActivity.showDeviceSpecificHelp, and DeviceSpecificHelpFragment matches on the same
 * string. The host activity is saved at creation and used on each click. One entry is hidden on
 * tablets and wide layouts.
 */
package com.veldetro.myq.features.places.adddevice;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.features.places.SerialNumHelpActivity;
import com.crashlytics.android.Crashlytics;

public class SerialNumberHelpFragment extends Fragment implements View.OnClickListener
{
    private View garageDoorView;
    private View myqGarageView;
    private View gatewayView;
    private Activity hostActivity;

    /**
     * Each row gets its title, and this fragment as its click listener, so onClick tells rows
     * apart by reference.
     */
    private void bindHelpItem(View view, int typeResId)
    {
        ((TextView) view.findViewById(R.id.item_title)).setText(typeResId);
        InstrumentationCallbacks.setOnClickListenerCalled(view, this);
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Stays null for a view that matches no row, and then nothing is opened.
            String deviceType = null;

            if (v == garageDoorView)
            {
                deviceType = hostActivity.getString(R.string.GarageDoor);
            }
            else if (v == myqGarageView)
            {
                deviceType = hostActivity.getString(R.string.MyQGarage);
            }
            else if (v == gatewayView)
            {
                deviceType = hostActivity.getString(R.string.InternetGateway);
            }

            // The host is cast only when a row matched; a failed cast is caught below.
            if (deviceType != null)
            {
                ((SerialNumHelpActivity) hostActivity).showDeviceSpecificHelp(deviceType);
            }
        }
        catch(Exception ex)
        {
            // Any exception, including a failed cast, is only logged, and the tap then has no
            // effect.
            Crashlytics.log(6, v.getTag().toString(), ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devices_add_device_help, container, false);
        hostActivity = getActivity();
        hostActivity.setTitle(R.string.MyQSerialNumberTitle);

        garageDoorView = rootView.findViewById(R.id.include_help_gdo);
        bindHelpItem(garageDoorView,R.string.GarageDoor);

        myqGarageView = rootView.findViewById(R.id.include_help_myq_garage);
        bindHelpItem(myqGarageView, R.string.MyQGarage);

        // Only the row's visibility changes; it stays bound, so the rest of the logic does not
        // depend on the layout.
        if (BuildEnvironment.DeviceInfo.isTablet() || BuildEnvironment.DeviceInfo.isWideLayout())
        {
            myqGarageView.setVisibility(View.GONE);
        }

        gatewayView = rootView.findViewById(R.id.include_help_gateway);
        bindHelpItem(gatewayView, R.string.InternetGateway);

        return rootView;
    }
}
