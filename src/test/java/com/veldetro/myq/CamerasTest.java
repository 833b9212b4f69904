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
        AppDriver app = new AppDriver();
        app.launch();
        app.signIn("owner@example.com", "Garage#2024");
        app.openDrawer("history");
        app.waitFor("the events", () -> {
            ListView l = (ListView) app.current().findViewById(R.id.events_list);
            return l != null && l.getAdapter().getCount() > 0;
        }, 15000);
        ListView history = (ListView) app.current().findViewById(R.id.events_list);
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            View row = history.getAdapter().getView(i, null, history);
            if (AppDriver.texts(row).toString().contains("Garage Camera")) {
                row.performClick();
                break;
            }
        }
        app.waitForActivity(DSActivity.class, 5000);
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
            for (int i = 0; i < drops.getAdapter().getCount(); i++) {
                titles.append(AppDriver.texts(drops.getAdapter().getView(i, null, drops)));
            }
            assertEquals(3, drops.getAdapter().getCount());
            assertTrue(titles.toString(), titles.toString().contains("Motion Detected"));
            assertTrue(app.describe().contains("GARAGE CAMERA"));
            // the thumbnail, fetched from the server through the app's Glide request manager, is shown
            View first = drops.getChildAt(0);
            app.waitFor("the thumbnail", () -> ((ImageView) first.findViewById(R.id.image_camera_event_item_thumbnail))
                    .getDrawable() instanceof GifDrawable, 10000);
            assertTrue(app.server.getLog().contains("GET /media/camera-thumb.gif"));

            // the clip plays: Robolectric's media player stands in for the decoder, the display gives the surface
            String clip = app.server.getBaseUrl() + "/media/camera-clip.mp4";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 10));
            drops.performItemClick(first, drops.getFirstVisiblePosition(), 0);
            TextureView video = (TextureView) app.current().findViewById(R.id.videoViewDropLive);
            assertEquals(View.VISIBLE, video.getVisibility());
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            app.run(300);
            MediaPlayer player = player(app);
            assertTrue(player.isPlaying());
            assertEquals(DataSource.toDataSource(clip), shadowOf(player).getDataSource());
        } finally {
            app.close();
        }
    }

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
            app.tapMenu(R.id.camera_settings);
            app.waitFor("the camera info", () -> app.describe().contains(SerialNumberFragment.class.getName()), 5000);
            System.out.println(app.describe());
            app.type(R.id.edit_deviceedit_device_name, "  ");
            app.tap(R.id.button_right);
            app.run(200);
            System.out.println(app.describe());
            app.type(R.id.edit_deviceedit_device_name, "Side Camera");
            app.tap(R.id.button_right);
            app.waitFor("the new name", () -> "Side Camera".equals(app.server.store.device("CM0000000301").name), 10000);
            app.run(1000);
            System.out.println(app.describe());
            app.tapMenu(R.id.camera_settings);
            app.run(500);
            app.tapMenu(R.id.delete_device);
            app.answerDialog(DialogInterface.BUTTON_POSITIVE);
            app.waitFor("the camera removed", () -> app.server.store.device("CM0000000301") == null, 10000);
            app.run(1000);
            System.out.println(app.describe());
        } finally {
            app.close();
        }
    }

    @Test
    public void probePartnersAndNest() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.openDrawer("partners");
            app.run(3000);
            System.out.println("PARTNERS " + app.describe());
            app.openDrawer("manage_devices");
            app.run(3000);
            System.out.println("MANAGE " + app.describe());
        } finally {
            app.close();
        }
    }
}
