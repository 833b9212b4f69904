package com.veldetro.myq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeDevicesTest {
    @Test
    public void probe() throws Exception {
        AppDriver app = new AppDriver();
        try {
            app.launch();
            app.signIn("owner@example.com", "Garage#2024");
            app.run(3000);
            System.out.println("SCREEN: " + app.describe());
        } finally {
            app.close();
        }
    }
}
