/*
 * Tests the two alternative alerts screens that the alertscreen_split and alertscreen_list feature
 * strings turn on. Each test creates its own AppDriver, announces the features through the stub
 * server before launch and closes the driver in a finally block. On the split screen, openSplit
 * expands one device's inline form, and name, check and refused fill it in or expect a refusal. On
 * the list screen, each device row has a default-alert switch and a button that opens that
 * device's alerts. Results are checked against the stub server's RuleRoutes list. listening reads
 * the device manager's private listener list by reflection to check which screens stay registered
 * for device changes.
 */
package com.veldetro.myq;

import static com.veldetro.myq.AlertsTest.check;
import static com.veldetro.myq.AlertsTest.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.features.alerts.AlertDevicesFragment;
import com.veldetro.myq.features.alerts.AlertsSplitFragment;
import com.veldetro.myq.features.alerts.RulesActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.RuleRoutes;
import cloudstub.RuleRoutes.Rule;

/** The alerts screens chosen by the alertscreen_split and alertscreen_list features. */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {
    /**
     * Both sets keep v5 and multi-user; only the last name picks which alerts screen appears.
     */
    private static final String SPLIT = "enable_v5,enable_mu,alertscreen_split";
    private static final String LIST = "enable_v5,enable_mu,alertscreen_list";

    @Test
    public void splitScreenSavesAnAlertFromADevicesForm() throws Exception {
        // A driver per test, closed in finally so a failed assertion still releases it.
        AppDriver app = new AppDriver();
        try {
            // The form's Save sends opened plus push for the expanded device, which has the serial
            // checked below.
            openSplit(app, "Right Door");
            name(app, "Right door opened");
            check(app, R.id.checkBox_alerts_OpenedBox, true);
            check(app, R.id.checkBox_alerts_PushBox, true);
            app.tap(R.id.button_alerts_SaveButton);
            app.waitFor("the saved alert", () -> AlertsTest.rule(app, "Right door opened") != null, 5000);
            Rule r = AlertsTest.rule(app, "Right door opened");
            assertEquals("CG0000000102", r.serial);
            assertTrue(r.opened && !r.closed && r.push && !r.email && r.enabled && r.allDay);
            // Lets the screen settle after the save before the icon strip is read.
            app.run(500);

            // the strip's door icon lists the alerts of all doors
            Device door = Device.getByConnectServerId("CG0000000101");
            int icon = door.getIconForType(door.getType());
            ViewGroup strip = (ViewGroup) app.current().findViewById(R.id.linear_alerts_images);
            for (int i = 0; i < strip.getChildCount(); i++) {
                ImageButton b = (ImageButton) strip.getChildAt(i);
                if (shadowOf(b.getDrawable()).getCreatedFromResId() == icon) {
                    b.performClick();
                }
            }
            app.waitForActivity(RulesActivity.class, 5000);
            app.waitFor("the doors' alerts", () -> app.describe().contains("Left door left open")
                    && app.describe().contains("Right door opened"), 10000);
        } finally {
            app.close();
        }
    }

    @Test
    public void splitScreenSwitchesADevicesDefaultAlertOnAndOff() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The gate's default is seeded before launch, so the screen loads with it already on.
            addDefault(app, "GT0000000103");
            openSplit(app, "Left Door");
            // Switching on creates a rule named "Default" for Left Door's serial. Switching off
            // deletes it, and the form placeholder shows again.
            app.tap(R.id.switch_alerts_defaultSplit);
            app.waitFor("the default alert", () -> rule(app, "Default", "CG0000000101") != null, 5000);
            assertTrue(rule(app, "Default", "CG0000000101").enabled);
            app.waitFor("the switch shown on", () -> app.current().findViewById(R.id.noDefault).getVisibility() == View.GONE, 5000);
            app.tap(R.id.switch_alerts_defaultSplit);
            app.waitFor("the default alert gone", () -> rule(app, "Default", "CG0000000101") == null, 5000);
            app.waitFor("the form again", () -> app.current().findViewById(R.id.noDefault).getVisibility() == View.VISIBLE, 5000);
            // Two rules remain: the one the stub starts with and the gate's seeded default.
            assertEquals(2, app.server.part(RuleRoutes.class).rules.size());

            // the gate's default alert shows as a switch, not a form
            ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.expandableList_alerts);
            // app.row gives the group position from the visible text. Collapsing Left Door before
            // expanding Front Gate leaves a single noDefault view for findViewById to find.
            list.collapseGroup(app.row(list, "Left Door"));
            app.run(200);
            list.expandGroup(app.row(list, "Front Gate"));
            app.run(200);
            // A device with a default alert hides the form placeholder.
            assertEquals(View.GONE, app.current().findViewById(R.id.noDefault).getVisibility());
        } finally {
            app.close();
        }
    }

    @Test
    public void splitFormRefusesIncompleteAlerts() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // The refusals come in this order: no name, then no action, then no notification. Each
            // check is passed by supplying what was missing.
            openSplit(app, "Right Door");
            refused(app, R.string.NoAlertNameMessage);
            name(app, "Right door");
            refused(app, R.string.NoActionsChosenMessage);
            check(app, R.id.checkBox_alerts_ClosedBox, true);
            refused(app, R.string.NoNotificationsChosenMessage);
            check(app, R.id.checkBox_alerts_PushBox, true);
            // Unchecks every day in the time window, then closes the picker with its negative
            // button.
            app.tap(R.id.button_alerts_whenEnabledBtn);
            app.waitForActivity(RulesActivity.class, 5000);
            app.waitFor("the time window", () -> app.current().findViewById(R.id.EditRule_Toggle_AlertAlways) != null, 5000);
            app.tap(R.id.EditRule_Toggle_AlertAlways);
            app.tap(R.id.on_these_days_row);
            app.run(100);
            for (int id : new int[] {R.id.check_daypicker_monday, R.id.check_daypicker_tuesday, R.id.check_daypicker_wednesday,
                    R.id.check_daypicker_thursday, R.id.check_daypicker_friday, R.id.check_daypicker_saturday,
                    R.id.check_daypicker_sunday}) {
                ((CheckBox) app.dialog().findViewById(id)).setChecked(false);
            }
            app.answer(DialogInterface.BUTTON_NEGATIVE);
            // Back returns to the split screen with the empty-day setting carried over, so the
            // next Save is refused for days.
            app.back();
            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.run(200);
            refused(app, R.string.NoAlertDaySelectedMessage);
            // Nothing was saved; only the stub's starting rule exists.
            assertEquals(1, app.server.part(RuleRoutes.class).rules.size());

            // the server turns the alert down: its device was removed meanwhile
            app.tap(R.id.button_alerts_whenEnabledBtn);
            app.waitForActivity(RulesActivity.class, 5000);
            app.waitFor("the time window", () -> app.current().findViewById(R.id.EditRule_Toggle_AlertAlways) != null, 5000);
            app.tap(R.id.EditRule_Toggle_AlertAlways);
            app.back();
            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.run(200);
            // With Right Door's device gone from the store, the server rejects the save.
            synchronized (app.server.store) {
                app.server.store.devices.remove("CG0000000102");
            }
            app.tap(R.id.button_alerts_SaveButton);
            app.waitFor("the failure", () -> app.dialogText().contains(app.current().getString(R.string.SaveRuleFailedDetail)), 5000);
            // The rejected alert is not stored. Although the time window was opened twice, exactly
            // one AlertsSplitFragment may be registered for device changes.
            assertEquals(null, AlertsTest.rule(app, "Right door"));
            // back from the time window twice, the screen hears of device changes once
            assertEquals(1, listening(AlertsSplitFragment.class).size());
        } finally {
            app.close();
        }
    }

    @Test
    public void whenEnabledSetsTheAlertsTimeWindow() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openSplit(app, "Front Gate");
            name(app, "Gate at night");
            check(app, R.id.checkBox_alerts_OpenedBox, true);
            check(app, R.id.checkBox_alerts_EmailBox, true);
            app.tap(R.id.button_alerts_whenEnabledBtn);
            app.waitForActivity(RulesActivity.class, 5000);
            app.waitFor("the time window", () -> app.current().findViewById(R.id.EditRule_Toggle_AlertAlways) != null, 5000);
            app.tap(R.id.EditRule_Toggle_AlertAlways);
            // From 21:00 to 23:30, giving 21*3600 = 75600 and 23*3600 + 30*60 = 84600 seconds, as
            // asserted below.
            pickTime(app, R.id.EditRule_FromTimeRow, 21, 0);
            pickTime(app, R.id.EditRule_ToTimeRow, 23, 30);
            app.back();
            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.run(200);
            app.tap(R.id.button_alerts_SaveButton);
            app.waitFor("the saved alert", () -> AlertsTest.rule(app, "Gate at night") != null, 5000);
            Rule r = AlertsTest.rule(app, "Gate at night");
            assertEquals("GT0000000103", r.serial);
            assertTrue(r.opened && r.email && !r.allDay);
            assertEquals(21 * 3600, r.startSeconds);
            assertEquals(23 * 3600 + 30 * 60, r.endSeconds);
        } finally {
            app.close();
        }
    }

    @Test
    public void listScreenSwitchesADefaultAlertAndShowsADevicesAlerts() throws Exception {
        AppDriver app = new AppDriver();
        try {
            addDefault(app, "GT0000000103");
            // The feature set is changed after addDefault but before launch, which is all that
            // matters.
            app.server.setFeatures(LIST);
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("alerts");
            app.waitFor("the device list", () -> app.current().findViewById(R.id.list_alerts) != null
                    && ((ListView) app.current().findViewById(R.id.list_alerts)).getChildCount() > 0, 10000);
            ListView list = (ListView) app.current().findViewById(R.id.list_alerts);
            // app.row gives the visible child index for the device's text, so getChildAt reaches
            // its row.
            View gate = list.getChildAt(app.row(list, "Front Gate"));
            assertTrue(((CompoundButton) gate.findViewById(R.id.switch_alerts_default)).isChecked());
            View right = list.getChildAt(app.row(list, "Right Door"));
            assertFalse(((CompoundButton) right.findViewById(R.id.switch_alerts_default)).isChecked());
            ((CompoundButton) right.findViewById(R.id.switch_alerts_default)).performClick();
            app.waitFor("the default alert", () -> rule(app, "Default", "CG0000000102") != null, 5000);
            // Gives the app a second to take in the server's reply, then checks that the rule was
            // not undone.
            app.run(1000); // the app takes in the server's answer; the rule stays
            assertEquals("CG0000000102", rule(app, "Default", "CG0000000102").serial);
            assertTrue(rule(app, "Default", "CG0000000102").enabled);
            ((CompoundButton) right.findViewById(R.id.switch_alerts_default)).performClick();
            app.waitFor("the default alert gone", () -> rule(app, "Default", "CG0000000102") == null, 5000);

            // The show-alerts button on Left Door's row opens only that door's alerts, so no
            // Default rule appears there.
            list.getChildAt(app.row(list, "Left Door")).findViewById(R.id.button_alerts_showAlerts).performClick();
            app.waitForActivity(RulesActivity.class, 5000);
            app.waitFor("the door's alerts", () -> app.describe().contains("Left door left open"), 10000);
            assertTrue(!app.describe().contains("Default"));
            // the devices screen behind no longer hears of device changes
            for (Fragment paused : listening(AlertDevicesFragment.class)) {
                assertTrue(paused.isResumed());
            }

            // a new alert for this door from the list's menu
            app.menu(R.id.create_new_rule);
            // The editor is opened from this door's alert list, so the new rule takes this door's
            // serial without a device pick.
            app.waitFor("the editor", () -> app.current().findViewById(R.id.EditRuleFragment_EditText_RuleName) != null, 5000);
            app.type(R.id.EditRuleFragment_EditText_RuleName, "Left door closed");
            check(app, R.id.EditRule_Toggle_AlertOffClosed, true);
            check(app, R.id.EditRule_Toggle_SendPush, true);
            app.tap(R.id.button_right);
            app.waitFor("the new alert listed", () -> app.describe().contains("Left door closed")
                    && app.current().findViewById(R.id.alert_list) != null, 10000);
            Rule r = AlertsTest.rule(app, "Left door closed");
            assertEquals("CG0000000101", r.serial);
            assertTrue(r.closed && !r.opened && r.push && r.enabled);

            // and deleted from the list's context menu
            ListView rules = (ListView) app.current().findViewById(R.id.alert_list);
            // The row is found by its text, the delete item chosen from the context menu and the
            // confirm dialog accepted; the door's other alert stays.
            app.contextMenu(rules, app.row(rules, "Left door closed"), R.id.context_menu_delete);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the alert gone", () -> !app.describe().contains("Left door closed"), 5000);
            assertEquals(null, AlertsTest.rule(app, "Left door closed"));
            assertTrue(app.describe().contains("Left door left open"));
        } finally {
            app.close();
        }
    }

    // ---- steps ----

    /** Signs in with the split screen announced, opens Alerts and expands the device's form. */
    private static void openSplit(AppDriver app, String device) throws Exception {
        // Features must be set before launch; the expandable list must have children before
        // app.row can find the device.
        app.server.setFeatures(SPLIT);
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("alerts");
        app.waitFor("the split screen", () -> app.current().findViewById(R.id.expandableList_alerts) != null
                && ((ExpandableListView) app.current().findViewById(R.id.expandableList_alerts)).getChildCount() > 0, 10000);
        ExpandableListView list = (ExpandableListView) app.current().findViewById(R.id.expandableList_alerts);
        list.expandGroup(app.row(list, device));
        app.waitFor("the form", () -> app.current().findViewById(R.id.button_alerts_SaveButton) != null, 5000);
    }

    /** Names the alert in the open form through its name dialog. */
    private static void name(AppDriver app, String name) throws Exception {
        app.tap(R.id.text_alerts_NameField);
        app.run(100);
        // The name dialog's EditText has no id used here, so it is found by searching the dialog's
        // view tree.
        editText(app.dialog().getWindow().getDecorView()).setText(name);
        app.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The rule of that name on that device. */
    private static Rule rule(AppDriver app, String name, String serial) {
        // Matches name and serial together, because default alerts on different devices share the
        // name "Default"; null when none matches.
        for (Rule each : app.server.part(RuleRoutes.class).rules) {
            if (each.name.equals(name) && each.serial.equals(serial)) {
                return each;
            }
        }
        return null;
    }

    /** The screens of that kind that the device manager tells of device changes. */
    private static List<Fragment> listening(Class<? extends Fragment> type) throws Exception {
        // Reads DeviceManager's private deviceStore field by reflection and keeps the listeners of
        // the given type. Renaming that field makes this throw NoSuchFieldException.
        Field registry = DeviceManager.class.getDeclaredField("deviceStore");
        registry.setAccessible(true);
        List<Fragment> found = new ArrayList<>();
        for (Object each : ((DeviceRegistry) registry.get(AppServices.getDeviceManager())).listeners) {
            if (type.isInstance(each)) {
                found.add((Fragment) each);
            }
        }
        return found;
    }

    /** A default alert the user already has on the device. */
    private static void addDefault(AppDriver app, String serial) {
        // Id 150 and acct-1 are fixed; the user id is looked up by the owner's sign-in email so
        // the rule belongs to the signed-in user.
        Rule r = new Rule();
        r.id = 150;
        r.account = "acct-1";
        r.user = app.server.store.user("owner@example.com").id;
        r.name = "Default";
        r.serial = serial;
        r.opened = true;
        r.push = true;
        app.server.part(RuleRoutes.class).rules.add(r);
    }

    /**
     * Save must show a dialog containing the message within 100 ms; it is dismissed so the next
     * step starts with no dialog open.
     */
    private static void refused(AppDriver app, int message) throws Exception {
        app.tap(R.id.button_alerts_SaveButton);
        app.run(100);
        assertTrue(app.dialogText(), app.dialogText().contains(app.current().getString(message)));
        app.dialog().dismiss();
    }
}
