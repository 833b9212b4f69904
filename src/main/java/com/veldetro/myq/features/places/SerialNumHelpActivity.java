package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.places.adddevice.DeviceSpecificHelpFragment;
import com.veldetro.myq.features.places.adddevice.MyqCompatibleDeviceHelpFragment;
import com.veldetro.myq.features.places.adddevice.SerialNumberHelpFragment;

/**
 *
 * This activity contains fragments providing help for finding serial numbers.
 *
 */
public class SerialNumHelpActivity extends NavigationActivity {

    /**
     * Display a fragment with help for finding a serial number.
     */
    private void showDeviceHelp(){
        Fragment f = new SerialNumberHelpFragment();
        super.showFragment(f, "fragment_device_help");
    }

    public void showCompatibleDeviceHelp() {
        Fragment f = new MyqCompatibleDeviceHelpFragment();
        super.showFragmentWithAnimation(f, "fragment_myq_compatible_device_help");
    }

    /**
     * Display more specific help for finding serial numbers for the given device type.
     */
    public void showDeviceSpecificHelp(String deviceType) {
        DeviceSpecificHelpFragment fragment;

        // A null device type shows nothing.
        if(deviceType != null) {
            fragment = new DeviceSpecificHelpFragment();
            fragment.setDeviceType(deviceType);

            super.showFragmentWithAnimation(fragment, "fragment_device_specific_help");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate. The lines below still run.
        if (!AppServices.isInitialized()) finish();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The first help screen is shown without animation.
        showDeviceHelp();
    }
}
