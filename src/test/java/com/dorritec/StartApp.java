package com.dorritec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric (see README): starts the app with the car module's stand-in,
 * feeds the module the frames of -Dframes=FILE, taps what -Dtaps="A,B,..." names one after the
 * other (menu:ID picks a menu item, back presses Back, say:WORDS lets the listening speech
 * recognizer hear WORDS), runs -Dmillis of the app's clock after each, and writes the screen in
 * front to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        long millis = Long.getLong("millis", 3000);
        String firmware = System.getProperty("firmware", "GA_2.0");
        AppHost host = AppHost.start(firmware.isEmpty() ? null : firmware);
        if (System.getProperty("frames") != null) {
            host.module.play(Paths.get(System.getProperty("frames")));
        }
        host.run(millis);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.startsWith("menu:")) {
                host.menu(tap.substring(5));
            } else if (tap.startsWith("say:")) {
                host.hear(tap.substring(4));
            } else if (tap.equals("back")) {
                host.top().onBackPressed();
            } else if (!tap.isEmpty()) {
                host.tap(tap);
            }
            host.run(millis);
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        host.screenshot(png);
        System.out.println("in front: " + host.top().getClass().getSimpleName() + ", screen: " + png);
    }
}
