/*
 * Drives the app through adding a device to a hub under Robolectric, with each test getting a
 * fresh AppDriver whose stub cloud server holds the store of accounts, hubs and devices. The first
 * test uses the v5 learn flow: it teaches the first hub a door, rejects the name while the server
 * has lost the door, then names it and turns on its default alert. The other two tests drop the v5
 * feature before launch and add a Wi-Fi hub. openSensorStep then leads them to the door sensor
 * step, where they answer the opener questions and program the opener, or the sensor fails.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import cloudstub.Store;

/** Teaching a hub new devices: learn mode, naming, door sensor, opener questions and programming. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Serial the first test expects as the learned door's parent, reached by clicking the first
     * row of the hub list.
     */
    private static final String HUB = "GW0123456789";
    /**
     * Serial of the hub that openSensorStep adds to acct-1; the programming test checks that the
     * door ends up under it.
     */
    private static final String WIFI_HUB = "GW30A1B2C3D4";
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // A new driver per test, so device removals and added hubs in one test's store never reach
        // another test.
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Signs in, opens the hub's details from Device Management and picks Add New Device. */
    private void openAddDevice() throws Exception {
        // Launch, sign-in and Device Management come first because the hub list only exists once
        // signed in; the steps depend on this order.
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.manageDevices();
        // Clicks the first row only once the container holds more than one child, so the click
        // never lands on a half-filled list.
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
        // The stub records each serial it learns; index 0 is the door taught just now, and its
        // store entry must name HUB as parent.
        String serial = app.server.part(HubRoutes.class).learned.get(0);
        assertEquals(HUB, app.server.store.device(serial).parent);

        // while the server has lost the door, the name is turned down: an error, not the alert offer
        Store.Device door;
        // The store's lock is held while its devices map changes, as in every other store edit in
        // these tests. Removing the entry makes the server turn down the name.
        synchronized (app.server.store) {
            door = app.server.store.devices.remove(serial);
        }
        app.type(R.id.edit_register_device_name, "Shed Door");
        app.tap(R.id.button_right);
        // The saving text is read here so the wait below skips the progress dialog and stops only
        // at the server's answer.
        String saving = app.current().getString(R.string.SavingNameLoading);
        app.waitFor("the failure", () -> !app.dialogText().isEmpty() && !app.dialogText().equals(saving), 10000);
        // A refused name must not go on to offer the default alert.
        assertFalse(app.dialogText().equals(app.current().getString(R.string.enableDefaultDescription)));
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Puts the same Device object back under the same serial, so the retry names the door
        // learned earlier.
        synchronized (app.server.store) {
            app.server.store.devices.put(serial, door);
        }
        // The name typed before the failure is still in the field, so this tap retries with "Shed
        // Door".
        app.tap(R.id.button_right);
        app.waitFor("the default alert offer", () -> app.dialogText()
                .equals(app.current().getString(R.string.enableDefaultDescription)), 10000);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitForActivity(HomeTabsActivity.class, 5000);
        // The default alert counts only as a rule on this serial with opened, closed and push all
        // set.
        app.waitFor("the default alert", () -> app.server.part(RuleRoutes.class).rules.stream()
                .anyMatch(r -> serial.equals(r.serial) && r.opened && r.closed && r.push), 5000);
        // The name was stored even though the first attempt failed.
        assertEquals("Shed Door", app.server.store.device(serial).name);
    }

    /** With the v4 service, from a Wi-Fi hub's details to the door sensor step for its first virtual opener. */
    private void openSensorStep() throws Exception {
        // Removing "enable_v5," from the full list leaves the v4 service. This must happen before
        // launch so the app sees the features at sign-in.
        app.server.setFeatures(CloudServer.ALL_FEATURES.replace("enable_v5,", ""));
        // The hub is added before sign-in so the hub list already shows "Wi-Fi Hub".
        app.server.part(HubRoutes.class).addHub("acct-1", WIFI_HUB);
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.manageDevices();
        app.waitFor("the Wi-Fi hub", () -> app.describe().contains("Wi-Fi Hub"), 5000);
        LinearLayout hubs = (LinearLayout) app.current().findViewById(R.id.gateways_list_container);
        // The loop does not break, so every row titled "Wi-Fi Hub" is clicked.
        for (int i = 0; i < hubs.getChildCount(); i++) {
            if (((TextView) hubs.getChildAt(i).findViewById(R.id.item_title)).getText().toString().equals("Wi-Fi Hub")) {
                hubs.getChildAt(i).performClick();
            }
        }
        app.waitForActivity(GatewayActivity.class, 5000);
        app.menu(R.id.add_device);
        app.waitForActivity(AddDeviceActivity.class, 5000);
        app.tap(R.id.include_gdo_row);
        app.waitFor("the sensor question", () -> app.describe().contains("DoorSensorCheckFragment"), 5000);
        app.tap(R.id.button_right);
        app.waitFor("the sensor step", () -> app.describe().contains("LearnExplanationFragment"), 5000);
        app.tap(R.id.button_right);
    }

    /** Opens question row i and picks the answer with this text. */
    private void answer(int row, String text) throws Exception {
        ((LinearLayout) app.current().findViewById(R.id.layout_questions_container)).getChildAt(row).performClick();
        // The answers open in a separate filterable list; it must exist before it is read.
        app.waitFor("the answers", () -> app.current().findViewById(R.id.list_filterable) != null, 5000);
        ListView list = (ListView) app.current().findViewById(R.id.list_filterable);
        // Every item whose text contains the wanted words is clicked, so a loose match can pick
        // more than one answer.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                // getView builds a fresh row for position i so performItemClick has a view to pass
                // to the list's listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Lets the app run 300 ms so the pick is applied before the caller's next wait.
        app.run(300);
    }

    @Test
    public void pairADoorSensorAndProgramTheOpener() throws Exception {
        openSensorStep();
        // The questions come from the opener question set after the sensor step. Row 0 asks the
        // brand; row 2 only matters once the brand is chosen.
        app.waitFor("the opener questions", () -> app.describe().contains("Which brand"), 8000);
        answer(0, "Acme");
        app.waitFor("the next question", () -> app.describe().contains("What colour"), 5000);
        // Learn stays disabled while only the brand is answered.
        assertFalse(app.current().findViewById(R.id.button_questions_learn).isEnabled());
        answer(2, "Purple");
        app.waitFor("the Learn button", () -> app.current().findViewById(R.id.button_questions_learn).isEnabled(), 5000);
        app.tap(R.id.button_questions_learn);

        // Programming pauses on an overlay that must be present and shown; its text is checked
        // next.
        app.waitFor("the opener's pause", () -> app.current().findViewById(R.id.layout_programdoor_overlay) != null
                && app.current().findViewById(R.id.layout_programdoor_overlay).isShown(), 15000);
        assertTrue(app.describe(), app.describe().contains("Press and release the learn button"));
        app.tap(R.id.button_programdoor_overlay);
        app.waitFor("the naming", () -> app.describe().contains("RegisterDeviceNameFragment"), 15000);
        // Takes the first workflow's key as the door's serial; this relies on a single workflow
        // having run.
        Store.Device door = app.server.store.device(app.server.part(HubRoutes.class).workflows.keySet().iterator().next());
        assertEquals("Succeeded", app.server.part(HubRoutes.class).workflow(door.serial).status);
        // The answers chosen above decide the opener code stored on the door.
        assertEquals("AC-PUR", door.state.get("opener_code"));
        assertEquals(WIFI_HUB, door.parent);
        assertEquals("acct-1", door.account);
    }

    @Test
    public void aSensorThatDoesNotAnswerLeadsBackToTheStart() throws Exception {
        // Set before openSensorStep so the stub's sensor status answer is already an error when
        // the app asks.
        app.server.part(HubRoutes.class).sensorMode = "error";
        openSensorStep();
        app.waitFor("the sensor error", () -> app.describe().contains("SensorErrorFragment"), 8000);
        // The error screen must come from the app's sensor connection status request, which the
        // server log shows.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("getsensorconnectionstatus")));
        app.tap(R.id.button_right);
        app.waitFor("the device choice again", () -> app.describe().contains("DeviceSelectionFragment"), 5000);
        // Going back to the device choice starts no programming workflow.
        assertTrue(app.server.part(HubRoutes.class).workflows.isEmpty());
    }
}
