package com.zallalin.aplication.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on Robolectric as its host, and writes the main screen to
 * target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        // Six seconds of idle time outlast the loading overlay.
        Host.idle(6000);
        View screen = main.getWindow().getDecorView();
        // The size comes from layout, which the launch and idling have done.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/main.png");
    }
}
