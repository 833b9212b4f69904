package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.view.View;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.scheduling.ScheduleEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.SceneRoutes;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    @Test
    public void explore() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("Schedule");
            app.waitFor("the schedules", () -> app.describe().contains("Close at night"), 10000);
            System.out.println("SCREEN " + app.describe());
            app.tap(R.id.add_new);
            app.waitForActivity(ScheduleEventActivity.class, 5000);
            app.run(300);
            System.out.println("SCREEN " + app.describe());
            app.type(R.id.event_name, "Lamp on at dusk");
            app.tap(R.id.at_this_time_row);
            app.run(1500);
            DialogFragment tz = null;
            for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) tz = (DialogFragment) f;
            }
            View tv = tz.getDialog().getWindow().getDecorView();
            TimePicker tp = (TimePicker) tv.findViewById(R.id.time_timepicker);
            tp.setHour(19); tp.setMinute(15);
            Spinner sp = (Spinner) tv.findViewById(R.id.spinner_timepicker_timezone);
            for (int i = 0; i < sp.getAdapter().getCount(); i++) System.out.println("TZ " + i + " " + sp.getAdapter().getItem(i));
            System.out.println("TZSEL " + sp.getSelectedItem() + " DIALOG " + app.dialogText());
            sp.setSelection(0);
            tv.findViewById(R.id.text_timepicker_ok_button).performClick();
            app.run(300);
            ((CompoundButton) app.current().findViewById(R.id.switch_email)).setChecked(true);
            app.tap(R.id.add_device_row);
            app.run(500);
            System.out.println("SCREEN " + app.describe());
            ListView list = (ListView) app.current().findViewById(android.R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("ROW " + i + " " + ((android.widget.TextView) row.findViewById(R.id.text_states_device_name)).getText());
            }
            ((CheckBox) list.getChildAt(1).findViewById(R.id.check_states_device)).setChecked(true);
            ((CheckBox) list.getChildAt(3).findViewById(R.id.check_states_device)).setChecked(true);
            ((CompoundButton) list.getChildAt(3).findViewById(R.id.switch_button)).setChecked(true);
            app.run(200);
            System.out.println("SCREEN " + app.describe());
            app.current().onBackPressed();
            app.run(500);
            System.out.println("SCREEN " + app.describe());
            app.menu(R.id.save);
            app.run(2000);
            System.out.println("SCREEN " + app.describe() + "\nDIALOG " + app.dialogText());
            for (SceneRoutes.Scene s : app.server.part(SceneRoutes.class).scenes) {
                StringBuilder d = new StringBuilder();
                for (String[] x : s.devices) d.append(x[0]).append("=").append(x[1]).append(" ");
                System.out.println("SCENE " + s.id + " " + s.name + " en=" + s.enabled + " tz=" + s.timezone + " at=" + s.startSeconds + " push=" + s.push + " email=" + s.email + " days=" + java.util.Arrays.toString(s.days) + " " + d);
            }
            System.out.println("LOG " + app.server.getLog());
        } finally {
            app.close();
        }
    }
}
