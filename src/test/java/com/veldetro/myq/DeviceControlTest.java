/*
 * Checks that devices respond to taps on their cards on the home screen, with the test server's
 * Store as the place where commands must land. It covers doors, a gate, a lamp and a thermostat,
 * login before opening, blocked devices, server errors, and leaving for a partner's camera app.
 * Each test gets a new AppDriver in start, which stop closes. card and find locate a device's
 * GalleryDeviceView by serial, touch sends raw touch events to its icon, and waitForState polls
 * its state label. Tests edit the Store before launch to set up devices, then read device state
 * from it to confirm that commands arrived.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.WebViewFragmentActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.view.GalleryDeviceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.Store;

/** Operating devices from their cards on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // travelMillis is a static field shared by every test. It is set back to 1500 before each
        // one because a test raises it to 20000.
        Store.travelMillis = 1500;
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    /** The card of a device on the screen in front; in the gallery it is first brought to the middle. */
    static GalleryDeviceView card(AppDriver app, String serial) throws Exception {
        // When the gallery is shown, the item with the serial is selected so the gallery lays its
        // card out in the middle. If several items match, the last one wins. The card is then
        // polled for up to 5 s, and the one-element array carries the result out of the lambda,
        // which cannot assign a local.
        Gallery gallery = (Gallery) app.current().findViewById(R.id.pagegallery_gallery_device_container);
        if (gallery != null && gallery.isShown()) {
            SpinnerAdapter adapter = gallery.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (serial.equals(((Device) adapter.getItem(i)).getConnectServerDeviceId())) {
                    gallery.setSelection(i);
                }
            }
        }
        final GalleryDeviceView[] found = new GalleryDeviceView[1];
        app.waitFor("the card of " + serial, () -> (found[0] = find(app.current().getWindow().getDecorView(), serial)) != null, 5000);
        return found[0];
    }

    /**
     * Searches depth-first. A card matches only when its adapter's serialNumber equals the serial
     * and isShown() is true, meaning the view and all its ancestors are visible. Cards whose
     * adapter is null are passed over.
     */
    private static GalleryDeviceView find(View v, String serial) {
        if (v instanceof GalleryDeviceView && ((GalleryDeviceView) v).adapter != null
                && serial.equals(((GalleryDeviceView) v).adapter.serialNumber) && v.isShown()) {
            return (GalleryDeviceView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GalleryDeviceView c = find(((ViewGroup) v).getChildAt(i), serial);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The texts a card shows. */
    static String texts(View v) {
        return AppDriver.texts(v).toString();
    }

    /**
     * Each call finds the card again, since the gallery can replace its views between polls.
     */
    static String state(AppDriver app, String serial) throws Exception {
        return ((TextView) card(app, serial).findViewById(R.id.device_state)).getText().toString();
    }

    /** Touches a card's device icon: a tap, or a long press when hold is true. */
    static void touch(AppDriver app, String serial, boolean hold) throws Exception {
        // DOWN and UP are sent at point (10,10) and share the down time t, so they form one
        // gesture. A 900 ms hold exceeds the platform's default long-press timeout, while 50 ms
        // stays well under it. The final 500 ms let the click and its request run.
        View icon = card(app, serial).findViewById(R.id.device_icon);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        app.run(hold ? 900 : 50);
        icon.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        app.run(500);
    }

    static void waitForState(AppDriver app, String serial, String text, long ms) throws Exception {
        // Only the word before the first space is compared. So "Open" does not match a label
        // beginning "Opening", and any further words on the label are ignored.
        app.waitFor(serial + " showing " + text, () -> state(app, serial).split(" ")[0].equals(text), ms);
    }

    /**
     * Returns null when the device has no such key. It throws a NullPointerException when the
     * Store has no device with the serial.
     */
    private Object serverState(String serial, String key) {
        return app.server.store.device(serial).state.get(key);
    }

    @Test
    public void tappingDoorsAndGateMovesThemAndTheCardFollows() throws Exception {
        // a commercial door on the same hub
        app.server.store.devices.put("CD0000000105", copy(app.server.store.device("CG0000000102"), "CD0000000105", "commercialdooropener", "Shop Door", "closed"));
        // The commercial door was copied into the Store before launch, so it is part of the first
        // device list the app loads.
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");

        // Each device must go Closed, then Opening within 5 s, then Open within 15 s. With travel
        // at 1500 ms, both waits leave ample margin.
        for (String serial : new String[]{"CG0000000101", "GT0000000103", "CD0000000105"}) {
            waitForState(app, serial, "Closed", 10000);
            touch(app, serial, false);
            waitForState(app, serial, "Opening", 5000);
            waitForState(app, serial, "Open", 15000);
            assertEquals("open", serverState(serial, "door_state"));
        }
        touch(app, "CG0000000101", false);
        waitForState(app, "CG0000000101", "Closing", 5000);
        waitForState(app, "CG0000000101", "Closed", 15000);
        assertEquals("closed", serverState("CG0000000101", "door_state"));

        // while the server reports the gate on its way down, the card shows the closing gate
        Store.travelMillis = 20000;
        touch(app, "GT0000000103", false);
        app.waitFor("the closing gate", () -> shadowOf(((ImageView) card(app, "GT0000000103")
                .findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId() == R.drawable.gate_closing, 5000);
    }

    /**
     * Only the parent and account are taken from the given device. The copy gets a fresh myqId
     * from the Store, and its state holds nothing but door_state.
     */
    private Store.Device copy(Store.Device like, String serial, String type, String name, String door) {
        Store.Device d = new Store.Device();
        d.serial = serial;
        d.myqId = app.server.store.newMyqId();
        d.type = type;
        d.name = name;
        d.parent = like.parent;
        d.account = like.account;
        d.state.put("door_state", door);
        return d;
    }

    @Test
    public void lampTurnsOnAndOffAndThermostatSwitchesTheNestHome() throws Exception {
        // The thermostat is attached to parent NS0000000200. A tap on its card switches that
        // parent's state on the server between home and away, and the card's text follows.
        Store.Device thermostat = new Store.Device();
        thermostat.serial = "NT0000000202";
        thermostat.myqId = app.server.store.newMyqId();
        thermostat.type = "nestthermostat";
        thermostat.name = "Hall Thermostat";
        thermostat.parent = "NS0000000200";
        thermostat.account = "acct-1";
        thermostat.state.put("ambient_temperature_f", 68);
        app.server.store.devices.put(thermostat.serial, thermostat);
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");

        waitForState(app, "LP0000000104", "Off", 10000);
        touch(app, "LP0000000104", false);
        waitForState(app, "LP0000000104", "On", 10000);
        assertEquals("on", serverState("LP0000000104", "lamp_state"));
        touch(app, "LP0000000104", false);
        waitForState(app, "LP0000000104", "Off", 10000);
        assertEquals("off", serverState("LP0000000104", "lamp_state"));

        // The expected labels are read from resources, so the checks follow the app's own strings.
        String home = app.current().getString(R.string.NestHome);
        String away = app.current().getString(R.string.NestAway);
        app.waitFor("the thermostat at home", () -> texts(card(app, "NT0000000202")).contains(home), 10000);
        touch(app, "NT0000000202", false);
        app.waitFor("the home set to away", () -> "away".equals(serverState("NS0000000200", "state")), 10000);
        app.waitFor("the thermostat away", () -> texts(card(app, "NT0000000202")).contains(away), 10000);
        touch(app, "NT0000000202", false);
        app.waitFor("the home set to home", () -> "home".equals(serverState("NS0000000200", "state")), 10000);
    }

    @Test
    public void aClosedDoorAsksForTheLoginFirstWhenSettingsSaySo() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        // With login flag 2 set, tapping a closed door opens LoginActivity with login_type 3 and
        // sends nothing until the user signs in. After the login the door opens.
        AppServices.getSettingsHelper().setLoginFlag(2, true);
        touch(app, "CG0000000101", false);
        LoginActivity login = app.waitForActivity(LoginActivity.class, 5000);
        assertEquals(3, login.getIntent().getIntExtra("login_type", 0));
        assertEquals("closed", serverState("CG0000000101", "door_state"));
        app.type(R.id.username, "owner@example.com");
        app.type(R.id.password, "Garage#2024");
        app.tap(R.id.login_button);
        app.waitForActivity(HomeTabsActivity.class, 10000);
        waitForState(app, "CG0000000101", "Open", 15000);
        assertEquals("open", serverState("CG0000000101", "door_state"));
        // an open door closes without asking
        touch(app, "CG0000000101", false);
        waitForState(app, "CG0000000101", "Closing", 5000);
    }

    @Test
    public void withoutV5TheDoorIsCommandedThroughItsAttributes() throws Exception {
        // Only enable_mu is set, so the server offers none of the other features. The door must
        // still open through the other command path.
        app.server.setFeatures("enable_mu");
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        waitForState(app, "CG0000000101", "Closed", 10000);
        touch(app, "CG0000000101", false);
        waitForState(app, "CG0000000101", "Opening", 5000);
        waitForState(app, "CG0000000101", "Open", 15000);
        assertEquals("open", serverState("CG0000000101", "door_state"));
    }

    @Test
    public void blockedDevicesExplainWhyAndServerErrorsAreShown() throws Exception {
        // All three blocks are set in the Store before launch, so the first device list already
        // carries them.
        app.server.store.device("CG0000000102").state.put("online", false);
        app.server.store.device("GT0000000103").state.put("monitor_only_mode", true);
        app.server.store.device("CG0000000101").state.put("dps_low_battery_mode", true);
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");

        // offline: the card says so and a tap explains, sending nothing
        waitForState(app, "CG0000000102", app.current().getString(R.string.Offline), 10000);
        // The tap on the offline device only shows an explanation. answer(BUTTON_POSITIVE)
        // dismisses it.
        touch(app, "CG0000000102", false);
        assertEquals(app.current().getString(R.string.device_offline_message), app.dialogText());
        app.answer(DialogInterface.BUTTON_POSITIVE);

        // monitor only: the flag and a tap on the card show the same explanation
        GalleryDeviceView gate = card(app, "GT0000000103");
        // The monitor-only card shows its flag text. A tap shows the explanation, and the server's
        // door_state stays closed, so no command was sent.
        assertTrue(texts(gate), texts(gate).contains(app.current().getString(R.string.DeviceErrorMessageMonitorOnly)));
        touch(app, "GT0000000103", false);
        assertEquals(app.current().getString(R.string.MonitorOnlyError), app.dialogText());
        app.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("closed", serverState("GT0000000103", "door_state"));
        ((ViewGroup) card(app, "GT0000000103").findViewById(R.id.layout_device_error)).getChildAt(0).performClick();
        assertEquals(app.current().getString(R.string.MonitorOnlyError), app.dialogText());
        app.answer(DialogInterface.BUTTON_POSITIVE);

        // low battery: the flag leads to the help page
        GalleryDeviceView left = card(app, "CG0000000101");
        // The low-battery flag is the first child of the card's error layout. Tapping it opens the
        // help page in WebViewFragmentActivity.
        assertTrue(texts(left), texts(left).contains(app.current().getString(R.string.DeviceErrorMessageSensorLowBattery)));
        ((ViewGroup) left.findViewById(R.id.layout_device_error)).getChildAt(0).performClick();
        app.run(300);
        app.waitForActivity(WebViewFragmentActivity.class, 5000);
        // The server log size is noted before going back, so the search below covers only requests
        // made after the return.
        int seen = app.server.getLog().size();
        app.current().onBackPressed();

        // the server refuses: its message is shown
        app.waitForActivity(HomeTabsActivity.class, 5000);
        // the gallery reloads the list when it comes back, then only when asked: once it has, the
        // app still knows the lamp the server drops
        app.waitFor("the device list reload", () -> app.server.getLog().subList(seen, app.server.getLog().size())
                .stream().anyMatch(r -> r.matches("(?i)GET /api/v5\\.1/Accounts/[^/]+/Devices.*")), 10000);
        // The case-insensitive pattern matches the device list GET for any account. One more
        // second lets the reload settle before the lamp is removed under the Store's lock, which
        // the server's threads also hold. The app still has the lamp's card, so the tap reaches
        // the server and its refusal is shown.
        app.run(1000);
        synchronized (app.server.store) {
            app.server.store.devices.remove("LP0000000104");
        }
        touch(app, "LP0000000104", false);
        app.waitFor("the server's message", () -> app.dialogText().contains("No such device"), 10000);
    }

    @Test
    public void nestCameraOpensInTheNestAppOrItsStorePage() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        // The first tap on the partner camera asks before leaving the app. Since the partner app
        // is not installed, the one outside intent must refer to its package name.
        touch(app, "NC0000000201", false);
        assertEquals(app.current().getString(R.string.Leaving_MyQ_Message), app.dialogText());
        app.answer(DialogInterface.BUTTON_POSITIVE);
        app.current();
        assertEquals(1, app.outside.size());
        assertTrue(app.outside.get(0).getDataString(), app.outside.get(0).getDataString().contains("com.nest.android"));

        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        nest.applicationInfo = new ApplicationInfo();
        nest.applicationInfo.packageName = "com.nest.android";
        // Installing a package info under the partner app's name through the shadow package
        // manager makes it look installed to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(nest);
        // once confirmed, the app is left without asking again
        touch(app, "NC0000000201", false);
        // An empty dialog text means no confirmation was asked. The second outside intent is an
        // ACTION_VIEW deep link naming the camera's serial.
        assertEquals("", app.dialogText());
        assertEquals(2, app.outside.size());
        assertEquals(Intent.ACTION_VIEW, app.outside.get(1).getAction());
        assertEquals("nestmobile://cameras/NC0000000201", app.outside.get(1).getDataString());
    }
}
