package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.view.GalleryDeviceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cloudstub.Store;

/** Operating devices from their cards on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        Store.travelMillis = 1500;
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    /** The card of a device on the screen in front; in the gallery it is first brought to the middle. */
    static GalleryDeviceView card(AppDriver app, String serial) throws Exception {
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
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static String state(AppDriver app, String serial) throws Exception {
        return ((TextView) card(app, serial).findViewById(R.id.device_state)).getText().toString();
    }

    /** Touches a card's device icon: a tap, or a long press when hold is true. */
    static void touch(AppDriver app, String serial, boolean hold) throws Exception {
        View icon = card(app, serial).findViewById(R.id.device_icon);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        app.run(hold ? 900 : 50);
        icon.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        app.run(500);
    }

    static void waitForState(AppDriver app, String serial, String text, long ms) throws Exception {
        app.waitFor(serial + " showing " + text, () -> state(app, serial).split(" ")[0].equals(text), ms);
    }

    private Object serverState(String serial, String key) {
        return app.server.store.device(serial).state.get(key);
    }

    @Test
    public void tappingDoorsAndGateMovesThemAndTheCardFollows() throws Exception {
        Store.Device cdo = app.server.store.device("CG0000000102");
        // a commercial door on the same hub
        app.server.store.devices.put("CD0000000105", copy(cdo, "CD0000000105", "commercialdooropener", "Shop Door", "closed"));
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");

        for (String serial : new String[]{"CG0000000101", "GT0000000103", "CD0000000105"}) {
            waitForState(app, serial, "Closed", 10000);
            touch(app, serial, false);
            waitForState(app, serial, "Opening", 5000);
            assertEquals("opening", serverState(serial, "door_state"));
            waitForState(app, serial, "Open", 15000);
            assertEquals("open", serverState(serial, "door_state"));
        }
        touch(app, "CG0000000101", false);
        waitForState(app, "CG0000000101", "Closing", 5000);
        waitForState(app, "CG0000000101", "Closed", 15000);
        assertEquals("closed", serverState("CG0000000101", "door_state"));
    }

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
    public void probe() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        Gallery gallery = (Gallery) app.current().findViewById(R.id.pagegallery_gallery_device_container);
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            Device d = (Device) gallery.getAdapter().getItem(i);
            System.out.println("ITEM " + d.getConnectServerDeviceId() + " " + texts(card(app, d.getConnectServerDeviceId())));
        }
    }
}
