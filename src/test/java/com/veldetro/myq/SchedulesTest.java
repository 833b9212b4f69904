/*
 * Robolectric tests of the Schedules screen and the schedule editor, each building its own
 * AppDriver and closing it in a finally block. Tests sign in, open the list and drive the
 * switches, the editor's time and day dialogs and its device list. They then read the outcome
 * straight from the stub server's SceneRoutes scenes and device store. Server data is changed
 * under a lock on the store, either before the app reads it or between steps, to make the service
 * refuse a request. The step helpers at the end find the shown fragment, tick devices and answer
 * dialogs.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.places.ManagePlacesFragment;
import com.veldetro.myq.features.scheduling.DeviceStatesFragment;
import com.veldetro.myq.features.scheduling.ScheduleEventActivity;
import com.veldetro.myq.features.scheduling.ScheduleEventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cloudstub.SceneRoutes;
import cloudstub.SceneRoutes.Scene;

/** Schedules: the drawer's Schedules list, its switches, and the schedule editor with its device list. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    @Test
    public void listsSchedulesAndSwitchesOneOffAndOn() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openSchedules(app, "owner@example.com");
            int row = app.row(list, "Close at night");
            // A list row shows the time and then the days, separated by five spaces.
            assertTrue(app.describe().contains("22:00     M, T, W, Th, F"));
            CompoundButton toggle = (CompoundButton) list.getChildAt(row).findViewById(R.id.switch_button);
            assertTrue(toggle.isChecked());
            // The waits below poll fields of this one Scene object as the server changes it.
            Scene s = scene(app, "Close at night");
            toggle.performClick();
            app.waitFor("the schedule off", () -> !s.enabled, 5000);
            toggle.performClick();
            app.waitFor("the schedule on", () -> s.enabled, 5000);
            // Switching off and back on leaves the schedule's devices and states as they were.
            assertEquals("[CG0000000101, close, LP0000000104, turnoff]", states(s));
        } finally {
            app.close();
        }
    }

    @Test
    public void aSwitchTheServerRefusesTurnsBack() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openSchedules(app, "owner@example.com");
            CompoundButton toggle = (CompoundButton) list.getChildAt(app.row(list, "Close at night"))
                    .findViewById(R.id.switch_button);
            // another phone deleted the schedule meanwhile
            synchronized (app.server.store) {
                // With every scene gone, the server can no longer find the schedule the switch
                // refers to.
                app.server.part(SceneRoutes.class).scenes.clear();
            }
            toggle.performClick();
            // The switch flips off at once and turns back on only after the server refuses.
            assertFalse(toggle.isChecked());
            app.waitFor("the switch back on", toggle::isChecked, 5000);
        } finally {
            app.close();
        }
    }

    @Test
    public void createsASchedule() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openSchedules(app, "owner@example.com");
            app.tap(R.id.add_new);
            app.waitForActivity(ScheduleEventActivity.class, 5000);
            app.type(R.id.event_name, "Lamp on at dusk");
            // The time and zone are picked in one dialog; the zone is matched by its full label.
            pickTime(app, 19, 15, "(UTC-08:00) Pacific Time");
            pickDays(app, true, true, true, true, true, false, false);
            ((CompoundButton) app.current().findViewById(R.id.switch_email)).setChecked(true);
            app.tap(R.id.add_device_row);
            ListView devices = deviceList(app);
            tick(app, devices, "Right Door");
            tick(app, devices, "Porch Lamp");
            ((CompoundButton) devices.getChildAt(app.row(devices, "Porch Lamp")).findViewById(R.id.switch_button)).performClick();
            // Back closes the device list and returns to the editor, whose summary lists each
            // device with its state.
            app.current().onBackPressed();
            app.waitFor("the editor", () -> app.describe().contains("Porch Lamp to ON"), 5000);
            assertTrue(app.describe().contains("Right Door to CLOSE"));
            app.menu(R.id.save);

            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.waitFor("the new schedule listed", () -> app.describe().contains("19:15     M, T, W, Th, F"), 5000);
            Scene s = scene(app, "Lamp on at dusk");
            assertEquals("10", s.timezone);
            // Times are stored as seconds after midnight: 19:15 is 69300.
            assertEquals(19 * 3600 + 15 * 60, s.startSeconds);
            // Days are stored Monday first, matching the order pickDays ticks them.
            assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true, false, false}, s.days));
            // Only the email notice was switched on; the new schedule starts enabled.
            assertTrue(s.email && !s.push && s.enabled);
            assertEquals("[CG0000000102, close, LP0000000104, turnon]", states(s));
        } finally {
            app.close();
        }
    }

    @Test
    public void editsAScheduleButKeepsItsDoors() throws Exception {
        AppDriver app = new AppDriver();
        try {
            ListView list = openSchedules(app, "owner@example.com");
            int row = app.row(list, "Close at night");
            list.performItemClick(list.getChildAt(row), row, row);
            app.waitForActivity(ScheduleEventActivity.class, 5000);
            app.waitFor("the schedule's devices", () -> app.describe().contains("Left Door to CLOSE"), 5000);
            assertTrue(app.describe().contains("Porch Lamp to OFF"));
            app.type(R.id.event_name, "Close up at night");
            app.tap(R.id.deviceListContainer);
            ListView devices = deviceList(app);
            // a door already in the schedule can't be taken out of it
            View left = devices.getChildAt(app.row(devices, "Left Door"));
            ((CompoundButton) left.findViewById(R.id.toggle_states_button)).performClick();
            assertTrue(app.dialogText().contains("Left Door"));
            app.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(((CompoundButton) left.findViewById(R.id.toggle_states_button)).isChecked());
            tick(app, devices, "Right Door");
            app.current().onBackPressed();
            app.waitFor("the editor", () -> app.describe().contains("Right Door to CLOSE"), 5000);
            app.menu(R.id.save);

            app.waitForActivity(HomeTabsActivity.class, 5000);
            app.waitFor("the renamed schedule", () -> app.describe().contains("Close up at night"), 5000);
            Scene s = scene(app, "Close up at night");
            // Saving an edited schedule updates it in place, so there is still exactly one scene.
            assertEquals(1, app.server.part(SceneRoutes.class).scenes.size());
            // The existing devices keep their order and the newly ticked door is appended last.
            assertEquals("[CG0000000101, close, LP0000000104, turnoff, CG0000000102, close]", states(s));
            // The time and zone were not touched and keep their stored values.
            assertEquals(22 * 3600, s.startSeconds);
            assertEquals("12", s.timezone);
        } finally {
            app.close();
        }
    }

    @Test
    public void editorRefusesIncompleteSchedulesAndShowsAFailedSave() throws Exception {
        AppDriver app = new AppDriver();
        try {
            openSchedules(app, "owner@example.com");
            app.tap(R.id.add_new);
            app.waitForActivity(ScheduleEventActivity.class, 5000);
            // Each refusal is checked in the order the editor checks: the name first, then the
            // devices.
            refused(app, R.string.ScheduleNameRequired);
            app.type(R.id.event_name, "Morning");
            refused(app, R.string.Schedule_NoDevicesSelected);

            // a ticked device without a state keeps the device list open
            app.tap(R.id.add_device_row);
            ListView devices = deviceList(app);
            tick(app, devices, "Garage Camera");
            app.current().onBackPressed();
            // A ticked camera with no state keeps the device list open with
            // Device_State_Not_Selected.
            assertTrue(app.dialogText().contains(app.current().getString(R.string.Device_State_Not_Selected)));
            app.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(current(app) instanceof DeviceStatesFragment);
            ((CheckBox) devices.getChildAt(app.row(devices, "Garage Camera")).findViewById(R.id.check_states_device)).performClick();
            tick(app, devices, "Front Gate");
            app.current().onBackPressed();
            app.waitFor("the editor", () -> current(app) instanceof ScheduleEventFragment, 5000);

            pickDays(app, false, false, false, false, false, false, false);
            // A schedule with no day ticked is refused with NoScheduleDaySelectedMessage.
            refused(app, R.string.NoScheduleDaySelectedMessage);
            pickDays(app, true, false, false, false, false, false, false);

            // the server turns it down: the gate was removed meanwhile
            synchronized (app.server.store) {
                // Removing the gate from the store makes the server refuse the save with a "No
                // device" message. The editor stays open and no scene is stored.
                app.server.store.devices.remove("GT0000000103");
            }
            app.menu(R.id.save);
            app.waitFor("the failure", () -> app.dialogText().contains("No device"), 5000);
            assertTrue(app.current() instanceof ScheduleEventActivity);
            assertNull(scene(app, "Morning"));
        } finally {
            app.close();
        }
    }

    @Test
    public void deletesSchedulesFromTheListAndTheEditor() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // A second scene for the same account is added before the app reads the list, so it
            // shows at sign-in.
            Scene extra = new Scene();
            extra.id = "250";
            extra.account = "acct-1";
            extra.name = "Gate at noon";
            extra.startSeconds = 12 * 3600;
            extra.days = new boolean[] {true, true, true, true, true, true, true};
            extra.devices.add(new String[] {"GT0000000103", "close"});
            app.server.part(SceneRoutes.class).scenes.add(extra);
            ListView list = openSchedules(app, "owner@example.com");
            // Delete from the row's context menu and from the editor's menu both ask for
            // confirmation; the positive button confirms.
            app.contextMenu(list, app.row(list, "Gate at noon"), R.id.context_menu_delete);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the gate's schedule gone", () -> !app.describe().contains("Gate at noon"), 5000);
            assertNull(scene(app, "Gate at noon"));

            ListView after = (ListView) app.current().findViewById(R.id.scheduleList);
            int row = app.row(after, "Close at night");
            after.performItemClick(after.getChildAt(row), row, row);
            app.waitForActivity(ScheduleEventActivity.class, 5000);
            app.menu(R.id.delete);
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitForActivity(HomeTabsActivity.class, 5000);
            // With both scenes gone, the list shows Account_No_Schedules and the server holds
            // none.
            app.waitFor("the empty list", () -> app.describe().contains(app.current().getString(R.string.Account_No_Schedules)), 5000);
            assertTrue(app.server.part(SceneRoutes.class).scenes.isEmpty());
        } finally {
            app.close();
        }
    }

    @Test
    public void anAccountWithoutDevicesIsSentToDeviceManagement() throws Exception {
        AppDriver app = new AppDriver();
        try {
            synchronized (app.server.store) {
                // With no devices, adding a schedule is refused with a message whose positive
                // button opens Device Management inside the home tabs.
                app.server.store.devices.clear();
            }
            app.server.part(SceneRoutes.class).scenes.clear();
            openSchedules(app, "owner@example.com");
            app.waitFor("the empty message", () -> app.describe().contains(app.current().getString(R.string.Account_No_Schedules)), 5000);
            app.tap(R.id.add_new);
            assertTrue(app.dialogText().contains(app.current().getString(R.string.No_Devices_Create_Schedule_Message)));
            app.answer(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("device management", () -> current(app) instanceof ManagePlacesFragment, 5000);
            assertTrue(app.current() instanceof HomeTabsActivity);
        } finally {
            app.close();
        }
    }

    // ---- steps ----

    private static ListView openSchedules(AppDriver app, String email) throws Exception {
        app.launch();
        app.signIn(email, "Garage#2024");
        app.drawer("Schedule");
        // The list view exists before its data arrives, so loading counts as finished only once
        // the progress bar is GONE.
        app.waitFor("the schedules", () -> app.current().findViewById(R.id.scheduleList) != null
                && app.current().findViewById(R.id.Rules_List_Fragment_ProgressBar).getVisibility() == View.GONE, 10000);
        return (ListView) app.current().findViewById(R.id.scheduleList);
    }

    private static Scene scene(AppDriver app, String name) {
        // Returns the first scene with the name, or null when none has it.
        for (Scene s : app.server.part(SceneRoutes.class).scenes) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    private static String states(Scene s) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] d : s.devices) {
            // Flattens each device pair into one list. Anything beyond "[" means a pair came
            // before, so a separator is added: two devices give "[A, close, B, turnoff]", and none
            // gives "[]".
            sb.append(sb.length() > 1 ? ", " : "").append(d[0]).append(", ").append(d[1]);
        }
        return sb.append("]").toString();
    }

    private static Fragment current(AppDriver app) {
        Fragment shown = null;
        // Keeps the last visible fragment that is not a dialog. getFragments can hold null slots,
        // so those are skipped; the result is null when none is shown.
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && !(f instanceof DialogFragment)) {
                shown = f;
            }
        }
        return shown;
    }

    private static ListView deviceList(AppDriver app) throws Exception {
        app.waitFor("the device list", () -> current(app) instanceof DeviceStatesFragment, 5000);
        // The short run lets the list lay out its rows, since getChildAt only sees rows that have
        // been drawn.
        app.run(100);
        return ((DeviceStatesFragment) current(app)).getListView();
    }

    private static void tick(AppDriver app, ListView devices, String name) {
        ((CheckBox) devices.getChildAt(app.row(devices, name)).findViewById(R.id.check_states_device)).performClick();
    }

    /** Sets the time and chooses the time zone in the editor's time dialog, then presses OK. */
    private static void pickTime(AppDriver app, int hour, int minute, String zone) throws Exception {
        app.tap(R.id.at_this_time_row);
        // The dialog and its zone spinner are filled after the tap, so the wait needs the spinner
        // to have items before a zone is chosen.
        app.waitFor("the time zones", () -> {
            DialogFragment d = timeDialog(app);
            return d != null && ((Spinner) d.getDialog().findViewById(R.id.spinner_timepicker_timezone)).getCount() > 0;
        }, 5000);
        android.app.Dialog dialog = timeDialog(app).getDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_timepicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        Spinner zones = (Spinner) dialog.findViewById(R.id.spinner_timepicker_timezone);
        // Every matching label is selected, so the last match wins. With no match the selection
        // stays as it was.
        for (int i = 0; i < zones.getCount(); i++) {
            if (zone.equals(zones.getItemAtPosition(i).toString())) {
                zones.setSelection(i);
            }
        }
        dialog.findViewById(R.id.text_timepicker_ok_button).performClick();
        app.run(100);
    }

    private static DialogFragment timeDialog(AppDriver app) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // Returns the first dialog fragment whose dialog exists, or null.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** Ticks the days, Monday first, in the day picker and closes it with Done. */
    private static void pickDays(AppDriver app, boolean... days) throws Exception {
        app.tap(R.id.on_these_days_row);
        app.run(100);
        int[] ids = {R.id.check_daypicker_monday, R.id.check_daypicker_tuesday, R.id.check_daypicker_wednesday,
                R.id.check_daypicker_thursday, R.id.check_daypicker_friday, R.id.check_daypicker_saturday,
                R.id.check_daypicker_sunday};
        // Reads days[0] to days[6], so at least seven values must be passed, Monday first.
        for (int i = 0; i < 7; i++) {
            ((CheckBox) app.dialog().findViewById(ids[i])).setChecked(days[i]);
        }
        // Done is the day picker's negative button.
        app.answer(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Saves and expects the editor to refuse with the message, then closes the message. */
    private static void refused(AppDriver app, int message) throws Exception {
        app.menu(R.id.save);
        // The pause lets the refusal dialog appear. Afterwards the editor must still be the shown
        // fragment, because nothing was saved.
        app.run(100);
        assertTrue(app.dialogText(), app.dialogText().contains(app.current().getString(message)));
        app.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(app) instanceof ScheduleEventFragment);
    }
}
