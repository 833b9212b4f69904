/*
 * Extends the device details screen to show a camera's serial number. It makes visible again the
 * serial row that the parent hides, sets the camera title, reads the serial from the stored
 * selected device, and writes it into the row each time the fragment resumes.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.alerts.Device;

public class SerialNumberFragment extends DeviceDetailFragment {

    private View mSerialNumberView;
    private String mSerialNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set after the parent's onCreateView, so it replaces the title the parent set.
        getActivity().setTitle(getString(R.string.camera));

        mSerialNumberView = rootView.findViewById(R.id.include_deviceedit_serial_number);
        mSerialNumberView.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.gateway_serial_number_title)).setText(R.string.serial_number);

        Device device = Device.getByConnectServerId(AppServices.getSessionInfo().getSelectedDeviceId());
        // The serial is read once when the view is created. A later change to the stored device is
        // not shown until the view is built again.
        mSerialNumber = device.getSerialNumber();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, after view creation, using the value cached in onCreateView.
        ViewUtils.setSerialNumber(mSerialNumberView, mSerialNumber);
    }
}
