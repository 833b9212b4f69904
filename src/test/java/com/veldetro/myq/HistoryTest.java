package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.features.history.EventDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static ListView list(AppDriver app) {
        return (ListView) app.current().findViewById(R.id.events_list);
    }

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

    @Test
    public void nestCameraEventShowsTheStoredSnapshotSharesItAndOpensTheLiveFeed() throws Exception {
        AppDriver app = new AppDriver();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
            downloads.mkdirs();
            PackageInfo nest = new PackageInfo();
            nest.packageName = "com.nest.android";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(nest);
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.openDrawer("history");
            app.waitFor("events", () -> list(app).getAdapter().getCount() > 0, 15000);
            row(app, "Driveway").performClick();
            try {
                app.waitForActivity(EventDetailsActivity.class, 5000);
                app.waitFor("the snapshot", () -> app.current().findViewById(R.id.image_eventdetails_share).getVisibility() == View.VISIBLE, 10000);
                throw new AssertionError("the GIF view decoded the snapshot");
            } catch (ExceptionInInitializerError e) {
                // the GIF view decodes with the library's Android native code, which the host can't load
                assertTrue(String.valueOf(e.getCause()).contains("libpl_droidsonroids_gif"));
            }
            assertTrue(app.current() instanceof EventDetailsActivity);
            assertEquals(View.VISIBLE, app.current().findViewById(R.id.image_eventdetails_share).getVisibility());
            File stored = new File(downloads, "nestcam_capture.gif");
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/media/nest-snapshot.gif").toPath()),
                    Files.readAllBytes(stored.toPath())));
            System.out.println(app.describe());
            app.tap(R.id.image_eventdetails_share);
            app.current();
            Intent chooser = app.outside.get(app.outside.size() - 1);
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            app.tap(R.id.image_eventdetails_icon);
            app.current();
            assertEquals("nestmobile://cameras/NC0000000201", app.outside.get(app.outside.size() - 1).getDataString());
        } finally {
            app.close();
        }
    }
}
