package com.brivovia.gamecenter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start command (README): the stand-in server, then the app as a new user opens it, up to the main
 * screen; prints the Home tab's game names and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        final MainActivity main = LaunchTest.launchAndPassGuide();
        waitFor("the home list", () -> !LaunchTest.homeNames(main).isEmpty());
        List<String> names = LaunchTest.homeNames(main);
        System.out.println("Home tab, from " + server.getBaseUrl() + ":");
        for (String name : names) {
            System.out.println("  " + name);
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
