/*
 * Drives the app through an AppDriver against the test server to check three camera areas: a
 * camera's event list with its thumbnail and clip playback, the camera info screen's rename and
 * delete, and partner accounts, whose cards are linked, launched and unlinked and whose camera and
 * zone notification switches are toggled. openCamera and openNest each sign in and walk to a
 * screen, then hand the driver to the test, which closes it in its finally block. The server's
 * store and its CameraRoutes part hold the records that UI actions change, and the tests assert on
 * them after each action. Helpers find views in the front window by their exact visible text, and
 * reflection reaches the fragment's media player.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.iv_cameras.CameraMainFragment;
import com.veldetro.myq.features.iv_cameras.DSActivity;
import com.veldetro.myq.features.iv_cameras.player.VideoPlayer;
import com.veldetro.myq.features.places.adddevice.SerialNumberFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** Cameras: a camera's events with thumbnails and clips, camera info; Nest cameras; partner accounts. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    /** Signs in and opens the Garage Camera's screen from its event in the drawer's History. */
    private static AppDriver openCamera() throws Exception {
        // The driver returned here is owned by the calling test, which must close it.
        AppDriver app = new AppDriver();
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("history");
        app.waitFor("the events", () -> {
            ListView l = (ListView) app.current().findViewById(R.id.events_list);
            return l != null && l.getAdapter().getCount() > 0;
        }, 15000);
        ListView history = (ListView) app.current().findViewById(R.id.events_list);
        // Rows are built from the adapter rather than read from the on-screen children, so an
        // event further down than the screen shows is still found. The first row whose texts
        // contain the camera name is clicked and the loop stops. If no row matches, nothing is
        // clicked and the wait for DSActivity below fails.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            View row = history.getAdapter().getView(i, null, history);
            if (AppDriver.texts(row).toString().contains("Garage Camera")) {
                row.performClick();
                break;
            }
        }
        app.waitForActivity(DSActivity.class, 5000);
        // The list must have laid out at least one child, not just have an adapter, because the
        // tests go on to read getChildAt(0).
        app.waitFor("the camera's events", () -> {
            ListView l = (ListView) app.current().findViewById(R.id.drops_view);
            return l.getAdapter() != null && l.getChildCount() > 0;
        }, 15000);
        return app;
    }

    @Test
    public void cameraEventsListWithThumbnailsAndAClipPlays() throws Exception {
        AppDriver app = openCamera();
        try {
            ListView drops = (ListView) app.current().findViewById(R.id.drops_view);
            StringBuilder titles = new StringBuilder();
            // The texts of every row are gathered so that a failed assertion prints all the titles
            // the list held.
            for (int i = 0; i < drops.getAdapter().getCount(); i++) {
                titles.append(AppDriver.texts(drops.getAdapter().getView(i, null, drops)));
            }
            assertEquals(3, drops.getAdapter().getCount());
            assertTrue(titles.toString(), titles.toString().contains("Motion Detected"));
            // describe() reports the screen's content, where the title shows the camera name in
            // capitals.
            assertTrue(app.describe().contains("GARAGE CAMERA"));
            // the thumbnail, fetched from the server through the app's Glide request manager, is shown
            View first = drops.getChildAt(0);
            // The wait polls the first row's ImageView until its drawable is a GifDrawable, which
            // Glide produces only after decoding the GIF it fetched. A placeholder image does not
            // pass.
            app.waitFor("the thumbnail", () -> ((ImageView) first.findViewById(R.id.image_camera_event_item_thumbnail))
                    .getDrawable() instanceof GifDrawable, 10000);
            assertTrue(app.server.getLog().contains("GET /media/camera-thumb.gif"));

            // the clip plays: Robolectric's media player stands in for the decoder, the display gives the surface
            String clip = app.server.getBaseUrl() + "/media/camera-clip.mp4";
            // MediaInfo(1000, 10) gives the clip a 1000 ms duration and a 10 ms preparation delay.
            // The shadow player only prepares data sources that have info registered, so the
            // clip's URL is registered before the tap that sets it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 10));
            // The position passed is getFirstVisiblePosition(), which is the adapter position of
            // child 0, so the click matches the row that was just checked.
            drops.performItemClick(first, drops.getFirstVisiblePosition(), 0);
            TextureView video = (TextureView) app.current().findViewById(R.id.videoViewDropLive);
            assertEquals(View.VISIBLE, video.getVisibility());
            // Robolectric never creates a real surface, so the test calls the listener itself with
            // a 320x240 texture. Playback starts from this callback.
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            // 300 ms is well past the 10 ms preparation delay, so the player has been prepared and
            // started before it is inspected.
            app.run(300);
            MediaPlayer player = player(app);
            assertTrue(player.isPlaying());
            assertEquals(DataSource.toDataSource(clip), shadowOf(player).getDataSource());
        } finally {
            app.close();
        }
    }

    /**
     * Reads the private videoPlayer field of CameraMainFragment by reflection, taking the instance
     * from the fragment tagged "main_drop_activity" in the front activity. If no fragment has that
     * tag, f.get(null) throws a NullPointerException, because the field is an instance field.
     */
    private static MediaPlayer player(AppDriver app) throws Exception {
        Field f = CameraMainFragment.class.getDeclaredField("videoPlayer");
        f.setAccessible(true);
        Object main = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("main_drop_activity");
        return ((VideoPlayer) f.get(main)).getMediaPlayer();
    }

    @Test
    public void cameraInfoShowsTheSerialRenamesAndRemovesTheCamera() throws Exception {
        AppDriver app = openCamera();
        try {
            // The info screen counts as open once describe() names SerialNumberFragment's class.
            // The camera's serial must then be shown on it.
            app.menu(R.id.camera_settings);
            app.waitFor("the camera info", () -> app.describe().contains(SerialNumberFragment.class.getName()), 5000);
            assertTrue(app.describe(), app.describe().contains("CM0000000301"));

            // A name made only of spaces is refused. The alert shows the empty-name message, and
            // the server's record still holds the old name, so no rename reached the server.
            app.type(R.id.edit_deviceedit_device_name, "  ");
            app.tap(R.id.button_right);
            app.run(200);
            assertEquals(app.current().getString(R.string.EmptyDeviceNameErrorMessage), shownMessage());
            assertEquals("Garage Camera", app.server.store.device("CM0000000301").name);

            // A valid name is saved on the server and comes back on the screen in capitals.
            app.type(R.id.edit_deviceedit_device_name, "Side Camera");
            app.tap(R.id.button_right);
            app.waitFor("the new name", () -> app.describe().contains("SIDE CAMERA"), 10000);
            assertEquals("Side Camera", app.server.store.device("CM0000000301").name);

            // Settings are opened again, and 300 ms pass before the delete item is chosen. The
            // positive dialog button confirms, and the wait ends once the server's store no longer
            // has the serial.
            app.menu(R.id.camera_settings);
            app.run(300);
            app.menu(R.id.delete_device);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the camera removed", () -> app.server.store.device("CM0000000301") == null, 10000);
        } finally {
            app.close();
        }
    }

    /**
     * Returns null when no alert dialog has been shown. Otherwise it returns the latest alert's
     * message passed through String.valueOf.
     */
    private static String shownMessage() {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Taps the view showing a text (or its nearest clickable parent) on the screen in front. */
    private static void tapText(AppDriver app, String text) {
        // Climbs from the matching view to its first clickable ancestor, because a label is often
        // not clickable while its row is. If no ancestor is clickable, the top view reached is
        // clicked.
        View v = findText(app.current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("No " + text + " on " + app.describe());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Searches depth-first in child order and returns the first view whose whole text equals the
     * given text. A view that is INVISIBLE or GONE is skipped along with its entire subtree.
     */
    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * With the "\\A" delimiter (start of input), next() returns the whole body as one UTF-8
     * string. An empty body makes next() throw NoSuchElementException.
     */
    private static String fetch(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Returns null while the front screen has no partner gallery, so callers check for null before
     * using it.
     */
    private static android.widget.Gallery gallery(AppDriver app) {
        return (android.widget.Gallery) app.current().findViewById(R.id.gallery_acctlinking_partners);
    }

    /** Brings a partner's card to the front of the gallery and taps one of its buttons. */
    private static void tapPartnerButton(AppDriver app, int position, int button) throws Exception {
        // After setSelection, 300 ms of run time lets the gallery lay out the chosen card so that
        // getSelectedView returns it. The button is looked up inside that card because every card
        // uses the same button IDs.
        gallery(app).setSelection(position);
        app.run(300);
        View card = gallery(app).getSelectedView();
        card.findViewById(button).performClick();
    }

    @Test
    public void partnersListLinkThroughTheAuthorisationPageLaunchGetAppAndUnlink() throws Exception {
        AppDriver app = new AppDriver();
        try {
            cloudstub.CameraRoutes partners = app.server.part(cloudstub.CameraRoutes.class);
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("partners");
            // Four cards are expected. The test uses positions 0 to 3 below, one for each partner
            // case.
            app.waitFor("the partners", () -> gallery(app) != null && gallery(app).getAdapter() != null
                    && gallery(app).getAdapter().getCount() == 4, 15000);

            // link Car Connect: the server's authorisation page opens in the app's web view
            tapPartnerButton(app, 1, R.id.button_acctpartners_link);
            // Linking the card at position 1 must open the web view activity, pointed at the
            // server's authorisation path.
            app.waitForActivity(com.veldetro.myq.activity.WebViewFragmentActivity.class, 10000);
            android.webkit.WebView web = (android.webkit.WebView) app.current().findViewById(R.id.fragment_webview_webview);
            String page = shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.startsWith(app.server.getBaseUrl() + "/partner/authorize/"));
            // Robolectric's web view loads nothing: the test fetches the page and follows its Allow link as the browser would
            String html = fetch(page);
            // The first href on the page is taken as the Allow link. It is relative, so it is
            // appended to the server's base URL.
            java.util.regex.Matcher allow = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(html);
            assertTrue(html, allow.find());
            String complete = app.server.getBaseUrl() + allow.group(1);
            // The app's WebViewClient sees the completion URL first. Only if it does not take over
            // loading does the test fetch the URL itself, as the web view would, so the server
            // records the link either way.
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, complete)) {
                fetch(complete);
            }
            app.waitForActivity(com.veldetro.myq.activity.HomeTabsActivity.class, 5000);
            assertTrue(partners.partners.get(7).getJSONArray("pairedAccounts").toString().contains("acct-1"));
            // Each poll selects position 1 again before reading the card, since the gallery can
            // rebuild its cards after the link. A linked card shows its Unlink button.
            app.waitFor("Car Connect linked", () -> {
                gallery(app).setSelection(1);
                View card = gallery(app).getSelectedView();
                return card != null && card.findViewById(R.id.button_acctpartners_unlink).getVisibility() == View.VISIBLE;
            }, 10000);

            // a partner without an app of its own opens its site; one whose app is missing opens the store
            tapPartnerButton(app, 2, R.id.button_acctpartners_launch);
            // The card at position 2 opens the partner's site on the server, and the card at
            // position 3 opens a store page. In each case the checked intent is the newest entry
            // in outside.
            app.current();
            assertEquals(app.server.getBaseUrl() + "/partner/site/9", app.outside.get(app.outside.size() - 1).getDataString());
            tapPartnerButton(app, 3, R.id.button_acctpartners_getapp);
            app.current();
            assertEquals("market://details?id=com.example.parceldrop", app.outside.get(app.outside.size() - 1).getDataString());

            // unlink Nest after the confirmation
            tapPartnerButton(app, 0, R.id.button_acctpartners_unlink);
            // After confirming the unlink at position 0, the server's partner record 5 loses the
            // account, and the partner camera NC0000000201 leaves the server's store.
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("Nest unlinked", () -> !partners.partners.get(5).getJSONArray("pairedAccounts").toString().contains("acct-1"), 10000);
            assertNull(app.server.store.device("NC0000000201"));
            app.waitFor("Nest's card offering Link", () -> {
                gallery(app).setSelection(0);
                View card = gallery(app).getSelectedView();
                return card != null && card.findViewById(R.id.button_acctpartners_link).getVisibility() == View.VISIBLE;
            }, 10000);
        } finally {
            app.close();
        }
    }

    /** The notification switch on the Nest list's row showing a camera or zone name. */
    private static android.widget.CompoundButton nestSwitch(AppDriver app, String name) {
        // Scans only the rows the list has laid out, not the adapter, so the row must be on
        // screen. The switch comes from the first row holding the exact text. If there is none,
        // the error shows what the screen holds.
        android.view.ViewGroup list = (android.view.ViewGroup) app.current().findViewById(R.id.list_device);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (findText(row, name) != null) {
                return (android.widget.CompoundButton) row.findViewById(R.id.motion_notification);
            }
        }
        throw new AssertionError("No row " + name + " on " + app.describe());
    }

    private static AppDriver openNest() throws Exception {
        AppDriver app = new AppDriver();
        // The two partner features are added to the server's full feature set before launch, so
        // they are in effect when the app signs in.
        app.server.setFeatures(cloudstub.CloudServer.ALL_FEATURES + ",partner_linking,partner_management");
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.manageDevices();
        app.waitFor("the linked Nest", () -> findText(app.current().getWindow().getDecorView(), "Nest Nest Home") != null, 10000);
        tapText(app, "Nest Nest Home");
        // The wait ends once the device list exists and has a row whose text is exactly the
        // camera's name.
        app.waitFor("the Nest cameras", () -> app.current().findViewById(R.id.list_device) != null
                && findText(app.current().findViewById(R.id.list_device), "Driveway Cam") != null, 10000);
        return app;
    }

    @Test
    public void nestCameraAndZoneNotificationsSwitchAndTheNestAccountUnlinks() throws Exception {
        AppDriver app = openNest();
        try {
            cloudstub.CameraRoutes cams = app.server.part(cloudstub.CameraRoutes.class);
            // The camera's JSON record is read again inside the waits below, so they pass only
            // when the server changes this same object.
            org.json.JSONObject camera = cams.nest.get("NC0000000201");
            // the camera's row opens its zones; a zone's switch turns its notifications on
            tapText(app, "Driveway Cam");
            // Tapping the camera row lays out its zones in the same list. The Porch zone starts
            // switched off.
            app.waitFor("the zones", () -> findText(app.current().findViewById(R.id.list_device), "Porch") != null, 5000);
            assertTrue(!nestSwitch(app, "Porch").isChecked());
            nestSwitch(app, "Porch").performClick();
            // The zone checked on the server is zone-2, whose notifications_enabled must turn
            // true.
            app.waitFor("the zone switched on", () -> camera.getJSONObject("zones").getJSONObject("zone-2")
                    .getBoolean("notifications_enabled"), 10000);
            // the camera's switch turns all its notifications off
            nestSwitch(app, "Driveway Cam").performClick();
            // Once the server shows the camera off, 300 ms let the list redraw before the camera
            // switch itself must read unchecked.
            app.waitFor("the camera switched off", () -> !camera.getBoolean("notifications_enabled"), 10000);
            app.run(300);
            assertTrue(!nestSwitch(app, "Driveway Cam").isChecked());

            // Unlinking from this screen clears the account from partner record 5, then closes
            // back to HomeTabsActivity.
            app.tap(R.id.unlink_Account);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("Nest unlinked", () -> !cams.partners.get(5).getJSONArray("pairedAccounts").toString().contains("acct-1"), 10000);
            app.waitFor("the Nest screen closed", () -> app.current() instanceof com.veldetro.myq.activity.HomeTabsActivity, 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void aNestSwitchTheServerRefusesTurnsBackAndShowsTheError() throws Exception {
        AppDriver app = openNest();
        try {
            org.json.JSONObject camera = app.server.part(cloudstub.CameraRoutes.class).nest.get("NC0000000201");
            // With the server stopped, the switch's request fails. An alert must be showing, the
            // switch must be back on, and the server's record must still be enabled.
            app.server.stop();
            nestSwitch(app, "Driveway Cam").performClick();
            app.waitFor("the error", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
            app.run(300);
            assertTrue(nestSwitch(app, "Driveway Cam").isChecked());
            assertTrue(camera.getBoolean("notifications_enabled"));
        } finally {
            app.close();
        }
    }
}
