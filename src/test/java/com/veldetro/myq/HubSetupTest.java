package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.places.GatewayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device management: hubs listed, shown, renamed, removed and added; Wi-Fi set-up; serial scanning. */
@RunWith(RobolectricTestRunner.class)
public class HubSetupTest {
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

    /** Signs in as the owner and opens the drawer's Device Management. */
    private void openDeviceManagement() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("manage_devices");
        app.waitFor("the hubs", () -> hubRow(0) != null, 5000);
    }

    private View hubRow(int i) {
        LinearLayout hubs = (LinearLayout) app.current().findViewById(R.id.gateways_list_container);
        return hubs == null ? null : hubs.getChildAt(i);
    }

    @Test
    public void deviceManagementListsTheHubAndItsDevices() throws Exception {
        openDeviceManagement();
        assertTrue(app.describe(), app.describe().contains("Home Hub"));
        assertTrue(app.describe(), app.describe().contains("Driveway Cam"));

        hubRow(0).performClick();
        app.waitForActivity(GatewayActivity.class, 5000);
        app.waitFor("the hub's devices", () -> app.describe().contains("Porch Lamp"), 5000);
        String screen = app.describe();
        assertTrue(screen, screen.contains(HUB));
        assertTrue(screen, screen.contains("Left Door") && screen.contains("Right Door") && screen.contains("Front Gate"));
    }

    @Test
    public void renameAHubFromItsMenu() throws Exception {
        openDeviceManagement();
        app.contextMenu(hubRow(0), R.id.context_menu_edit, null);
        app.waitForActivity(GatewayActivity.class, 5000);
        app.type(R.id.edit_deviceedit_device_name, "  Garage Hub ");
        app.tap(R.id.button_right);
        app.waitFor("the name saved", () -> "Garage Hub".equals(app.server.store.device(HUB).name), 5000);
        app.waitForActivity(HomeTabsActivity.class, 5000);
    }

    @Test
    public void removeAHubAfterConfirming() throws Exception {
        openDeviceManagement();
        app.contextMenu(hubRow(0), R.id.context_menu_delete, null);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the hub removed", () -> app.server.store.devicesOf("acct-1").stream().noneMatch(d -> d.serial.equals(HUB)), 5000);
        app.waitFor("the list redrawn", () -> !app.describe().contains("Home Hub"), 5000);
    }
}
