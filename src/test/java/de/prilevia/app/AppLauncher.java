package de.prilevia.app;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, with Robolectric as its host: not part of the test suite, it runs only when
 * named, {@code mvn test -Dtest=AppLauncher [-Dopen="drawer entry"]}. It launches MainActivity on
 * the stand-in servers, opens the named drawer entry if one is given, lets the app settle, saves a
 * screenshot as target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Rule
    public final StandInApp app = new StandInApp();

    @Test
    public void launch() throws Exception {
        app.launch();
        String entry = System.getProperty("open", "");
        if (!entry.isEmpty()) {
            app.open(entry);
        }
        app.settle();

        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            app.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        for (String text : StandInApp.texts(app.activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
