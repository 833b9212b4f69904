/*
 * Tests the drawer's Alerts list and the rule editor when no alternative alerts screen is
 * announced, against the stub server's RuleRoutes rules. Each test sets V5 or V4 features, signs
 * in and opens the list through openAlerts, or goes on through openNewAlert to the device picker
 * and the editor. Pickers are driven by pickTime and pickDays, toggles by check, and refused
 * expects a validation message without leaving the editor. The helpers rule, check and pickTime
 * are package-visible because AlertScreensTest reuses them.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.alerts.RulesActivity;
import com.veldetro.myq.features.places.ManagePlacesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cloudstub.RuleRoutes;
import cloudstub.RuleRoutes.Rule;

/** Alerts: the drawer's Alerts list (no split or list screen announced), the rule editor and its pickers. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /** The features announced: the v5 API and multi-user, no alternative alerts screen. */
    private static final String V5 = "enable_v5,enable_mu";
    /** The same on the v4 API. */
    private static final String V4 = "enable_mu";

    @Test
    public void listsMyAlertsByDevice() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // Added before launch so it loads with the stub's starting rule. Rows come grouped by
            // device: position 0 is the Left Door heading, 1 its starting rule, 2 the Right Door
            // heading.
            addRule(app, 150, "Right door left open", "CG0000000102");
            ListView list = openAlerts(app, V5);
            assertEquals("Left Door", text(list, 0, R.id.RulesList_HeadingTextView));
            assertEquals("Left door left open", text(list, 1, R.id.RulesList_RowTextView));
            assertEquals("Right Door", text(list, 2, R.id.RulesList_HeadingTextView));
            assertTrue(((CompoundButton) list.getChildAt(1).findViewById(R.id.RulesList_Toggle_Enabled)).isChecked());
            assertEquals(View.GONE, app.current().findViewById(R.id.no_alerts_layout).getVisibility());
        } finally {
            app.close();
        }
    }

    @Test
    public void createsAnAlertForAPickedDevice() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // A new alert shows the new-alert title and hides the test row, which only an existing
            // rule offers.
            openNewAlert(app, V5, "Right Door");
            assertEquals(app.current().getString(R.string.NewAlert), app.current().getTitle().toString());
            assertEquals(View.GONE, app.current().findViewById(R.id.EditRule_TestRow).getVisibility());

            app.type(R.id.EditRuleFragment_EditText_RuleName, "Right door at night");
            check(app, R.id.EditRule_Toggle_AlertOnOpen, true);
            check(app, R.id.EditRule_Toggle_SendPush, true);
            app.tap(R.id.EditRule_Toggle_AlertAlways);
            // 20:30 to 23:00 gives 20*3600 + 30*60 = 73800 and 23*3600 = 82800 seconds.
            pickTime(app, R.id.EditRule_FromTimeRow, 20, 30);
            pickTime(app, R.id.EditRule_ToTimeRow, 23, 0);
            // Monday to Friday on, weekend off; the stored days array keeps the same Monday-first
            // order.
            pickDays(app, true, true, true, true, true, false, false);
            app.tap(R.id.button_right);

            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.waitFor("the new alert listed", () -> app.describe().contains("Right door at night"), 5000);
            Rule r = rule(app, "Right door at night");
            assertEquals("CG0000000102", r.serial);
            assertTrue(r.opened && !r.closed && r.push && !r.email && r.enabled && !r.allDay);
            assertEquals(20 * 3600 + 30 * 60, r.startSeconds);
            assertEquals(23 * 3600, r.endSeconds);
            assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true, false, false}, r.days));
        } finally {
            app.close();
        }
    }

    @Test
    public void editorRefusesIncompleteAlertsAndShowsAFailedSave() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openNewAlert(app, V5, "Left Door");

            // Each refusal names the first problem left. 8:00 to 8:00 is refused as equal and
            // 22:00 to 8:00 as wrong, while 6:00 to 8:00 passes on to the action check.
            refused(app, R.string.NoAlertNameMessage);
            app.type(R.id.EditRuleFragment_EditText_RuleName, "Left door");
            app.tap(R.id.EditRule_Toggle_AlertAlways);
            pickTime(app, R.id.EditRule_FromTimeRow, 8, 0);
            pickTime(app, R.id.EditRule_ToTimeRow, 8, 0);
            refused(app, R.string.EqualTimeAlertMessage);
            pickTime(app, R.id.EditRule_FromTimeRow, 22, 0);
            refused(app, R.string.WrongTimeAlertMessage);
            pickTime(app, R.id.EditRule_FromTimeRow, 6, 0);
            refused(app, R.string.NoActionsChosenMessage);
            check(app, R.id.EditRule_Toggle_AlertOffClosed, true);
            pickDays(app, false, false, false, false, false, false, false);
            refused(app, R.string.NoAlertDaySelectedMessage);
            pickDays(app, true, true, true, true, true, true, true);
            refused(app, R.string.NoNotificationsChosenMessage);
            // No refused attempt reached the server; only the starting rule exists.
            assertEquals(1, app.server.part(RuleRoutes.class).rules.size());

            // the server turns the rule down: its device was removed meanwhile
            check(app, R.id.EditRule_Toggle_SendEmail, true);
            synchronized (app.server.store) {
                app.server.store.devices.remove("CG0000000101");
            }
            app.tap(R.id.button_right);
            app.waitFor("the failure", () -> app.dialogText().contains(app.current().getString(R.string.SaveRuleFailedDetail)), 5000);
            // A failed save keeps the editor open and stores nothing.
            assertTrue(app.current() instanceof RulesActivity);
            assertEquals(null, rule(app, "Left door"));
        } finally {
            app.close();
        }
    }

    @Test
    public void editsAnAlert() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openAlerts(app, V5);
            // Position 1 is the starting rule's row under the Left Door heading.
            list.performItemClick(list.getChildAt(1), 1, 1);
            app.waitForActivity(RulesActivity.class, 5000);
            assertEquals(app.current().getString(R.string.EditAlertNavBarLabel), app.current().getTitle().toString());
            assertEquals("Left door left open",
                    ((TextView) app.current().findViewById(R.id.EditRuleFragment_EditText_RuleName)).getText().toString());
            app.type(R.id.EditRuleFragment_EditText_RuleName, "Left door open or closed");
            check(app, R.id.EditRule_Toggle_AlertOffClosed, true);
            check(app, R.id.EditRule_Toggle_SendEmail, true);
            // The duration row reuses the time picker: 1 hour 15 minutes is stored as 1*60 + 15 =
            // 75 minutes.
            pickTime(app, R.id.longer_than_duration_row, 1, 15);
            assertEquals("1 hour, 15 minutes",
                    ((TextView) app.current().findViewById(R.id.EditRule_TextView_AlertDelay)).getText().toString());
            app.tap(R.id.button_right);

            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.waitFor("the edited alert listed", () -> app.describe().contains("Left door open or closed"), 5000);
            Rule r = rule(app, "Left door open or closed");
            // Saving an edit replaces the rule; the count stays at one.
            assertEquals(1, app.server.part(RuleRoutes.class).rules.size());
            assertTrue(r.opened && r.closed && r.push && r.email && r.enabled);
            assertEquals(75, r.delayMinutes);
        } finally {
            app.close();
        }
    }

    @Test
    public void sendsATestNotification() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openAlerts(app, V5);
            list.performItemClick(list.getChildAt(1), 1, 1);
            app.waitForActivity(RulesActivity.class, 5000);
            check(app, R.id.EditRule_Toggle_SendEmail, true);
            // The test sends the editor's current channels, push plus the just-ticked email, in
            // list order.
            app.tap(R.id.EditRule_TestRow);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            List<JSONObject> tests = app.server.part(RuleRoutes.class).tests;
            app.waitFor("the test notification", () -> !tests.isEmpty(), 5000);
            assertEquals("Left door left open", tests.get(0).getString("name"));
            // The stored rule still has email off, since the editor was never saved.
            assertEquals("[\"push_notification\",\"email\"]", tests.get(0).getJSONArray("channels").toString());
            // the stored rule is not changed by a test
            assertFalse(rule(app, "Left door left open").email);
        } finally {
            app.close();
        }
    }

    @Test
    public void deletesAlertsFromTheListAndTheEditor() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // A rule on the gate is seeded so one alert can be deleted from the list and another
            // from the editor.
            addRule(app, 150, "Gate left open", "GT0000000103");
            ListView list = openAlerts(app, V5);
            app.contextMenu(list, app.row(list, "Gate left open"), R.id.context_menu_delete);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the gate's alert gone", () -> !app.describe().contains("Gate left open"), 5000);
            assertEquals(null, rule(app, "Gate left open"));

            // Position 1 is again Left Door's starting rule once the gate's group is gone.
            ListView left = (ListView) app.current().findViewById(R.id.alert_list);
            left.performItemClick(left.getChildAt(1), 1, 1);
            app.waitForActivity(RulesActivity.class, 5000);
            app.menu(R.id.delete);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitForActivity(HomeTabsActivity.class, 5000);
            // With both rules deleted the list shows the empty layout and text.
            app.waitFor("the empty list", () -> app.current().findViewById(R.id.no_alerts_layout).getVisibility() == View.VISIBLE, 5000);
            assertTrue(app.describe().contains(app.current().getString(R.string.Account_No_Alerts)));
            assertTrue(app.server.part(RuleRoutes.class).rules.isEmpty());
        } finally {
            app.close();
        }
    }

    @Test
    public void switchesAnAlertOffAndOnFromTheList() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openAlerts(app, V4);
            // On V4, toggling changes the enabled field of the same server Rule object r that the
            // waits poll.
            CompoundButton toggle = (CompoundButton) list.getChildAt(1).findViewById(R.id.RulesList_Toggle_Enabled);
            Rule r = rule(app, "Left door left open");
            toggle.performClick();
            app.waitFor("the rule off", () -> !r.enabled, 5000);
            toggle.performClick();
            app.waitFor("the rule on", () -> r.enabled, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void aNewAlertSavedSwitchedOffStaysOff() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openNewAlert(app, V4, "Front Gate");
            app.type(R.id.EditRuleFragment_EditText_RuleName, "Gate stopped");
            check(app, R.id.EditRule_Toggle_AlertStopped, true);
            check(app, R.id.EditRule_Toggle_SendEmail, true);
            // Cleared before saving so the new alert is stored switched off.
            check(app, R.id.EditRule_Toggle_Enabled, false);
            app.tap(R.id.button_right);
            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.waitFor("the new alert listed", () -> app.describe().contains("Gate stopped"), 5000);
            Rule r = rule(app, "Gate stopped");
            assertTrue(r.stopped && r.email);
            assertFalse(r.enabled);
        } finally {
            app.close();
        }
    }

    @Test
    public void anAccountWithoutDevicesIsSentToDeviceManagement() throws Exception {
        AppDriver app = new AppDriver();
        try {
            synchronized (app.server.store) {
                // With no devices, Add New offers a dialog whose positive button leads to device
                // management instead of the editor.
                app.server.store.devices.clear();
            }
            openAlerts(app, V5);
            assertTrue(app.describe().contains(app.current().getString(R.string.Account_No_Alerts)));
            app.tap(R.id.add_new);
            assertTrue(app.dialogText().contains(app.current().getString(R.string.No_Devices_Create_ALert_Message)));
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("device management", () -> app.describe().contains(ManagePlacesFragment.class.getName()), 5000);
            assertTrue(app.current() instanceof HomeTabsActivity);
        } finally {
            app.close();
        }
    }

    // ---- steps ----

    /** Signs in as the owner with the given features announced and opens the drawer's Alerts list. */
    private static ListView openAlerts(AppDriver app, String features) throws Exception {
        // The list is ready once it exists and its progress bar has gone; either alone could catch
        // it mid-load.
        app.server.setFeatures(features);
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("alerts");
        app.waitFor("the alerts list", () -> app.current().findViewById(R.id.alert_list) != null
                && app.current().findViewById(R.id.Rules_List_Fragment_ProgressBar).getVisibility() == View.GONE, 10000);
        return (ListView) app.current().findViewById(R.id.alert_list);
    }

    /** From the alerts list, the new-alert editor for the device picked by its name. */
    private static void openNewAlert(AppDriver app, String features, String device) throws Exception {
        openAlerts(app, features);
        app.tap(R.id.add_new);
        app.waitForActivity(RulesActivity.class, 5000);
        ListView devices = (ListView) app.current().findViewById(R.id.styled_listview);
        // The device picker's row for the named device is clicked with its visible index as
        // position and id.
        int row = app.row(devices, device);
        devices.performItemClick(devices.getChildAt(row), row, row);
        app.waitFor("the editor", () -> app.current().findViewById(R.id.EditRuleFragment_EditText_RuleName) != null, 5000);
    }

    private static void addRule(AppDriver app, int id, String name, String serial) {
        Rule r = new Rule();
        r.id = id;
        r.account = "acct-1";
        // The owner is taken as the first user the store's users map returns.
        r.user = app.server.store.users.values().iterator().next().id;
        r.name = name;
        r.serial = serial;
        r.opened = true;
        r.push = true;
        app.server.part(RuleRoutes.class).rules.add(r);
    }

    /**
     * First rule with that name on any device, or null.
     */
    static Rule rule(AppDriver app, String name) {
        for (Rule r : app.server.part(RuleRoutes.class).rules) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Clicks only when the state differs, which makes calls repeatable; performClick runs the
     * button's listeners as a user tap does.
     */
    static void check(AppDriver app, int id, boolean on) {
        CompoundButton b = (CompoundButton) app.current().findViewById(id);
        if (b.isChecked() != on) {
            b.performClick();
        }
    }

    /** Chooses a time in the picker that the row opens. */
    static void pickTime(AppDriver app, int row, int hour, int minute) throws Exception {
        // The row opens a TimePickerDialog; the pauses let it appear and let the picked time reach
        // the editor.
        app.tap(row);
        app.run(100);
        ((TimePickerDialog) app.dialog()).updateTime(hour, minute);
        app.answer(DialogInterface.BUTTON_POSITIVE);
        app.run(100);
    }

    /** Ticks the days, Monday first, in the day picker and closes it with Done. */
    private static void pickDays(AppDriver app, boolean... days) throws Exception {
        // Expects seven booleans, Monday first; fewer throw ArrayIndexOutOfBoundsException. The
        // boxes are set directly, then the negative button closes the picker.
        app.tap(R.id.on_these_days_row);
        app.run(100);
        int[] ids = {R.id.check_daypicker_monday, R.id.check_daypicker_tuesday, R.id.check_daypicker_wednesday,
                R.id.check_daypicker_thursday, R.id.check_daypicker_friday, R.id.check_daypicker_saturday,
                R.id.check_daypicker_sunday};
        for (int i = 0; i < 7; i++) {
            ((CheckBox) app.dialog().findViewById(ids[i])).setChecked(days[i]);
        }
        app.answer(DialogInterface.BUTTON_NEGATIVE);
        app.run(100);
    }

    /** Saves and expects the editor to refuse with the message, then closes the message. */
    private static void refused(AppDriver app, int message) throws Exception {
        // Besides the message, the editor itself must still be open after the dialog is dismissed.
        app.tap(R.id.button_right);
        app.run(100);
        assertTrue(app.dialogText(), app.dialogText().contains(app.current().getString(message)));
        app.dialog().dismiss();
        assertNotNull(app.current().findViewById(R.id.EditRuleFragment_EditText_RuleName));
    }

    /**
     * position is the visible child index, which equals the adapter position here because the
     * short list starts scrolled to the top.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
