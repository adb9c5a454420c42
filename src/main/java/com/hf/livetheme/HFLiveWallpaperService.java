/*
 * Runs a live wallpaper whose engine draws a SceneRenderer scene on a dedicated display-priority
 * thread, paced by that thread's Choreographer. Callbacks for surface, visibility, offsets, touch,
 * sensor, preference and power-save events write volatile fields or post work to the handler, and
 * each frame reads those fields. Frames are requested only while the wallpaper is visible, the
 * surface is ready and the engine is not destroyed; otherwise schedule() pauses the renderer. Tilt
 * is measured against the first rotation reading taken after each sensor registration.
 */
package com.hf.livetheme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;

public class HFLiveWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new HFEngine();
    }

    private final class HFEngine extends Engine
            implements Choreographer.FrameCallback, SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {
        private final SharedPreferences prefs = ThemeConfig.prefs(HFLiveWallpaperService.this);
        private final SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        /**
         * Prefers the game rotation vector and falls back to the plain rotation vector; the field
         * is null when neither exists or there is no sensor manager.
         */
        private final Sensor rotation = sensors == null ? null : sensors.getDefaultSensor(sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null ? Sensor.TYPE_GAME_ROTATION_VECTOR : Sensor.TYPE_ROTATION_VECTOR);
        /**
         * The renderer, the Choreographer and every frame callback belong to this thread's looper.
         */
        private final HandlerThread thread = new HandlerThread("HF-Wallpaper", Process.THREAD_PRIORITY_DISPLAY);
        private final Handler handler;
        private final float[] matrix = new float[9];
        private final float[] orientation = new float[3];
        private SceneRenderer renderer;
        private volatile ThemeConfig config;
        private Choreographer clock;
        /**
         * Nanosecond time of the last frame slot drawn; zero means the next callback draws at
         * once.
         */
        private long lastFrame;
        private long lastTouch;
        /**
         * Horizontal launcher offset shifted so the middle page gives zero.
         */
        private volatile float page;
        private volatile float tiltX;
        private volatile float tiltY;
        /**
         * Roll and pitch captured at calibration, used as the zero point for tilt.
         */
        private float originX;
        private float originY;
        private boolean calibrated;
        private volatile boolean visible;
        private volatile boolean surfaceReady;
        private volatile boolean destroyed;
        private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };

        HFEngine() {
            config = ThemeConfig.load(HFLiveWallpaperService.this);
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);
            thread.start();
            handler = new Handler(thread.getLooper());
            // Choreographer.getInstance binds to the calling thread's looper, so it must run here;
            // until this runs, clock is null and schedule() returns early.
            handler.post(() -> {
                renderer = new SceneRenderer(HFLiveWallpaperService.this);
                clock = Choreographer.getInstance();
                schedule();
            });
            prefs.registerOnSharedPreferenceChangeListener(this);
            // The not-exported flag keeps other apps from delivering to this receiver, and the
            // overload that takes it exists only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(powerReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(powerReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            }
        }

        /**
         * Runs on the wallpaper thread. It removes any pending callback first so repeated calls
         * never stack two callbacks for one vsync, and it resets lastFrame so the first frame
         * after resuming draws immediately.
         */
        private void schedule() {
            if (clock == null) {
                return;
            }
            clock.removeFrameCallback(this);
            if (!visible || !surfaceReady || destroyed) {
                if (renderer != null) {
                    renderer.pause();
                }
                return;
            }
            lastFrame = 0;
            clock.postFrameCallback(this);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            // State can change between posting and vsync, so it is rechecked here.
            if (!visible || !surfaceReady || destroyed || renderer == null) {
                return;
            }
            ThemeConfig current = config;
            // For example, 30 fps gives 33,333,333 ns. The 1 ms slack below lets a vsync arriving
            // slightly early still count, so at 60 Hz every second vsync draws.
            long interval = 1_000_000_000L / current.effectiveFps();
            if (lastFrame == 0 || frameTimeNanos - lastFrame >= interval - 1_000_000L) {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas canvas = null;
                try {
                    // The main thread can tear the surface down at any time; exceptions from
                    // locking or drawing are logged and the frame is dropped.
                    if (holder.getSurface().isValid()) {
                        canvas = holder.lockHardwareCanvas();
                        renderer.draw(canvas, frameTimeNanos, canvas.getWidth(), canvas.getHeight(), tiltX, tiltY, page, current);
                    }
                } catch (IllegalStateException | IllegalArgumentException exception) {
                    Log.d("HFTheme", "Wallpaper surface changed", exception);
                } finally {
                    if (canvas != null) {
                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (IllegalStateException exception) {
                            Log.d("HFTheme", "Surface closed", exception);
                        }
                    }
                }
                // Advances by exactly one interval to hold a steady cadence unless more than three
                // intervals have passed. With a 33.3 ms interval, a 34 ms gap moves lastFrame
                // forward by 33.3 ms, while a 200 ms gap resyncs it to now.
                lastFrame = lastFrame != 0 && frameTimeNanos - lastFrame <= interval * 3 ? lastFrame + interval : frameTimeNanos;
            }
            // With reduced motion, one frame is drawn and the loop stops until another schedule()
            // call.
            if (!current.reducedMotion) {
                clock.postFrameCallback(this);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceReady = true;
            // The frame-rate hint exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && holder.getSurface().isValid()) {
                holder.getSurface().setFrameRate(config.effectiveFps(), Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
            // Scheduling must happen on the wallpaper thread because clock and renderer live
            // there.
            handler.post(this::schedule);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            CountDownLatch scheduled = new CountDownLatch(1);
            handler.post(() -> {
                schedule();
                scheduled.countDown();
            });
            // The flag is cleared before the surface goes away so a frame already queued will not
            // lock it, and waiting for the wallpaper thread lets a frame in progress post first.
            try {
                scheduled.await();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Reloads the config and re-registers or drops the sensor on every visibility change,
            // so the sensor runs only while the wallpaper is visible.
            config = ThemeConfig.load(HFLiveWallpaperService.this);
            updateSensor();
            handler.post(this::schedule);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            page = xOffset - 0.5f;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            ThemeConfig current = config;
            if (!current.touchRipples || current.reducedMotion) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Every DOWN adds a ripple, and a MOVE adds one only when more than 90 ms have passed
            // since the last ripple; all other actions are ignored.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN
                    && (event.getActionMasked() != MotionEvent.ACTION_MOVE || now - lastTouch <= 90L)) {
                return;
            }
            lastTouch = now;
            float x = event.getX();
            float y = event.getY();
            // The ripple is handed to the wallpaper thread, which owns the renderer.
            handler.post(() -> {
                if (renderer != null && !destroyed) {
                    renderer.addRipple(x, y);
                }
            });
        }

        private void updateSensor() {
            if (sensors == null) {
                return;
            }
            // Unregistering first prevents duplicate registration, and clearing calibrated makes
            // the next reading the new origin.
            sensors.unregisterListener(this);
            calibrated = false;
            ThemeConfig current = config;
            if (!visible || destroyed || rotation == null || !current.sensorParallax || current.reducedMotion) {
                return;
            }
            sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            SensorManager.getOrientation(matrix, orientation);
            if (!calibrated) {
                originX = orientation[2];
                originY = orientation[1];
                calibrated = true;
            }
            // A 0.55 rad offset (about 31.5°) gives full tilt; for example, 0.275 rad from the
            // origin gives 0.5, and anything beyond that range is clamped to ±1.
            tiltX = clamp(angle(orientation[2] - originX) / 0.55f);
            tiltY = clamp(angle(orientation[1] - originY) / 0.55f);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Wraps an angle into (-π, π] so crossing ±π does not jump; for example, 6.0 becomes about
         * -0.28.
         */
        private float angle(float radians) {
            return (float) Math.atan2(Math.sin(radians), Math.cos(radians));
        }

        private float clamp(float value) {
            return Math.max(-1f, Math.min(1f, value));
        }

        /**
         * Called for both preference changes and power-save broadcasts, since either can change
         * the effective config.
         */
        private void reload() {
            config = ThemeConfig.load(HFLiveWallpaperService.this);
            updateSensor();
            handler.post(this::schedule);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            reload();
        }

        @Override
        public void onDestroy() {
            // These flags are set first so frames and ripples already queued become no-ops.
            destroyed = true;
            visible = false;
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            if (sensors != null) {
                sensors.unregisterListener(this);
            }
            unregisterReceiver(powerReceiver);
            // Releasing on the wallpaper thread keeps the renderer confined there; quitSafely lets
            // messages already due run before the looper exits.
            handler.post(() -> {
                if (clock != null) {
                    clock.removeFrameCallback(this);
                }
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                thread.quitSafely();
            });
            super.onDestroy();
        }
    }
}
