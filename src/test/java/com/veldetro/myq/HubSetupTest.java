/*
 * Robolectric tests that drive the app through an AppDriver against a stubbed cloud service,
 * checking both what the screens show and what the service's store holds. A new driver is built
 * before each test and closed after it. openDeviceManagement signs in and opens Device Management;
 * openAddHub and keySerial build on it to enter a hub serial. The Wi-Fi tests fake the phone's
 * scan results and network broadcasts and run a HubDevice stub the app talks to. The scanner tests
 * feed generated NV21 frames into the shadow camera.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.DeviceStatus;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.features.places.GatewayActivity;
import com.veldetro.myq.features.places.SerialNumHelpActivity;
import com.veldetro.myq.features.scan.barcode.BarcodeCaptureActivity;
import com.veldetro.myq.features.scan.ocr.OCRCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cloudstub.HubDevice;
import cloudstub.Store;

/** Device management: hubs listed, shown, renamed, removed and added; Wi-Fi set-up; serial scanning. */
@RunWith(RobolectricTestRunner.class)
public class HubSetupTest {
    /**
     * Serial of the account's first hub; the store already holds it under the name "Home Hub", as
     * the rename test shows.
     */
    private static final String HUB = "GW0123456789";
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // A new driver for each test, closed again in stop.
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
        app.manageDevices();
        // hubRow returns null until the container exists and has a first child, so the wait ends
        // once at least one hub row is drawn.
        app.waitFor("the hubs", () -> hubRow(0) != null, 5000);
    }

    private View hubRow(int i) {
        // getChildAt gives null for an index past the end, so the result is null both before the
        // screen is up and when there is no such row.
        LinearLayout hubs = (LinearLayout) app.current().findViewById(R.id.gateways_list_container);
        return hubs == null ? null : hubs.getChildAt(i);
    }

    @Test
    public void deviceManagementListsTheHubAndItsDevices() throws Exception {
        openDeviceManagement();
        assertTrue(app.describe(), app.describe().contains("Home Hub"));
        String managed = app.describe();
        // Device Management lists Garage Camera but not Driveway Cam, so it shows only some of the
        // account's cameras.
        assertTrue(managed, managed.contains("Garage Camera") && !managed.contains("Driveway Cam"));
        ((LinearLayout) app.current().findViewById(R.id.lintelliviosn_camera_list_container)).getChildAt(0).performClick();
        app.waitFor("the camera's info", () -> app.current() instanceof GatewayActivity && app.describe().contains("CM0000000301"), 5000);
        app.back();

        // Tapping the hub row opens GatewayActivity on the hub's serial and the doors and lamp
        // attached to it.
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
        assertTrue(app.describe(), app.describe().contains(HUB));
        // A name of spaces only is refused with EmptyDeviceNameErrorMessage, and the stored name
        // stays "Home Hub".
        app.type(R.id.edit_deviceedit_device_name, "   ");
        app.tap(R.id.button_right);
        assertEquals(app.current().getString(R.string.EmptyDeviceNameErrorMessage), app.dialogText());
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Home Hub", app.server.store.device(HUB).name);

        // Leading and trailing spaces are trimmed before saving, so "  Garage Hub " is stored as
        // "Garage Hub" and the app returns to the home tabs.
        app.type(R.id.edit_deviceedit_device_name, "  Garage Hub ");
        app.tap(R.id.button_right);
        app.waitFor("the name saved", () -> "Garage Hub".equals(app.server.store.device(HUB).name), 5000);
        app.waitForActivity(HomeTabsActivity.class, 5000);
    }

    @Test
    public void removeAHubAfterConfirming() throws Exception {
        openDeviceManagement();
        // Delete asks for confirmation first; the positive button confirms. The test then waits
        // for the service to drop the hub and for the list to be redrawn without it.
        app.contextMenu(hubRow(0), R.id.context_menu_delete, null);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the hub removed", () -> app.server.store.devicesOf("acct-1").stream().noneMatch(d -> d.serial.equals(HUB)), 5000);
        app.waitFor("the list redrawn", () -> !app.describe().contains("Home Hub"), 5000);
    }

    /** From Device Management's "Add a Hub" row to the serial entry. */
    private void openAddHub() throws Exception {
        LinearLayout hubs = (LinearLayout) app.current().findViewById(R.id.gateways_list_container);
        // The "Add a Hub" row is the container's last child, after every hub row, so its index is
        // getChildCount() - 1.
        hubs.getChildAt(hubs.getChildCount() - 1).performClick();
        app.waitForActivity(GatewayActivity.class, 5000);
    }

    /** Clears the serial fields and keys a serial in on the hex keypad, then submits it. */
    private void keySerial(String serial) {
        // getOnKeyboardActionListener is protected in KeyboardView, so it is called by reflection
        // to reach the keypad's handler directly.
        KeyboardView.OnKeyboardActionListener keypad = ReflectionHelpers.callInstanceMethod(
                app.current().findViewById(R.id.keyboard_register_gateway), "getOnKeyboardActionListener");
        keypad.onKey(Keyboard.KEYCODE_ALT, null);
        for (char c : serial.toCharArray()) {
            // Each character is passed as its own char code as the primary key code, the same as a
            // keypad key labelled with that character.
            keypad.onKey(c, null);
        }
        app.menu(R.id.submit);
    }

    @Test
    public void addAHubBySerialNamesItThenTeachesIt() throws Exception {
        openDeviceManagement();
        openAddHub();
        // The typed serial is lowercase. The test expects it to be stored uppercased and prefixed,
        // as GW0A12345678, under the signed-in account with the name typed next.
        keySerial("0a12345678");
        app.waitFor("the name entry", () -> app.current().findViewById(R.id.edit_register_gateway_name).isShown(), 8000);
        app.type(R.id.edit_register_gateway_name, "Barn Hub");
        app.tap(R.id.button_right);
        app.waitForActivity(AddDeviceActivity.class, 8000);
        Store.Device hub = app.server.store.device("GW0A12345678");
        assertEquals("acct-1", hub.account);
        assertEquals("Barn Hub", hub.name);
    }

    @Test
    public void serialsTheServiceRefusesAreExplained() throws Exception {
        openDeviceManagement();
        openAddHub();
        keySerial("0A1234");
        // A six-character serial is refused at once with InvalidSizeSerialMessage, so the dialog
        // is read without waiting.
        assertTrue(app.dialogText(), app.dialogText().contains(app.current().getString(R.string.InvalidSizeSerialMessage)));
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // an unknown prefix: the service refuses it (302) and the screen says why
        keySerial("B012345678");
        app.waitFor("the refusal", () -> app.dialogText().contains("is not valid"), 5000);
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After the service refuses the serial, no device with the GW-prefixed serial exists in
        // the store.
        assertNull(app.server.store.device("GWB012345678"));

        // a Wi-Fi hub not yet on a network (311) leads to its Wi-Fi set-up help
        keySerial("30A1B2C3D4");
        app.waitFor("the Wi-Fi hub answer", () -> app.dialogText().contains("Wi-Fi hub"), 5000);
        app.waitFor("the Wi-Fi hub help", () -> app.describe().contains("ProvisioningHelpFragment"), 5000);
        // The Wi-Fi hub answer opens the set-up help instead of registering anything.
        assertNull(app.server.store.device("GW30A1B2C3D4"));
    }

    /** The phone's Wi-Fi joins a network (shadow radio) and says so as the system does. */
    private void joinWifi(String ssid, String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        // The shadow WifiManager now reports this SSID and address as the current connection.
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The app learns of the change through the same broadcast and NetworkInfo extra the system
        // sends when a network connects.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    /**
     * Device Management finds the hub's network (shadow Wi-Fi scan), the user lets the app join it,
     * the phone joins (shadow radio) and, after the app's five seconds, the hub's version leads to the
     * in-app set-up listing the networks the hub sees.
     */
    private void joinTheHubsNetwork() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The scan holds a secured home network and an open one. Only the open one is expected
        // among the discovered devices.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNetwork", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -45, 2412),
                ShadowScanResult.newInstance("MyQ-7C2", "00:11:22:33:44:66", "[ESS]", -40, 2437)));
        // Location permissions and the GPS provider are set before Device Management opens, so
        // they are already in place when the screen starts looking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openDeviceManagement();
        LinearLayout found = (LinearLayout) app.current().findViewById(R.id.discovered_device_container);
        assertEquals("MyQ-7C2", ((TextView) found.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();
        // The positive answer lets the app join the hub's network; joinWifi then reports the phone
        // as connected to it.
        app.answerDialog(DialogInterface.BUTTON_POSITIVE);
        joinWifi("MyQ-7C2", "127.0.0.5");
        // idleMainLooper moves the main looper's clock forward and runs every task that falls due
        // in that window.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        app.waitForActivity(GatewayActivity.class, 5000);
        app.waitFor("the hub's networks", () -> app.describe().contains("HomeNetwork"), 5000);
        // The hub's own network is absent from the list of networks the hub reports.
        assertTrue(app.describe(), !app.describe().contains("MyQ-7C2"));
    }

    /** Picks the home network in the list and answers the password dialog. */
    private void sendHomeNetwork(String password) throws Exception {
        ListView networks = (ListView) app.current().findViewById(R.id.networkListview);
        int home = 0;
        // The position of HomeNetwork in the adapter is found by comparing each item's device
        // name.
        while (!"HomeNetwork".equals(((DeviceStatus) networks.getAdapter().getItem(home)).getDeviceName())) {
            home++;
        }
        // The row view is built fresh from the adapter, and both the position and the id passed
        // are that index.
        networks.performItemClick(networks.getAdapter().getView(home, null, networks), home, home);
        // The pause lets the password dialog fragment be added under the tag "dialog" before it is
        // looked up.
        app.run(300);
        Dialog dialog = ((DialogFragment) ((GatewayActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_security)).setSelection(4);
        ((EditText) dialog.findViewById(R.id.edit_enter_password)).setText(password);
        dialog.findViewById(R.id.button_connect).performClick();
        app.run(300);
    }

    @Test
    public void setUpAWifiHubOnTheHomeNetwork() throws Exception {
        HubDevice hubDevice = new HubDevice(app.server);
        hubDevice.start("127.0.0.1", 80);
        try {
            joinTheHubsNetwork();
            sendHomeNetwork("HomeWifi#1");
            // The hub receiving the serial request shows the app has finished sending the network.
            // By then the stub records HomeNetwork as the network it joined.
            app.waitFor("the hub's serial", () -> hubDevice.getLog().contains("GET /jconnect_serial"), 5000);
            assertEquals("HomeNetwork", hubDevice.getJoined());

            // the hub leaves its own network; the phone is back on the home one when the app looks
            joinWifi("HomeNetwork", "192.168.1.20");
            // A full minute of looper time lets the app's timed checks run after the phone is back
            // on the home network.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            app.waitFor("the registered hub", () -> app.current().findViewById(R.id.connect_success_container).isShown(), 5000);
            app.run(1000); // the user reads the screen while the app refreshes its devices
            app.type(R.id.edit_register_gateway_name, "Garage Wi-Fi Hub");
            app.tap(R.id.button_right);
            app.waitForActivity(HomeTabsActivity.class, 5000);
            // The hub is stored under the serial the stub reports, with the account and the name
            // typed on the success screen.
            Store.Device hub = app.server.store.device(hubDevice.getSerial());
            assertEquals("acct-1", hub.account);
            assertEquals("Garage Wi-Fi Hub", hub.name);
        } finally {
            hubDevice.stop();
        }
    }

    @Test
    public void aHubThatCannotJoinTheNetworkIsNotRegistered() throws Exception {
        HubDevice hubDevice = new HubDevice(app.server);
        hubDevice.start("127.0.0.1", 80);
        try {
            joinTheHubsNetwork();
            // An empty password is refused in the app with NetworkInfo_Empty before anything is
            // sent, so the dialog is read at once.
            sendHomeNetwork("");
            assertEquals(app.current().getString(R.string.NetworkInfo_Empty), app.dialogText());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);

            // A wrong password still reaches the hub. Failure shows only later, as the fail
            // container and a Wi-Fi hub message, and no device is stored.
            sendHomeNetwork("wrong-password");
            app.waitFor("the hub's serial", () -> hubDevice.getLog().contains("GET /jconnect_serial"), 5000);
            joinWifi("HomeNetwork", "192.168.1.20");
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            app.waitFor("the failure", () -> app.current().findViewById(R.id.connect_fail_container).isShown(), 5000);
            assertTrue(app.dialogText(), app.dialogText().contains("Wi-Fi hub"));
            assertNull(app.server.store.device(hubDevice.getSerial()));
        } finally {
            hubDevice.stop();
        }
    }

    @Test
    public void whereIsMySerialNumber() throws Exception {
        openDeviceManagement();
        openAddHub();
        app.tap(R.id.text_register_gateway_find_serial);
        app.waitForActivity(SerialNumHelpActivity.class, 5000);
        // The opener's help shows MyQSerialNumberString. Its no-serial link leads to the
        // compatible devices, and from there back to the register screen.
        app.tap(R.id.include_help_gdo);
        app.waitFor("the opener's help", () -> app.describe().contains("DeviceSpecificHelpFragment"), 5000);
        String help = ((TextView) app.current().findViewById(R.id.textContent)).getText().toString();
        assertTrue(help, help.contains(app.current().getString(R.string.MyQSerialNumberString)));

        app.tap(R.id.text_specifichelp_no_serial_num);
        app.waitFor("the compatible devices", () -> app.describe().contains("MyqCompatibleDeviceHelpFragment"), 5000);
        app.tap(R.id.text_myqhelp_back_to_registration);
        app.waitForActivity(GatewayActivity.class, 5000);
        assertTrue(app.describe(), app.describe().contains("RegisterGatewayFragment"));
    }

    /** With the phone's back camera allowed, opens the add-hub screen's scanner behind the button; returns its camera. */
    private Camera openScanner(int button, Class<? extends Activity> scanner) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric has no cameras until one is added, so camera 0 is registered as facing back
        // before the scanner starts.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openDeviceManagement();
        openAddHub();
        app.tap(button);
        app.waitForActivity(scanner, 5000);
        return cameraShowing();
    }

    /** Lets the app see the phone's back camera and the preview surface come up; returns the open camera. */
    private Camera cameraShowing() throws Exception {
        SurfaceView surface = (SurfaceView) ((ViewGroup) app.current().findViewById(R.id.camera_preview)).getChildAt(0);
        // The app's preview waits for its surface. This delivers surfaceCreated to every callback
        // the app registered on the shadow's fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The scanner keeps its camera inside a cameraSource field, so both are read by
        // reflection.
        Object source = ReflectionHelpers.getField(app.current(), "cameraSource");
        return ReflectionHelpers.getField(source, "camera");
    }

    /** An NV21 preview frame of a hub label: the serial as a Code 128 barcode on white. */
    private static byte[] labelFrame(String serial, int width, int height) throws Exception {
        // The barcode is asked for at three quarters of the frame's width and a third of its
        // height; at 640x480 that is 480x160.
        BitMatrix code = new MultiFormatWriter().encode(serial, BarcodeFormat.CODE_128, width * 3 / 4, height / 3);
        // NV21 stores a full-size luma plane, width * height bytes, followed by interleaved chroma
        // at half that size. 640x480 takes 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xFF is white. The chroma bytes are then set to 0x80, the neutral value, so the
        // frame has no colour.
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The code is centred: a 480-wide code in a 640-wide frame starts 80 pixels in.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules set only luma bytes, at row (top + y) and column left + x,
                    // leaving chroma untouched.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void scanTheHubsBarcodeToAddIt() throws Exception {
        Camera camera = openScanner(R.id.button_left, BarcodeCaptureActivity.class);
        // The preview runs once the surface exists, so frames can be pushed through the preview
        // callback.
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame matches the camera's reported preview size, so the decoder reads it at the
        // dimensions it expects.
        shadowOf(camera).invokePreviewCallback(labelFrame("0B87654321", size.width, size.height));
        app.waitForActivity(GatewayActivity.class, 5000);
        app.waitFor("the name entry", () -> app.current().findViewById(R.id.edit_register_gateway_name).isShown(), 8000);
        // A scanned serial is stored the same way as a typed one: GW plus the code's characters,
        // under acct-1.
        assertEquals("acct-1", app.server.store.device("GW0B87654321").account);
    }

    /** An NV21 preview frame of a hub label printed in text: a heading line and the serial under it. */
    private static byte[] printedLabelFrame(String serial, int width, int height) {
        // A gray image uses one byte per pixel, so its raster lays out exactly like the NV21 luma
        // plane.
        BufferedImage label = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D pen = label.createGraphics();
        pen.setColor(Color.WHITE);
        pen.fillRect(0, 0, width, height);
        pen.setColor(Color.BLACK);
        // The text height is a tenth of the frame's; at 480 lines that is 48 pixels, with
        // baselines at y 192 and 288 and lines starting at x 80.
        pen.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 10));
        pen.drawString("SERIAL NUMBER", width / 8, height * 2 / 5);
        pen.drawString(serial, width / 8, height * 3 / 5);
        pen.dispose();
        byte[] frame = new byte[width * height * 3 / 2];
        // getDataElements copies width * height gray bytes into the start of the array, filling
        // the luma plane.
        label.getRaster().getDataElements(0, 0, width, height, frame);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        return frame;
    }

    @Test
    public void readTheHubsSerialAsTextToAddIt() throws Exception {
        Camera camera = openScanner(R.id.button_right, OCRCaptureActivity.class);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(printedLabelFrame("0B87654321", size.width, size.height));
        // Text recognition gets a longer wait than the barcode scanner.
        app.waitForActivity(GatewayActivity.class, 15000);
        // The serial is split over several fields. The second holds its fifth to seventh
        // characters, "654" of "0B87654321".
        assertEquals("654", ((TextView) app.current().findViewById(R.id.edit_register_gateway_serial2)).getText().toString());
        app.waitFor("the name entry", () -> app.current().findViewById(R.id.edit_register_gateway_name).isShown(), 8000);
        assertEquals("acct-1", app.server.store.device("GW0B87654321").account);
    }
}
