/*
 * Shows a help screen whose single button opens a web page in the host GatewayActivity. The page
 * is chosen from the first two characters of the serial number passed in earlier through
 * setSerialNumber. onCreateView must run before openSetupHelp, because it stores the host activity
 * that pushes the web view fragment.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.fragment.WebViewFragment;
import com.veldetro.myq.model.devices.SerialPrefixes;

public class ProvisioningHelpFragment extends BaseHeaderFragment {
    private GatewayActivity gatewayActivity;
    private String serialNumber;

    public void openSetupHelp()
    {
        // Default page, used when no serial is set or when its prefix is in neither prefix list.
        String url = "http://help.vendor.example/articles/wifi-setup";
        WebViewFragment webViewFragment = new WebViewFragment();

        //Determine what page we are sending user to
        if(serialNumber != null) {

            // Requires a serial of at least two characters. Only this two-character prefix decides
            // the page, and the opener list is checked before the hub list.
            String devicePrefix = serialNumber.substring(0, 2);
            //Wifi Opener
            if(SerialPrefixes.wifiOpenerPrefixes.contains(devicePrefix)) {
                url = "http://help.vendor.example/articles/wifi-opener-network";
            }
            //Smart Hub
            else if(SerialPrefixes.hubPrefixes.contains(devicePrefix)) {
                url = "http://help.vendor.example/articles/hub-network";
            }
        }
        webViewFragment.setUrl(url);
        // The web view is pushed onto the host's fragment stack under the "wifi_provisioning" tag
        // rather than replacing this screen.
        gatewayActivity.pushFragment(webViewFragment,"wifi_provisioning");
    }

    public void setSerialNumber(String serialNum) {
        this.serialNumber = serialNum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.fragment_register_hub);
        gatewayActivity = (GatewayActivity) getActivity();
        getActivity().setTitle(R.string.ProvisioningHelpTitle);
        updateButtons(true, false);

        Button button = (Button) content.findViewById(R.id.fragment_register_hub_button);
        InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetupHelp();
            }
        });

        return rootView;
    }
}
