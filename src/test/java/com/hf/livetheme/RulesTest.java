/*
 * Checks the rules under ThemeConfig, ThemeColorFilter and SceneRenderer without any screen. It
 * covers loading and normalising stored settings, the frame rate chosen from reduced motion and
 * battery saver, and the colour matrix built from hue, saturation and brightness. It also covers
 * the particle cap, ripple lifetime and drawing after release. The renderer tests draw straight
 * onto a 420 by 880 bitmap with speed 0, so frames differ only where ripples are. changedNear is
 * also used by WallpaperTest.
 */
package com.hf.livetheme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the studio and the wallpaper rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configLoadsDefaultsAndNormalisesWhatIsStored() {
        ThemeConfig defaults = ThemeConfig.load(context);
        assertEquals(280f, defaults.hue, 0f);
        assertEquals(1.05f, defaults.saturation, 0f);
        assertEquals(60, defaults.fps);
        assertEquals(60, defaults.particleDensity);
        assertTrue(defaults.fishMotion && defaults.sensorParallax && defaults.touchRipples && defaults.waterReflection && defaults.cinematicLighting);
        assertFalse(defaults.batterySaver || defaults.reducedMotion);

        // 45 is stored with both switches off, so the next load shows the fps normalisation on its
        // own.
        ThemeConfig.prefs(context).edit().putInt(ThemeConfig.FPS, 45).putBoolean(ThemeConfig.BATTERY, false).putBoolean(ThemeConfig.REDUCED, false).commit();
        assertEquals("an fps other than 24, 30 or 60 becomes 30", 30, ThemeConfig.load(context).fps);
        // The power manager now reports power saving and animations are scaled to zero, so load
        // must turn both flags on even though the stored values are false.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        ValueAnimator.setDurationScale(0f);
        ThemeConfig system = ThemeConfig.load(context);
        assertTrue("power saving forces battery saver", system.batterySaver);
        assertTrue("animations off force reduced motion", system.reducedMotion);
    }

    @Test
    public void effectiveFpsFollowsReducedMotionAndBatterySaver() {
        ThemeConfig config = new ThemeConfig();
        // A new ThemeConfig runs at 60 fps. Battery saver drops it to 24, and reduced motion
        // overrides both with 1.
        assertEquals(60, config.effectiveFps());
        config.batterySaver = true;
        assertEquals(24, config.effectiveFps());
        config.reducedMotion = true;
        assertEquals(1, config.effectiveFps());
    }

    @Test
    public void colorFilterRotatesHueFrom280AndClampsBrightness() {
        // With saturation and brightness at 1, hue 280 gives the identity matrix. 370 must equal
        // 10, so the hue wraps every 360 degrees.
        assertArrayEquals("hue 280, saturation 1, brightness 1 leave colours as drawn", new ColorMatrix().getArray(), matrix(280f, 1f, 1f), 1e-5f);
        assertArrayEquals("hue wraps around", matrix(10f, 1f, 1f), matrix(370f, 1f, 1f), 1e-5f);
        assertFalse(Arrays.equals(new ColorMatrix().getArray(), matrix(220f, 1f, 1f)));
        // Element 0 scales red into red. Brightness 3 gives 1.35 and brightness 0 gives 0.55, so
        // brightness is held to that range.
        assertEquals(1.35f, matrix(280f, 1f, 3f)[0], 1e-5f);
        assertEquals(0.55f, matrix(280f, 1f, 0f)[0], 1e-5f);
    }

    @Test
    public void batterySaverCapsParticlesAt28() {
        ThemeConfig capped = stillScene();
        capped.batterySaver = true;
        capped.particleDensity = 100;
        ThemeConfig few = stillScene();
        few.batterySaver = true;
        few.particleDensity = 28;
        // With battery saver on, a density of 100 must draw the same frame as 28. Two separate
        // renderers keep either frame from carrying state into the other.
        assertTrue(draw(new SceneRenderer(context), capped, 0).sameAs(draw(new SceneRenderer(context), few, 0)));
    }

    @Test
    public void ripplesKeepTheNewestEightAndEndAfter1800Ms() throws ReflectiveOperationException {
        SceneRenderer renderer = new SceneRenderer(context);
        ThemeConfig config = stillScene();
        Bitmap calm = draw(renderer, config, 0);
        // Adds nine ripples at (40,100), (80,180) … (360,740). With eight kept, the first area
        // must match the calm frame while the second and the last have changed.
        for (int i = 0; i < 9; i++) {
            renderer.addRipple(40 + i * 40, 100 + i * 80);
        }
        Bitmap rippled = draw(renderer, config, 0);
        assertFalse("the oldest of nine is dropped", changedNear(calm, rippled, 40, 100, 12));
        assertTrue(changedNear(calm, rippled, 80, 180, 12));
        assertTrue(changedNear(calm, rippled, 360, 740, 12));
        // Frame time is the uptime clock plus an offset. At 1.5 s ahead the ripples still show,
        // and at 1.9 s ahead they are past their 1.8 s life.
        assertFalse("still drawn at 1.5 s", calm.sameAs(draw(renderer, config, 1_500_000_000L)));
        draw(renderer, config, 1_900_000_000L);
        // The ripple list is private, so it is read by reflection to check that the draw at 1.9 s
        // removed every ripple.
        Field ripples = SceneRenderer.class.getDeclaredField("ripples");
        ripples.setAccessible(true);
        assertTrue("ended after 1.8 s", ((List<?>) ripples.get(renderer)).isEmpty());
    }

    @Test
    public void nothingIsDrawnAfterRelease() {
        SceneRenderer renderer = new SceneRenderer(context);
        // After release, neither the scene nor the added ripple may reach the canvas. The bitmap
        // must stay fully transparent, like a fresh ARGB_8888 bitmap.
        renderer.release();
        renderer.addRipple(100, 100);
        Bitmap bitmap = draw(renderer, new ThemeConfig(), 0);
        assertTrue(bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static float[] matrix(float hue, float saturation, float brightness) {
        ColorMatrix matrix = new ColorMatrix();
        // The filter is read back through getColorMatrix, so its 20 values can be compared.
        ThemeColorFilter.create(hue, saturation, brightness).getColorMatrix(matrix);
        return matrix.getArray();
    }

    /** Settings whose frames change only with ripples. */
    private static ThemeConfig stillScene() {
        ThemeConfig config = new ThemeConfig();
        config.speed = 0f;
        return config;
    }

    private static Bitmap draw(SceneRenderer renderer, ThemeConfig config, long afterNanos) {
        Bitmap bitmap = Bitmap.createBitmap(420, 880, Bitmap.Config.ARGB_8888);
        // Each call passes the current uptime plus the offset as the frame time, and 0 for the
        // three remaining values.
        renderer.draw(new Canvas(bitmap), SystemClock.uptimeNanos() + afterNanos, bitmap.getWidth(), bitmap.getHeight(), 0f, 0f, 0f, config);
        return bitmap;
    }

    /** Whether the two bitmaps differ within the radius (a square) around the point. */
    static boolean changedNear(Bitmap a, Bitmap b, int cx, int cy, int radius) {
        // The square is clipped to the bitmap, so near an edge a smaller area is checked. For
        // example, radius 12 around (40,100) covers x 28 to 52 and y 88 to 112.
        for (int y = Math.max(0, cy - radius); y <= Math.min(a.getHeight() - 1, cy + radius); y++) {
            for (int x = Math.max(0, cx - radius); x <= Math.min(a.getWidth() - 1, cx + radius); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return true;
            }
        }
        return false;
    }
}
