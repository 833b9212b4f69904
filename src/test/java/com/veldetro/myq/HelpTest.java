/*
 * Tests, from the home screen, the help list and the server addresses its rows open, the support
 * screen's call and e-mail, the CMS variant of the document links, the rating prompt's timing, and
 * push registration and notification taps. Each test makes its own AppDriver and closes it in
 * finally. The rating tests steer AppRater by writing its shared preferences directly, then call
 * appLaunched and check the latest dialog. Helpers read dialogs through Robolectric's
 * ShadowDialog, read intents sent to other apps from app.outside, and answer the call permission
 * by calling the activity's result callback.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.analytics.AppRater;
import com.veldetro.myq.features.help.SupportActivity;
import com.veldetro.myq.features.iv_cameras.DSActivity;
import com.veldetro.myq.features.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloudstub.ProfileRoutes;

/** Help and support, the rating prompt and push notifications, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static final String OWNER = "owner@example.com";
    private static final String PASSWORD = "Garage#2024";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms in one day, used to back-date the rating preferences.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void helpListsTheDocumentsAndOpensTheAddressesTheServerGives() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn(OWNER, PASSWORD);
            openDrawer(app, "help");
            ListView list = app.current().findViewById(R.id.list);
            app.waitFor("the help list", () -> list.getAdapter() != null, 5000);
            // Items are turned into strings with String.valueOf, and the fixed order is checked
            // through the list's toString form.
            assertEquals("[User's Guide, FAQ, Support, License and Terms of Use, Privacy Statement]", items(list).toString());
            assertEquals("Garage Door Ver. 3.123.18.32343",
                    ((TextView) app.current().findViewById(R.id.text_help_app_version)).getText().toString());

            // Each index matches a list row. The null at index 2 is the Support row, which opens
            // an activity rather than a page, so it is skipped here and clicked after the loop.
            String[] names = {"UsersGuideURL", "FAQURL", null, "LicenseAndTermsURL", "PrivacyStatementURL"};
            for (int i = 0; i < names.length; i++) {
                if (names[i] == null) {
                    continue;
                }
                click(list, i);
                // opened is the expected size after this click, so each click must add exactly one
                // intent. The newest intent is at opened - 1.
                final int opened = app.outside.size() + 1;
                app.waitFor(names[i], () -> app.outside.size() == opened, 5000);
                Intent page = app.outside.get(opened - 1);
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals(app.server.getBaseUrl() + "/content/" + names[i], page.getDataString());
            }
            click(list, 2);
            app.waitForActivity(SupportActivity.class, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void supportCallsAndMailsTheServersNumberAndAddress() throws Exception {
        AppDriver app = new AppDriver();
        try {
            SupportActivity support = openSupport(app);
            app.tap(R.id.call_tech_support);
            // The call waits for a permission request. Once answerPermission grants CALL_PHONE, a
            // dial intent carries the server's number.
            app.waitFor("the permission request", () -> shadowOf(support).getLastRequestedPermission() != null, 5000);
            answerPermission(support, PackageManager.PERMISSION_GRANTED);
            Intent dial = sent(app, Intent.ACTION_DIAL);
            assertEquals("tel:1-800-555-0199", dial.getDataString());

            app.tap(R.id.email_liftmaster);
            // The e-mail is an ACTION_SEND intent whose recipient array and subject come from the
            // server and from a string resource.
            app.waitFor("the e-mail", () -> sent(app, Intent.ACTION_SEND) != null, 5000);
            Intent mail = sent(app, Intent.ACTION_SEND);
            assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(support.getString(R.string.craftsman_SupportEmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            app.close();
        }
    }

    @Test
    public void supportDialsNothingWithoutThePermissionAndReportsAnOutage() throws Exception {
        AppDriver app = new AppDriver();
        try {
            SupportActivity support = openSupport(app);
            app.tap(R.id.call_tech_support);
            app.waitFor("the permission request", () -> shadowOf(support).getLastRequestedPermission() != null, 5000);
            // After a denial, 300 ms pass with no dial intent. With the server then stopped, the
            // e-mail tap shows the no-network error and sends nothing, so the e-mail depends on a
            // server reply.
            answerPermission(support, PackageManager.PERMISSION_DENIED);
            app.run(300);
            assertNull(sent(app, Intent.ACTION_DIAL));

            app.server.stop();
            app.tap(R.id.email_liftmaster);
            app.waitFor("the error", () -> dialogText().contains(support.getString(R.string.NoNetworkError)), 10000);
            assertNull(sent(app, Intent.ACTION_SEND));
        } finally {
            app.close();
        }
    }

    @Test
    public void cmsContentAsksForItsOwnDocuments() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The cms_content feature is added to the server's current set, and the licence row
            // (index 3) must then open the Cms-prefixed address.
            app.server.setFeatures(app.server.getFeatures() + ",cms_content");
            app.launch();
            app.signIn(OWNER, PASSWORD);
            openDrawer(app, "help");
            ListView list = app.current().findViewById(R.id.list);
            app.waitFor("the help list", () -> list.getAdapter() != null, 5000);
            click(list, 3);
            app.waitFor("the licence", () -> app.outside.size() == 1, 5000);
            assertEquals(app.server.getBaseUrl() + "/content/CmsLicenseAndTermsURL", app.outside.get(0).getDataString());
        } finally {
            app.close();
        }
    }

    @Test
    public void ratingPromptComesAfterEnoughLaunchesAndDays() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Nine launches and a first launch 8 days back, at the current version, are stored
            // first. Signing in counts a tenth launch, and the prompt shows.
            SharedPreferences rater = rater();
            rater.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY)
                    .putInt("versioncode", versionCode()).commit();
            app.launch();
            HomeTabsActivity home = app.signIn(OWNER, PASSWORD);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertNotNull(prompt);
            assertTrue(prompt.isShowing());
            // Rating closes the prompt, opens the store page for the app's own package and sets
            // rateclicked. launch_count reads 10, which confirms the launch was counted.
            prompt.findViewById(R.id.text_appirater_rate).performClick();
            assertFalse(prompt.isShowing());
            app.current();
            assertEquals("market://details?id=" + home.getPackageName(), app.outside.get(0).getDataString());
            assertTrue(rater.getBoolean("rateclicked", false));
            assertEquals(10, rater.getLong("launch_count", 0));
        } finally {
            app.close();
        }
    }

    @Test
    public void ratingPromptWaitsForLaunchesDaysAndTheReminder() throws Exception {
        AppDriver app = new AppDriver();
        try {
            SharedPreferences rater = rater();
            long now = System.currentTimeMillis();
            // Twenty launches but only 6 days: no prompt. Later, 30 days but a reminder 2 days
            // back: none. A reminder 4 days back with a different versioncode: none, since a new
            // version counts again. Restoring the version and 20 launches finally brings the
            // prompt.
            rater.edit().putLong("launch_count", 20).putLong("date_firstlaunch", now - 6 * DAY)
                    .putInt("versioncode", versionCode()).commit();
            app.launch();
            HomeTabsActivity home = app.signIn(OWNER, PASSWORD);
            assertNull("too few days", showing());

            // enough days, but reminded two days ago
            rater.edit().putLong("date_firstlaunch", now - 30 * DAY).putLong("date_reminder_pressed", now - 2 * DAY).commit();
            AppRater.appLaunched(home);
            assertNull("reminded too recently", showing());

            // a new version starts counting launches again
            rater.edit().putLong("date_reminder_pressed", now - 4 * DAY).putInt("versioncode", versionCode() + 1).commit();
            AppRater.appLaunched(home);
            assertNull("new version", showing());
            rater.edit().putInt("versioncode", versionCode()).putLong("launch_count", 20).commit();
            AppRater.appLaunched(home);
            Dialog prompt = showing();
            assertNotNull(prompt);

            // feedback mails the team and ends the prompts
            prompt.findViewById(R.id.text_appirater_feedback).performClick();
            // Feedback goes through a chooser whose EXTRA_INTENT holds a mailto intent. After
            // that, a further appLaunched shows no prompt.
            app.current();
            Intent chooser = app.outside.get(0);
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto", mail.getScheme());
            assertEquals("feedback@support.example", mail.getData().getSchemeSpecificPart());
            AppRater.appLaunched(home);
            assertNull("after feedback", showing());
        } finally {
            app.close();
        }
    }

    @Test
    public void homeRegistersThePhoneForPushAndANotificationOpensItsScreen() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn(OWNER, PASSWORD);
            // The server keys push registrations by the device UUID from settings. The wait ends
            // once one exists, and it must name the owner, the Android platform and a non-empty
            // token.
            String uuid = AppServices.getSettingsHelper().getDeviceUuid();
            ProfileRoutes profiles = app.server.part(ProfileRoutes.class);
            app.waitFor("the push registration", () -> profiles.pushRegistration(uuid) != null, 10000);
            ProfileRoutes.PushRegistration registration = profiles.pushRegistration(uuid);
            assertEquals(OWNER, registration.email);
            assertEquals("Android", registration.platform);
            assertFalse(registration.deviceToken.isEmpty());

            // a door notification tapped: the home screen with that door in front
            Context context = RuntimeEnvironment.getApplication();
            // The door notification's extras start HomeTabsActivity. The wait ends when the
            // gallery's selected item is the Device with that serial.
            Bundle door = new Bundle();
            door.putBoolean("Notification_Received", true);
            door.putString("Notification_AccountId", "acct-1");
            door.putInt("Notification_MyQDeviceId", 1003);
            door.putString("Notification_DeviceId", "CG0000000102");
            context.startActivity(new Intent(context, HomeTabsActivity.class).putExtras(door)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            app.waitFor("the notified door", () -> {
                android.widget.AdapterView<?> gallery = app.current().findViewById(R.id.pagegallery_gallery_device_container);
                Object item = gallery == null ? null : gallery.getSelectedItem();
                return item instanceof com.veldetro.myq.alerts.Device
                        && "CG0000000102".equals(((com.veldetro.myq.alerts.Device) item).getSerialNumber());
            }, 10000);

            // a motion notification tapped: the camera screen of its device
            tapMotionNotification();
            // The motion notification opens the camera screen with the device ID still in its
            // intent, and makes acct-1 the active account.
            DSActivity camera = app.waitForActivity(DSActivity.class, 10000);
            assertEquals("CM0000000301", camera.getIntent().getStringExtra("Notification_DeviceId"));
            assertEquals("acct-1", AppServices.getSettingsHelper().getActiveAccountId());

            // tapped once the process has ended, with no session: the camera screen comes after the login
            app.newProcess();
            tapMotionNotification();
            app.waitForActivity(LoginActivity.class, 10000);
            app.type(R.id.username, OWNER);
            app.type(R.id.password, PASSWORD);
            app.tap(R.id.login_button);
            camera = app.waitForActivity(DSActivity.class, 15000);
            assertEquals("CM0000000301", camera.getIntent().getStringExtra("Notification_DeviceId"));
        } finally {
            app.close();
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Taps a camera's motion notification: the home screen starts with its extras. */
    private static void tapMotionNotification() {
        // The activity is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed.
        Bundle extras = new Bundle();
        extras.putBoolean("Notification_Received", true);
        extras.putString("Notification_AccountId", "acct-1");
        extras.putString("Notification_DeviceId", "CM0000000301");
        extras.putString("Notification_EventId", "evt-1");
        extras.putString("device_event", "MotionDetected");
        Context context = RuntimeEnvironment.getApplication();
        context.startActivity(new Intent(context, HomeTabsActivity.class).putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Row 2 of the help list is Support. The returned activity is the one the test then taps on.
     */
    private static SupportActivity openSupport(AppDriver app) throws Exception {
        app.launch();
        app.signIn(OWNER, PASSWORD);
        openDrawer(app, "help");
        ListView list = app.current().findViewById(R.id.list);
        app.waitFor("the help list", () -> list.getAdapter() != null, 5000);
        click(list, 2);
        return app.waitForActivity(SupportActivity.class, 5000);
    }

    /** The last intent of this action that the app sent to another app, or null. */
    private static Intent sent(AppDriver app, String action) {
        // Scans every entry and keeps the last match, so earlier intents with other actions are
        // ignored. Returns null when none matches.
        app.current();
        Intent last = null;
        for (Intent i : app.outside) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /** The system's answer to the app's last permission request. */
    private static void answerPermission(Activity activity, int result) {
        // On a grant, CALL_PHONE is granted in the shadow application first, so the app's later
        // permission check passes. A denial grants nothing. Either way, the result reports
        // CALL_PHONE with the request code of the last request.
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{result});
    }

    /**
     * Drawer rows are matched by their view tag and built from the adapter. The click passes the
     * adapter's item ID, then 300 ms let the new screen appear.
     */
    private static void openDrawer(AppDriver app, String tag) throws Exception {
        ListView drawer = app.current().findViewById(R.id.list_hometabs_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (tag.equals(row.getTag())) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                app.run(300);
                return;
            }
        }
        throw new AssertionError("No drawer entry " + tag + " on " + app.describe());
    }

    /**
     * Clicks with a freshly built row view, not the laid-out child, so the row need not be on
     * screen.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /**
     * Returns the latest dialog only while it is showing, and null otherwise.
     */
    private static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Returns "" when no dialog is showing. Otherwise it returns every TextView text in
     * List.toString form, which the tests match with contains.
     */
    private static String dialogText() {
        Dialog d = showing();
        if (d == null) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        collect(d.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Visits views in pre-order and collects text from views of any visibility.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static SharedPreferences rater() {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file is the package name plus ".appirater", opened with mode 0
        // (MODE_PRIVATE).
        return context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
    }

    /**
     * The installed version code is used so the stored versioncode matches the build unless a test
     * deliberately offsets it.
     */
    private static int versionCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
