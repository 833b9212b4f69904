package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.features.places.GatewayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;
import cloudstub.HubRoutes;
import cloudstub.RuleRoutes;

/** Teaching a hub new devices: learn mode, naming, door sensor, opener questions and programming. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static final String HUB = "GW0123456789";
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Signs in, opens the hub's details from Device Management and picks Add New Device. */
    private void openAddDevice() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("manage_devices");
        app.waitFor("the hubs", () -> app.current().findViewById(R.id.gateways_list_container) != null
                && ((LinearLayout) app.current().findViewById(R.id.gateways_list_container)).getChildCount() > 1, 5000);
        ((LinearLayout) app.current().findViewById(R.id.gateways_list_container)).getChildAt(0).performClick();
        app.waitForActivity(GatewayActivity.class, 5000);
        app.menu(R.id.add_device);
        app.waitForActivity(AddDeviceActivity.class, 5000);
    }

    @Test
    public void teachTheHubADoorAndNameItWithItsDefaultAlert() throws Exception {
        openAddDevice();
        app.tap(R.id.include_gdo_row);
        app.waitFor("the learn explanation", () -> app.describe().contains("LearnExplanationFragment"), 5000);
        app.tap(R.id.button_right);
        app.waitFor("the learned door", () -> app.describe().contains("RegisterDeviceNameFragment"), 10000);
        String serial = app.server.part(HubRoutes.class).learned.get(0);
        assertEquals(HUB, app.server.store.device(serial).parent);

        app.type(R.id.edit_register_device_name, "Shed Door");
        app.tap(R.id.button_right);
        app.waitFor("the default alert offer", () -> app.dialog() != null, 5000);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitForActivity(HomeTabsActivity.class, 5000);
        app.waitFor("the default alert", () -> app.server.part(RuleRoutes.class).rules.stream()
                .anyMatch(r -> serial.equals(r.serial) && r.opened && r.closed && r.push), 5000);
        assertEquals("Shed Door", app.server.store.device(serial).name);
    }

    @Test
    public void explore() throws Exception {
        app.server.setFeatures(CloudServer.ALL_FEATURES.replace("enable_v5,", ""));
        app.server.part(HubRoutes.class).addHub("acct-1", "GW30A1B2C3D4");
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("manage_devices");
        app.waitFor("the hubs", () -> app.describe().contains("Wi-Fi Hub"), 5000);
        LinearLayout hubs = (LinearLayout) app.current().findViewById(R.id.gateways_list_container);
        for (int i = 0; i < hubs.getChildCount(); i++) {
            if (String.valueOf(((android.widget.TextView) hubs.getChildAt(i).findViewById(R.id.item_title)).getText()).contains("Wi-Fi")) {
                hubs.getChildAt(i).performClick();
            }
        }
        app.waitForActivity(GatewayActivity.class, 5000);
        app.menu(R.id.add_device);
        app.waitForActivity(AddDeviceActivity.class, 5000);
        app.tap(R.id.include_gdo_row);
        app.run(1500);
        System.out.println("S1 " + app.describe() + "\n dialog " + app.dialogText());
        app.tap(R.id.button_right);
        app.run(1500);
        System.out.println("S2 " + app.describe() + "\n dialog " + app.dialogText());
        app.tap(R.id.button_right);
        app.run(3000);
        System.out.println("S3 " + app.describe() + "\n dialog " + app.dialogText());
        app.run(3000);
        System.out.println("S4 " + app.describe() + "\n dialog " + app.dialogText());
        System.out.println("LOG " + app.server.getLog());
    }
}
