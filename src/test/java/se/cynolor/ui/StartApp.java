package se.cynolor.ui;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: the launcher runs under Robolectric as Android runs it, the
 * user grants the storage permission, and the screen is saved to target/start.png while the
 * browser's listing is printed. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        File png = new File("target/start.png");
        app.screenshot(png);
        System.out.println("Title: " + app.activity.getSupportActionBar().getTitle());
        System.out.println("Listed:");
        for (String name : app.listing()) {
            System.out.println("  " + name);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
