/*
 * Renders the app twice under Robolectric and saves each image as a PNG. First the wallpaper
 * engine is driven through WallpaperHost for ten frames. Then the studio activity's decor view is
 * drawn onto a bitmap. The wallpaper host is destroyed before the activity is built, and the test
 * prints the absolute paths of both files.
 */
package com.hf.livetheme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app in its host, Robolectric: the live wallpaper as the system's wallpaper host runs
 * it, then the studio screen from the launcher. Writes a PNG of each to target/.
 * Run with: mvn -B test -Dtest=LiveThemeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveThemeStart {
    @Test
    public void start() throws Exception {
        // WallpaperHost needs a paused Choreographer, so that frames come only as nextFrame steps
        // the main looper's clock.
        ShadowChoreographer.setPaused(true);
        WallpaperHost host = new WallpaperHost(Robolectric.setupService(HFLiveWallpaperService.class), 1080, 2340);
        host.engine.onVisibilityChanged(true);
        Bitmap frame = null;
        // Only the last of ten stepped frames is kept and written.
        for (int i = 0; i < 10; i++) {
            frame = host.nextFrame();
        }
        File wallpaper = write(frame, "wallpaper.png");
        // destroy releases the engine thread's Choreographer first, because Robolectric's single
        // vsync stays with the first Choreographer created and the studio needs it next.
        host.destroy();

        ActivityController<MainActivity> studio = Robolectric.buildActivity(MainActivity.class).setup();
        // Half a second of main-looper time lets work posted during setup run before the window is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View window = studio.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers set to 411
        // by 891 dp at xxhdpi.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File studioScreen = write(screen, "studio.png");
        studio.pause().stop().destroy();

        System.out.println("Live wallpaper: " + wallpaper.getAbsolutePath());
        System.out.println("Studio screen: " + studioScreen.getAbsolutePath());
    }

    /**
     * Writes the bitmap as a PNG under target/, relative to the working directory. PNG is
     * lossless, so the quality value 100 has no effect.
     */
    private static File write(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
