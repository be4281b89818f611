/*
 * Starts the app the way the home-screen launcher does, lets Robolectric run it through to a
 * visible window, and saves that window as a PNG image.
 */
package com.ObteMex.rusRadio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher would and writes its window to target/screen.png: mvn -q test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // An ACTION_MAIN intent with CATEGORY_LAUNCHER matches what the home screen sends, so the
        // activity sees the same intent as a real cold start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), RadioStreamsActivity.class);
        // setup() drives create, start, resume and visible, so the decor view is measured and laid
        // out before its size is read.
        RadioStreamsActivity activity = Robolectric.buildActivity(RadioStreamsActivity.class, intent).setup().get();
        View window = activity.getWindow().getDecorView();
        // The size comes from that layout; if either side were zero, createBitmap would throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
