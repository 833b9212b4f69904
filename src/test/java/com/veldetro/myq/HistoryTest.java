/*
 * Drives the app's event history through AppDriver against a stub cloud server, seeding the
 * server's Store before launch and then checking both the screen and the server's store or request
 * log. Helpers read the events ListView through its adapter, building each row fresh, so entries
 * scrolled off screen are counted as well. Every test makes its own AppDriver, launches, signs in,
 * opens history from the drawer and closes the driver in a finally block. Waits are conditions
 * polled by app.waitFor with a time limit in milliseconds.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.history.EventDetailsActivity;
import com.veldetro.myq.features.iv_cameras.DSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cloudstub.HistoryRoutes;
import cloudstub.Store;

/** The drawer's History: the event list with its pages, pull to refresh, clearing, and a Nest camera event's details. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Returns null when the current activity has no events list, for example before the history
     * screen has opened.
     */
    private static ListView list(AppDriver app) {
        return (ListView) app.current().findViewById(R.id.events_list);
    }

    /**
     * Counts every adapter entry, day headings included, so it exceeds the event count; it yields
     * zero while the list is absent, which lets waitFor poll before the screen appears.
     */
    private static int rows(AppDriver app) {
        ListView list = list(app);
        return list == null ? 0 : list.getAdapter().getCount();
    }

    /** The events (not the day headings) the list shows, newest first, each as the texts of its row. */
    private static List<String> events(AppDriver app) {
        List<String> out = new ArrayList<>();
        ListView list = list(app);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no recycled view makes the adapter build a complete row for every position,
            // not only the rows laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            // Heading rows have no description view, which is how they are left out.
            if (row.findViewById(R.id.text_event_listitem_description) != null) {
                out.add(AppDriver.texts(row).toString());
            }
        }
        return out;
    }

    /**
     * Matches on a substring of the row's joined texts and returns the first hit, so "Driveway"
     * finds a row reading "Driveway Cam".
     */
    private static View row(AppDriver app, String text) {
        ListView list = list(app);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).toString().contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row " + text + " on " + app.describe());
    }

    /** Pulls a view down with one finger, as a user pulls a list to refresh it. */
    private static void pull(View v) throws Exception {
        // All events share one down time t, and each event's time advances with y, so the gesture
        // spans 700 ms.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Thirty move events in 20-pixel steps, from y 30 down to y 610.
        for (int y = 30; y <= 610; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 610, 0));
        // the spinner's animation ends as it is drawn, and the host draws no frames: end it as the last frame would
        Field circle = v.getClass().getDeclaredField("mCircleView");
        circle.setAccessible(true);
        // onAnimationEnd is declared on View, not on the circle's class, so it is looked up there
        // and invoked on the circle instance.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(v));
    }

    /**
     * Tests that start here find four events already listed, the number the stub store holds by
     * default.
     */
    private static AppDriver openHistory() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.drawer("history");
        app.waitFor("the events", () -> rows(app) > 0, 15000);
        return app;
    }

    @Test
    public void historyPagesPastTheFirstPageAndRefreshesOnPull() throws Exception {
        AppDriver app = new AppDriver();
        try {
            Store.Device door = app.server.store.device("CG0000000101");
            // Each new event is taken to be at index 0 right after addEvent, which is why get(0)
            // is given its time: for i = 0 that is 200 minutes ago and for i = 149 it is 349
            // minutes ago.
            for (int i = 0; i < 150; i++) {
                app.server.store.addEvent(door, "owner", door.name + " opened");
                app.server.store.events.get(0).put("time", System.currentTimeMillis() - (200 + i) * 60000L);
            }
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("history");
            // The wait asks for more than 100 rows because day headings share the adapter; the
            // first page then holds exactly 100 events.
            app.waitFor("the first page", () -> rows(app) > 100, 15000);
            assertEquals(100, events(app).size());

            ListView list = list(app);
            // Scrolling to the last row is what makes the list ask for the next page.
            list.setSelection(rows(app) - 1);
            app.waitFor("the second page", () -> rows(app) > 154, 15000);
            // 154 events: the 150 seeded here plus the four the store started with.
            assertEquals(154, events(app).size());
            assertTrue(app.server.getLog().toString().contains("eventhistory?pageNumber=2&pageSize=100"));

            // Back at the top so that the pull is taken as a refresh and not as a scroll of the
            // list.
            list.setSelection(0);
            app.run(300);
            Store.Device lamp = app.server.store.device("LP0000000104");
            // Holds the store's lock while changing it, since the running app reads the same store
            // through the server.
            synchronized (app.server.store) {
                app.server.store.addEvent(lamp, "owner", lamp.name + " turned on");
            }
            int before = rows(app);
            pull(app.current().findViewById(R.id.swiperefresh));
            app.waitFor("the new event", () -> rows(app) > before, 15000);
            // 155 events: the 154 already listed plus the new lamp event.
            assertEquals(155, events(app).size());
            // The stored text reads "turned on", but the list shows "was turned on", so the check
            // covers the app's own wording.
            assertTrue(events(app).get(0), events(app).get(0).contains(lamp.name + " was turned on"));
        } finally {
            app.close();
        }
    }

    @Test
    public void clearingTheHistoryAsksFirstThenLeavesTheEmptyMessage() throws Exception {
        AppDriver app = openHistory();
        try {
            HistoryRoutes history = app.server.part(HistoryRoutes.class);
            app.menu(R.id.delete);
            // Cancelling must leave both the server's events for acct-1 and the list untouched.
            app.answerDialog(DialogInterface.BUTTON_NEGATIVE);
            app.run(500);
            assertEquals(4, history.eventsOf("acct-1", null).size());
            assertEquals(4, events(app).size());

            app.menu(R.id.delete);
            // Confirming clears the server's events and then shows the empty message, with no rows
            // left in the adapter.
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the empty message",
                    () -> app.current().findViewById(R.id.include_eventhistory_none).getVisibility() == View.VISIBLE, 15000);
            assertTrue(history.eventsOf("acct-1", null).isEmpty());
            assertTrue(app.describe().contains(app.current().getString(R.string.Account_No_History)));
            assertEquals(0, rows(app));
        } finally {
            app.close();
        }
    }

    @Test
    public void failuresToRefreshOrClearAreShownAndTheListStays() throws Exception {
        AppDriver app = openHistory();
        try {
            // With the server down, both the refresh and the clear fail.
            app.server.stop();
            pull(app.current().findViewById(R.id.swiperefresh));
            app.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
            // Dismissing it matters: the dismissed dialog stays the latest one and no longer
            // shows, so the second wait succeeds only when a new error dialog appears.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals(4, events(app).size());

            app.menu(R.id.delete);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
            assertEquals(4, events(app).size());
            // The check reads the stub's in-memory store, which still answers after stop(), and it
            // still holds all four events.
            assertEquals(4, app.server.part(HistoryRoutes.class).eventsOf("acct-1", null).size());
        } finally {
            app.close();
        }
    }

    @Test
    public void nestCameraEventShowsTheStoredSnapshotSharesItAndOpensTheLiveFeed() throws Exception {
        // the user granted storage earlier; the Nest app is installed; the device has a Download folder
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Creates the folder where the app is expected to store the snapshot file.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        // Registering this package makes the camera app appear installed, which the live-feed tap
        // at the end relies on.
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(nest);
        AppDriver app = openHistory();
        try {
            row(app, "Driveway").performClick();
            app.waitForActivity(EventDetailsActivity.class, 5000);
            // The share icon becoming visible marks the snapshot as loaded and stored.
            app.waitFor("the snapshot shown", () -> app.current().findViewById(R.id.image_eventdetails_share)
                    .getVisibility() == View.VISIBLE, 10000);
            Drawable shown = ((ImageView) app.current().findViewById(R.id.gif_eventdetails_snapshot)).getDrawable();
            assertNotNull(shown);
            // 48 by 32 pixels are the dimensions of the stub image the server sends.
            assertEquals(48, shown.getIntrinsicWidth());
            assertEquals(32, shown.getIntrinsicHeight());
            assertEquals(0xFF30507F, ((BitmapDrawable) shown).getBitmap().getPixel(0, 0)); // the sky
            assertTrue(app.current() instanceof EventDetailsActivity);
            assertTrue(app.describe(), app.describe().contains("Driveway Cam"));
            File stored = new File(downloads, "nestcam_capture.gif");
            // The stored file must be byte for byte the stub's media file.
            assertArrayEquals(Files.readAllBytes(new File("stubs/media/nest-snapshot.gif").toPath()),
                    Files.readAllBytes(stored.toPath()));
            assertEquals(View.VISIBLE, app.current().findViewById(R.id.image_eventdetails_share).getVisibility());

            app.tap(R.id.image_eventdetails_share);
            app.current();
            // Sharing launches a chooser, so the send intent is read from the EXTRA_INTENT of the
            // last intent the app sent outside itself.
            Intent share = app.outside.get(app.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(Uri.fromFile(stored), share.getParcelableExtra(Intent.EXTRA_STREAM));

            app.tap(R.id.image_eventdetails_icon);
            app.current();
            Intent live = app.outside.get(app.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, live.getAction());
            // The live feed is opened by a view intent whose URI carries the camera's serial.
            assertEquals("nestmobile://cameras/NC0000000201", live.getDataString());
        } finally {
            app.close();
        }
    }

    @Test
    public void theNewestEventOpensItsDayWhateverDayItFalls() throws Exception {
        AppDriver app = new AppDriver();
        try {
            // the list groups by day of the year, starting from the one 180 days ahead: the newest
            // event falls on that day of the year, last year
            Calendar ahead = Calendar.getInstance();
            // Calendar is lenient, so days beyond the year's length roll into the next year: day
            // 300 plus 180 gives day 480, that is about day 114 of the next year.
            ahead.set(Calendar.DAY_OF_YEAR, ahead.get(Calendar.DAY_OF_YEAR) + 180);
            Calendar day = Calendar.getInstance();
            // Noon keeps the event clear of midnight, so stepping back whole days never moves it
            // into a neighbouring date.
            day.set(Calendar.HOUR_OF_DAY, 12);
            // Steps back from today to the latest past date with that day of year: from day 100
            // with a target of 280 it lands in last year, and from day 300 with a target of 114 it
            // lands earlier this year.
            while (day.get(Calendar.DAY_OF_YEAR) != ahead.get(Calendar.DAY_OF_YEAR)) {
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
            Store.Device door = app.server.store.device("CG0000000101");
            // Clearing first leaves this event as the only one.
            app.server.store.events.clear();
            app.server.store.addEvent(door, "owner", door.name + " opened");
            app.server.store.events.get(0).put("time", day.getTimeInMillis());
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("history");
            app.waitFor("the event", () -> events(app).size() == 1, 15000);
            // Two rows: one day heading and the single event.
            assertEquals(2, rows(app));
        } finally {
            app.close();
        }
    }

    @Test
    public void aCameraClipPastItsKeepingOffersTheLiveView() throws Exception {
        AppDriver app = new AppDriver();
        try {
            Store.Device camera = app.server.store.device("CM0000000301");
            app.server.store.addEvent(camera, camera.name, camera.name + " detected motion");
            // Eight days in the past, which puts the clip past its keeping.
            app.server.store.events.get(0).put("device_state", "motion")
                    .put("time", System.currentTimeMillis() - 8 * 24 * 3600000L);
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.drawer("history");
            // Five events: the store's four plus this camera event.
            app.waitFor("the events", () -> events(app).size() == 5, 15000);
            ListView list = list(app);
            // the oldest event, last in the list
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
            // Tapping the expired clip shows a dialog instead of playing it; confirming opens the
            // live view activity.
            assertEquals(app.current().getString(R.string.expired_video_message), app.dialogMessage());
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitForActivity(DSActivity.class, 5000);
        } finally {
            app.close();
        }
    }
}
