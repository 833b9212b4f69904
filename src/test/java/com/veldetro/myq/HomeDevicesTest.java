/*
 * Tests the home screen's device views, device renaming and removal, the drawer and the banners,
 * driving the app through AppDriver against a stub cloud server. A fresh driver is made in @Before
 * after setting the static Store.travelMillis, and it is closed in @After, so each test starts
 * from the stub's default store. Tests sign in, switch between gallery, list and hub pages with
 * menu items, and check both the widgets and the server's store. The card, texts and touch helpers
 * are shared with DeviceControlTest.
 */
package com.veldetro.myq;

import static com.veldetro.myq.DeviceControlTest.card;
import static com.veldetro.myq.DeviceControlTest.texts;
import static com.veldetro.myq.DeviceControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.migrateusers.MigrateUsersActivity;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.features.splashscreen.MultiuserOnboardingActivity;
import com.veldetro.myq.features.places.DeviceGalleryFragment;
import com.veldetro.myq.features.places.DeviceListFragment;
import com.veldetro.myq.features.places.DevicesPagerFragment;
import com.veldetro.myq.features.places.ManagePlacesFragment;
import com.veldetro.myq.features.places.adddevice.DeviceDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;
import cloudstub.Store;

/** The home screen's device views, renaming and removing a device, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeDevicesTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // A static field, so it is set again before every test and before the driver is created.
        Store.travelMillis = 1500;
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.close();
    }

    private Fragment places() {
        // The cast assumes the home tabs activity is current and fails otherwise.
        return ((HomeTabsActivity) app.current()).getSupportFragmentManager().findFragmentByTag("places");
    }

    /** The drawer's Devices entry; the multi-user device tips shown the first time are skipped. */
    private void openPlaces() throws Exception {
        // The tips screen may or may not appear, so it is skipped only when present, and the test
        // then waits to be back on the home tabs.
        app.drawer("places");
        app.run(300);
        if (app.current() instanceof MultiuserOnboardingActivity) {
            app.tap(R.id.button_mu_onboarding_skip);
        }
        app.waitForActivity(HomeTabsActivity.class, 5000);
    }

    private String screen() {
        return app.describe();
    }

    @Test
    public void devicesShowAsGalleryListAndHubPages() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        assertTrue(places() instanceof DeviceGalleryFragment);
        Gallery gallery = (Gallery) app.current().findViewById(R.id.pagegallery_gallery_device_container);
        // Six devices, the number the default store holds.
        app.waitFor("the devices", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 6, 10000);
        assertTrue(texts(card(app, "GT0000000103")), texts(card(app, "GT0000000103")).contains("Front Gate"));

        // The grid_view item switches to the list fragment.
        app.menu(R.id.grid_view);
        app.waitFor("the list view", () -> places() instanceof DeviceListFragment && screen().contains("Right Door"), 5000);
        ListView list = (ListView) app.current().findViewById(R.id.devices_view);
        assertEquals(6, list.getAdapter().getCount());
        // a row opens on a tap and offers the device's action; the action runs the device's command
        View row = list.getChildAt(1);
        row.findViewById(R.id.layout_devicelist_swipe_row).performClick();
        TextView action = (TextView) row.findViewById(R.id.text_devicelist_swipe_control);
        app.waitFor("the row's action", () -> {
            // the row slides open as frames are drawn
            list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            return "Close Door".equals(action.getText().toString());
        }, 3000);
        action.performClick();
        // The command's effect is checked in the server's store, not on screen.
        app.waitFor("the door closing", () -> "closed".equals(app.server.store.device("CG0000000102").state.get("door_state")), 10000);

        app.menu(R.id.device_view);
        app.waitFor("the hub pages", () -> places() instanceof DevicesPagerFragment && screen().contains("Left Door"), 5000);
        // one page per hub or Nest structure that has devices
        ViewPager pager = (ViewPager) app.current().findViewById(R.id.pager);
        // Two pages for the default store's devices.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(screen(), screen().contains(app.current().getString(R.string.Hub_Name, "Home Hub")));

        // a change on the server reaches the screen with the next refresh
        synchronized (app.server.store) {
            app.server.store.device("LP0000000104").name = "Garden Lamp";
        }
        // Reopening the devices entry brings the next refresh; the wait allows 15 s for the new
        // name.
        openPlaces();
        app.waitFor("the new name", () -> places() instanceof DevicesPagerFragment && screen().contains("Garden Lamp"), 15000);
    }

    @Test
    public void anEmptyAccountSaysSoAndLeadsToDeviceManagement() throws Exception {
        // Emptied before launch, so the first load already finds no devices.
        app.server.store.devices.clear();
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.waitFor("the empty message", () -> app.current().findViewById(R.id.empty_devices_container).isShown(), 10000);
        assertTrue(app.current().findViewById(R.id.add_new_device).isShown());
        app.tap(R.id.add_new_device);
        app.waitFor("device management", () -> ((HomeTabsActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("manage_devices") instanceof ManagePlacesFragment, 5000);
    }

    @Test
    public void longPressRenamesAndDetailMenuRemovesADevice() throws Exception {
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        // The true argument makes the touch a long press, which opens the device's details.
        touch(app, "GT0000000103", true);
        app.waitForActivity(AddDeviceActivity.class, 5000);
        assertTrue(screen(), screen().contains(DeviceDetailFragment.class.getName()));
        EditText name = (EditText) app.current().findViewById(R.id.edit_deviceedit_device_name);
        assertEquals("Front Gate", name.getText().toString());

        // A name of spaces alone is refused with an error dialog, and the server keeps the old
        // name.
        app.type(R.id.edit_deviceedit_device_name, "   ");
        app.tap(R.id.button_right);
        app.run(300);
        assertEquals(app.current().getString(R.string.EmptyDeviceNameErrorMessage), app.dialogText());
        assertEquals("Front Gate", app.server.store.device("GT0000000103").name);
        app.answer(DialogInterface.BUTTON_POSITIVE);

        app.type(R.id.edit_deviceedit_device_name, "Drive Gate");
        app.tap(R.id.button_right);
        // Saving returns to the home tabs, and the server already holds the new name when that
        // screen is back.
        app.waitForActivity(HomeTabsActivity.class, 5000);
        assertEquals("Drive Gate", app.server.store.device("GT0000000103").name);
        app.waitFor("the new name", () -> texts(card(app, "GT0000000103")).contains("Drive Gate"), 15000);

        touch(app, "GT0000000103", true);
        app.waitForActivity(AddDeviceActivity.class, 5000);
        app.menu(R.id.delete_device);
        app.run(200);
        // The confirmation names the device by its new name.
        assertTrue(app.dialogText(), app.dialogText().contains("Drive Gate"));
        app.answer(DialogInterface.BUTTON_POSITIVE);
        app.waitForActivity(HomeTabsActivity.class, 5000);
        assertNull(app.server.store.device("GT0000000103"));
        Gallery gallery = (Gallery) app.current().findViewById(R.id.pagegallery_gallery_device_container);
        // Five devices: the six from the store minus the removed gate.
        app.waitFor("the gallery without the gate", () -> gallery.getAdapter().getCount() == 5, 15000);
        assertFalse(screen(), screen().contains("Drive Gate"));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackAsksBeforeLeaving() throws Exception {
        app.launch();
        HomeTabsActivity home = app.signIn("owner@example.com", "Garage#2024");
        // Each pair is a drawer key and the simple name of the fragment it should show.
        String[][] entries = {
                {"history", "EventHistoryFragment"},
                {"manage_devices", "ManagePlacesFragment"},
                {"manage_users", "ManageUsersFragment"},
                {"partners", "AccountLinkingFragment"},
                {"alerts", "AlertsSplitFragment"},
                {"Schedule", "ScheduleListFragment"},
                {"help", "HelpTabFragment"},
        };
        for (String[] entry : entries) {
            app.drawer(entry[0]);
            app.run(300);
            // Prefixing a dot matches the end of the fragment's qualified class name, not just any
            // text that contains the name.
            assertTrue(entry[0] + ": " + screen(), screen().contains("." + entry[1]));
        }
        openPlaces();
        assertTrue(screen(), places() instanceof DeviceGalleryFragment);
        // The first back press keeps the activity open; only the second one finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bannersLeadToTheShopAndToTheMigration() throws Exception {
        // Adding this feature flag to the full feature list turns the migration banner on.
        app.server.setFeatures(CloudServer.ALL_FEATURES + ",final_release_assurelink_migration");
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        View banner = app.current().findViewById(R.id.migration_banner);
        View minimized = app.current().findViewById(R.id.migration_banner_minimized);
        assertTrue(banner.isShown());
        // Collapse and expand switch which of the two banner views is shown.
        app.tap(R.id.button_collapse);
        assertTrue(minimized.isShown() && !banner.isShown());
        app.tap(R.id.button_expand);
        assertTrue(banner.isShown() && !minimized.isShown());
        app.tap(R.id.button_initialize_transfer);
        MigrateUsersActivity migrate = app.waitForActivity(MigrateUsersActivity.class, 10000);
        // The migration screen must receive the has_myq_account extra.
        assertTrue(migrate.getIntent().hasExtra("has_myq_account"));
        // Finishing it must return the app to the home tabs.
        migrate.finish();
        app.waitForActivity(HomeTabsActivity.class, 5000);

        assertTrue(app.current().findViewById(R.id.include_gallery_new_product_banner).isShown());
        app.tap(R.id.shop_button);
        app.current();
        // The shop button sends an outside intent carrying the product page; it is the first
        // intent recorded, and the banner is hidden after the tap.
        assertEquals("http://www.retailer.example/plug-in-remote-light-control", app.outside.get(0).getDataString());
        assertFalse(app.current().findViewById(R.id.include_gallery_new_product_banner).isShown());
    }
}
