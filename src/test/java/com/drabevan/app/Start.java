package com.drabevan.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drabevan.app.activities.MainActivity;
import com.drabevan.app.util.InitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would: the application from the manifest,
 * Wi-Fi reported connected, then the lobby through its lifecycle. Saves the lobby as drawn to a
 * PNG and prints the file's name. Run with: mvn -B -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.setWifi(true);
        final MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 30000);
        // This gives the app's threads a little more time to post, then runs what they posted.
        Thread.sleep(500);
        TestSupport.idle();

        View root = lobby.getWindow().getDecorView();
        // setup() has laid out the decor view, so it has a size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Set -Dlobby.png to choose the file; the default is relative to the working directory.
        File file = new File(System.getProperty("lobby.png", "lobby.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Lobby saved to " + file.getAbsolutePath());
    }
}
