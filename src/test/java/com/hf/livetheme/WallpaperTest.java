/*
 * Tests the wallpaper engine through WallpaperHost, which backs the engine's surface with a 1080
 * by 2340 ImageReader and returns each posted frame. setUp pauses the Choreographer so frames come
 * only as nextFrame steps the clock. It also adds a game rotation vector sensor and gets the
 * preferences the engine reads. show creates the host and makes the engine visible, returning it
 * as the SensorEventListener that is checked for registration. Tests change preferences, send
 * touches and broadcasts, and compare frames pixel by pixel with RulesTest.changedNear.
 */
package com.hf.livetheme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

/** The live wallpaper's engine, as onCreateEngine() gives it to the wallpaper host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private HFLiveWallpaperService service;
    private SensorManager sensors;
    private SharedPreferences prefs;
    private WallpaperHost host;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        service = Robolectric.setupService(HFLiveWallpaperService.class);
        sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager gets a game rotation vector sensor before the engine is
        // created, so the engine has a tilt sensor to register on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        prefs = ThemeConfig.prefs(service);
    }

    @After
    public void tearDown() {
        // A test that destroys the host itself sets it to null, so the host is not destroyed
        // twice.
        if (host != null) host.destroy();
    }

    @Test
    public void engineDrawsTheSceneWhileVisibleWithASurfaceUntilDestroyed() throws Exception {
        SensorEventListener engine = show();
        Bitmap frame = host.nextFrame();
        assertNotNull(frame);
        // In the 1080 by 2340 frame, (540,1800) samples the amethyst base, and (749,583) must be
        // strongly red where the top koi is drawn.
        int base = frame.getPixel(540, 1800), koi = frame.getPixel(749, 583);
        assertTrue("amethyst base", Color.blue(base) > Color.green(base) + 40);
        assertTrue("top koi", Color.red(koi) > 200 && Color.blue(koi) < 120);

        host.engine.onVisibilityChanged(false);
        // Frames already on their way are dropped first, so a null frame shows the engine stopped
        // drawing once hidden.
        host.skipFrames();
        assertNull("nothing drawn while hidden", host.nextFrame());
        host.engine.onVisibilityChanged(true);
        assertNotNull(host.nextFrame());
        // The host holds the surface's lock, as it does while it changes the surface, so the next
        // frame stops midway; the surface is destroyed only once that frame is done with it.
        Thread thread = host.engineHandler.getLooper().getThread();
        // Holding the holder's surface lock makes the engine thread block on its next frame.
        ReentrantLock surfaceLock = ((BaseSurfaceHolder) host.engine.getSurfaceHolder()).mSurfaceLock;
        surfaceLock.lock();
        // The clock is stepped in 17 ms frames until the engine thread queues on the lock, for at
        // most 50 tries.
        for (int i = 0; i < 50 && !surfaceLock.hasQueuedThread(thread); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(20);
        }
        Thread destroying = new Thread(() -> host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder()));
        destroying.start();
        destroying.join(500);
        // The destruction waited for the frame only if, after 500 ms, it is still running while
        // the engine thread is queued on the lock.
        boolean waited = destroying.isAlive() && surfaceLock.hasQueuedThread(thread);
        surfaceLock.unlock();
        assertTrue("the surface is destroyed after the frame that uses it", waited);
        destroying.join(5000);
        assertFalse(destroying.isAlive());
        host.skipFrames();
        assertNull("nothing drawn without a surface", host.nextFrame());

        host.destroy();
        host = null;
        // Joining the engine's looper thread checks that the thread ends after destroy.
        thread.join(5000);
        assertFalse("the wallpaper thread ends", thread.isAlive());
        assertFalse(shadowOf(sensors).hasListener(engine));
        // No receiver may remain for the power-save broadcast once the engine is destroyed.
        assertTrue(shadowOf(service.getApplication()).getReceiversForIntent(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)).isEmpty());
    }

    @Test
    public void touchesAddRipplesDownAlwaysAndMoveAtMostEvery90Ms() throws Exception {
        prefs.edit().putFloat(ThemeConfig.SPEED, 0f).commit(); // a still scene, so only ripples change a frame
        show();
        host.nextFrame();
        host.skipFrames();
        Bitmap still = host.nextFrame();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 1500);
        // The first frame after DOWN may not show the ripple yet, so the loop below keeps
        // checking.
        boolean rippled = RulesTest.changedNear(still, host.nextFrame(), 300, 1500, 150);
        touch(MotionEvent.ACTION_MOVE, 800, 600);
        // The loop runs until the DOWN ripple has shown and more than 90 ms have passed. No frame
        // in that time may change near the MOVE point, and the DOWN ripple must appear within 200
        // ms.
        while (!rippled || SystemClock.uptimeMillis() - down <= 90) {
            Bitmap frame = host.nextFrame();
            rippled |= RulesTest.changedNear(still, frame, 300, 1500, 150);
            assertFalse("a MOVE within 90 ms adds none", RulesTest.changedNear(still, frame, 800, 600, 150));
            assertTrue("DOWN adds a ripple", rippled || SystemClock.uptimeMillis() - down < 200);
        }
        // A MOVE sent after 90 ms must show a ripple within five frames.
        touch(MotionEvent.ACTION_MOVE, 800, 600);
        assertTrue("a later MOVE adds one", changesNear(still, 800, 600));
    }

    @Test
    public void tiltSensorListensOnlyWhileVisibleWithTiltOnAndFollowsSettings() throws Exception {
        SensorEventListener engine = show();
        assertTrue(shadowOf(sensors).hasListener(engine));
        prefs.edit().putBoolean(ThemeConfig.SENSOR, false).commit();
        // Committing the preference makes the engine reload and unregister at once, with no frame
        // step in between.
        assertFalse("a settings change reloads", shadowOf(sensors).hasListener(engine));
        prefs.edit().putBoolean(ThemeConfig.SENSOR, true).putBoolean(ThemeConfig.REDUCED, true).commit();
        assertFalse("reduced motion", shadowOf(sensors).hasListener(engine));
        prefs.edit().putBoolean(ThemeConfig.REDUCED, false).commit();
        assertTrue(shadowOf(sensors).hasListener(engine));
        host.engine.onVisibilityChanged(false);
        assertFalse("hidden", shadowOf(sensors).hasListener(engine));
    }

    @Test
    public void powerSaveBroadcastReloadsSettings() throws Exception {
        prefs.edit().putFloat(ThemeConfig.SPEED, 0f).commit();
        show();
        host.nextFrame();
        host.skipFrames();
        Bitmap full = host.nextFrame();
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The broadcast is sent by hand and the main looper idled, so the engine's receiver runs.
        service.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean thinned = false;
        // Up to five frames allow the reload to reach the engine thread. With speed 0, any frame
        // that differs from the still one shows the change.
        for (int i = 0; i < 5 && !thinned; i++) {
            thinned = !full.sameAs(host.nextFrame());
        }
        assertTrue("battery saver thins the particles", thinned);
    }

    private SensorEventListener show() throws ReflectiveOperationException {
        // The surface is 1080 by 2340, so pixel coordinates in these tests are in that space.
        host = new WallpaperHost(service, 1080, 2340);
        host.engine.onVisibilityChanged(true);
        return (SensorEventListener) host.engine;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so the engine sees each event as it happens.
        host.engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Whether one of the next five frames differs from the given one near the point. */
    private boolean changesNear(Bitmap before, int x, int y) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            if (RulesTest.changedNear(before, host.nextFrame(), x, y, 150)) return true;
        }
        return false;
    }
}
