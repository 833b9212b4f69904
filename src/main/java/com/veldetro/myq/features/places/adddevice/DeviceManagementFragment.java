/*
 * Inflates a screen whose only wired control is a button that closes the hosting activity; nothing
 * is stored and no call order matters beyond the normal fragment lifecycle.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class DeviceManagementFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.devices_software_update, container, false);

        final Button button = (Button) view.findViewById(R.id.button_device_managenment);
        InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

}
