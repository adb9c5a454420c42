package com.hf.livetheme;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Choreographer;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the system's wallpaper host, which Robolectric lacks. It takes the engine from
 * onCreateEngine(), backs the engine's surface with an ImageReader of a phone's size, allows
 * drawing as the host does when it attaches a window, reports the surface, and collects every
 * frame that the engine posts. Frames come as the main looper's clock is stepped, which needs
 * ShadowChoreographer.setPaused(true).
 */
final class WallpaperHost {
    final WallpaperService.Engine engine;
    final Handler engineHandler;
    private final ImageReader reader;
    private final HandlerThread readerThread = new HandlerThread("wallpaper-host");
    private final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();

    WallpaperHost(WallpaperService service, int width, int height) throws ReflectiveOperationException {
        engine = service.onCreateEngine();
        Field handler = engine.getClass().getDeclaredField("handler");
        handler.setAccessible(true);
        engineHandler = (Handler) handler.get(engine);
        readerThread.start();
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        reader.setOnImageAvailableListener(r -> frames.add(copy(r.acquireNextImage())), new Handler(readerThread.getLooper()));
        SurfaceHolder holder = engine.getSurfaceHolder();
        holder.getSurface().transferFrom(reader.getSurface());
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    /**
     * Steps the clock by a 60 Hz frame, once the engine's thread has run what it was sent, and
     * waits for the frame that the engine posts; a second step follows if none comes.
     */
    Bitmap nextFrame() throws InterruptedException {
        for (int step = 0; step < 2; step++) {
            shadowOf(engineHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            shadowOf(engineHandler.getLooper()).idle();
            Bitmap frame = frames.poll(3, TimeUnit.SECONDS);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /** Drops the frames that are already on their way. */
    void skipFrames() throws InterruptedException {
        while (frames.poll(500, TimeUnit.MILLISECONDS) != null) {
            frames.clear();
        }
    }

    /**
     * Hides and destroys the engine. Robolectric has one vsync for all Choreographers, which the
     * first one created keeps, so the engine thread's Choreographer is released first, as the
     * device does when that thread's objects are collected.
     */
    void destroy() {
        engine.onVisibilityChanged(false);
        engineHandler.post(Choreographer::releaseInstance);
        engine.onDestroy();
        readerThread.quitSafely();
    }

    private static Bitmap copy(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
        image.close();
        return frame;
    }
}
