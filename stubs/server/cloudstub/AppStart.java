/*
 * The README's start command: plays the host's part. It starts the replacement server, lets Robolectric
 * create MyQApplication and launch the launcher activity from the manifest, signs in when
 * -Dstart.email and -Dstart.password are given, then prints the screen reached and saves a PNG of it
 * as target/start.png.
 */
package cloudstub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.veldetro.myq.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        try {
            System.out.println("Replacement server: " + app.server.getBaseUrl());
            app.launch();
            app.waitFor("the first screen", () -> !(app.current() instanceof com.veldetro.myq.features.startup.SplashActivity), 15000);
            String email = System.getProperty("start.email");
            if (email != null && !email.isEmpty()) {
                app.signIn(email, System.getProperty("start.password", ""));
                app.run(3000);
            }
            System.out.println("Screen reached: " + app.describe());
            Activity a = app.current();
            View root = a.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        } finally {
            app.close();
        }
    }
}
