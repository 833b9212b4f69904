/*
 * Hosts gateway screens as fragments, choosing the first one from the "requested_fragment" intent
 * extra. Its public methods, called by fragments, either show the rename and Wi-Fi hub help
 * screens here or open AddDeviceActivity on device selection or device renaming.
 */
package com.veldetro.myq.features.places;

import android.content.Intent;
import android.os.Bundle;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.places.adddevice.SerialNumberFragment;

public class GatewayActivity extends NavigationActivity {

    /**
     * Only set for the "gateway_info" target, where it is passed to the info fragment.
     */
    private String gatewayId;

    public void showChangeGatewayName() {
        showFragmentWithAnimation(new ChangeGatewayNameFragment(), "change_gw_name");
    }

    public void showRegisterWifiHub(String deviceId) {
        // The given device id is used as the fragment's serial number.
        ProvisioningHelpFragment fragment = new ProvisioningHelpFragment();
        fragment.setSerialNumber(deviceId);
        showFragmentWithAnimation(fragment, "register_wifi_hub");
    }

    public void openAddDevice() {
        // No "userDeviceChoice" extra is added, so AddDeviceActivity starts with a null device
        // choice.
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.putExtra("target_fragment", "add_device");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openChangeName() {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        // With "change_name", AddDeviceActivity sets inSensorSetup, so back on its detail screen
        // closes it and returns here.
        intent.putExtra("target_fragment", "change_name");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the base class.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load starting fragment
        String target = getIntent().getStringExtra("requested_fragment");
        // When the target is absent or unknown, onCreate shows no fragment.
        if (target != null) {
            switch (target) {
                case "gateway_info":
                    gatewayId = getIntent().getStringExtra("gateway_id");
                    GatewayInfoFragment f = new GatewayInfoFragment();
                    f.setGatewayId(gatewayId);
                    showFragment(f, "gateway_info");
                    break;
                case "change_gw_name":
                    showFragment(new ChangeGatewayNameFragment(), "change_gw_name");
                    break;
                case "wifi_setup":
                    showFragment(new NetworkSelectFragment(), "wifi_setup");
                    break;
                case "wifi_connect":
                    // "wifi_connect" reuses the "wifi_setup" tag, so tag lookups see it as the
                    // setup screen.
                    showFragment(new SetupConnectingFragment(), "wifi_setup");
                    break;
                case "camera_info":
                    // The serial-number screen is tagged "change_gw_name", the same tag as the
                    // rename screen.
                    showFragment(new SerialNumberFragment(), "change_gw_name");
                    break;
                case "register_gateway":
                    showFragment(new RegisterGatewayFragment(), "register_gateway");
                    break;
                case "nest_info":
                    showFragment(new NestDeviceListFragment(), "nest_info");
                    break;
            }
        }
    }
}
