/*
 * Drives the studio activity through Robolectric as the launcher starts it. Views are found by
 * their text or content description and then clicked, touched or key-pressed. The tests check the
 * stored SharedPreferences and the pixels the preview draws. The Choreographer is paused, so
 * preview frames come only when idle steps the main looper's clock. Frames are read by drawing a
 * view onto a bitmap or through the shadow's invalidation flag, and changedBox locates what a
 * touch changed.
 */
package com.hf.livetheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The studio screen, launched as the launcher starts it, and its preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        // With the Choreographer paused, frames and the preview's invalidations come only when
        // idle advances the main looper's clock.
        ShadowChoreographer.setPaused(true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.hf.livetheme");
        // The package's launch intent must name MainActivity before it is used to build the
        // activity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        prefs = ThemeConfig.prefs(activity);
        // 100 ms lets work posted during setup run before any test looks at the views.
        idle(100);
    }

    @Test
    public void studioOpensWithItsParts() {
        // Each label must be the text of some TextView. Buttons are TextViews too, so tab and
        // action buttons count.
        for (String text : new String[] {"LUMEN / STUDIO", "Reset", "Living amethyst", "Appearance", "Motion", "Quality", "Color collection", "Set live wallpaper"}) {
            assertNotNull(text, find(TextView.class, text));
        }
        assertNotNull(preview());
        // The amethyst_clean drawable must actually decode to a bitmap.
        assertNotNull(BitmapFactory.decodeResource(activity.getResources(), R.drawable.amethyst_clean));
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // System-bar insets of 63 and 42 px must become the root view's top and bottom padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42)).build());
        assertEquals(63, root.getPaddingTop());
        assertEquals(42, root.getPaddingBottom());
    }

    @Test
    public void previewAnimatesAtTheConfiguredRateWhileResumed() {
        LivePreview preview = preview();
        // At the centre, blue more than 40 above green shows the default amethyst hue. The pixel
        // at x 1 must be the opaque colour 0xFF09060F.
        int center = draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        assertTrue("amethyst base", Color.blue(center) > Color.green(center) + 40);
        assertEquals(0xFF09060F, draw(preview).getPixel(1, preview.getHeight() / 2));

        prefs.edit().putInt(ThemeConfig.FPS, 24).commit();
        // The stored 24 fps takes effect only after a pause and resume.
        controller.pause().resume();
        idle(100);
        int frames = 0;
        // 59 steps of 17 ms cover about a second (1003 ms). Each step with an invalidation counts
        // as one frame, and 21 to 27 are accepted for 24 fps.
        for (int i = 0; i < 59; i++) {
            shadowOf(preview).clearWasInvalidated();
            idle(17);
            if (shadowOf(preview).wasInvalidated()) frames++;
        }
        assertTrue("about 24 frames in a second, got " + frames, frames >= 21 && frames <= 27);

        controller.pause();
        shadowOf(preview).clearWasInvalidated();
        // Half a second with no invalidation shows the loop stopped while paused rather than just
        // slowing down.
        idle(500);
        assertFalse("stopped while paused", shadowOf(preview).wasInvalidated());
        controller.resume();
        idle(100);
        assertTrue("restarted on resume", shadowOf(preview).wasInvalidated());

        // The Motion tab is opened so its switches can be found.
        find(Button.class, "Motion").performClick();
        find(Switch.class, "Reduced motion").performClick();
        idle(100);
        shadowOf(preview).clearWasInvalidated();
        idle(500);
        // Reduced motion may draw during the first 100 ms but must not invalidate in the following
        // 500 ms.
        assertFalse("reduced motion draws one frame and stops", shadowOf(preview).wasInvalidated());
        find(Switch.class, "Reduced motion").performClick();
        idle(100);
        shadowOf(preview).clearWasInvalidated();
        idle(100);
        assertTrue("refresh restarts the loop", shadowOf(preview).wasInvalidated());

        controller.pause().stop().destroy();
        // After destroy, the preview draws nothing, so the centre pixel stays transparent 0.
        assertEquals("nothing drawn once released", 0, draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
    }

    @Test
    public void touchAddsARippleAtTheSceneTouchPoint() {
        LivePreview preview = preview();
        // The touch point is 20 px right of centre and a third of the way down, so a ripple there
        // is not confused with the view's midpoint.
        float x = preview.getWidth() / 2f + 20, y = preview.getHeight() / 3f;
        Bitmap before = draw(preview);
        touch(preview, x, y);
        int[] box = changedBox(before, draw(preview));
        assertNotNull("a ripple is drawn", box);
        // The middle of the changed box must lie within 3 px of the touch, so the ripple is placed
        // at the touched point.
        assertEquals(x, (box[0] + box[2]) / 2f, 3f);
        assertEquals(y, (box[1] + box[3]) / 2f, 3f);

        find(Button.class, "Motion").performClick();
        find(Switch.class, "Touch ripples").performClick();
        before = draw(preview);
        touch(preview, x, y);
        // With Touch ripples switched off, the same touch changes no pixel.
        assertEquals("no ripple when ripples are off", null, changedBox(before, draw(preview)));
    }

    @Test
    public void appearanceSwatchesAndSlidersStoreTheColour() {
        LivePreview preview = preview();
        int amethyst = draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        // The selected swatch's text carries a check mark. After the click the mark moves to
        // Sapphire, which stores hue 220.
        assertNotNull(find(Button.class, "✓ Amethyst"));
        find(Button.class, "Sapphire").performClick();
        assertEquals(220f, prefs.getFloat(ThemeConfig.HUE, 0f), 0f);
        assertNotNull(find(Button.class, "✓ Sapphire"));
        assertNotNull(find(Button.class, "Amethyst"));
        assertNotEquals("the preview takes the new hue", amethyst, draw(preview).getPixel(preview.getWidth() / 2, preview.getHeight() / 2));

        // Each drag is one key step. Hue stores the progress as it is, while saturation and
        // brightness store progress divided by 100.
        assertEquals(drag("Hue"), prefs.getFloat(ThemeConfig.HUE, 0f), 0f);
        assertEquals(drag("Saturation") / 100f, prefs.getFloat(ThemeConfig.SATURATION, 0f), 1e-6f);
        assertEquals(drag("Brightness") / 100f, prefs.getFloat(ThemeConfig.BRIGHTNESS, 0f), 1e-6f);
        find(SeekBar.class, "Hue").setProgress(10);
        // setProgress from code is not a user change, so the hue keeps 238, the progress the
        // earlier drag reached.
        assertEquals("only user drags are stored", 238f, prefs.getFloat(ThemeConfig.HUE, 0f), 0f);
    }

    @Test
    public void motionControlsStoreTheirKeys() {
        find(Button.class, "Motion").performClick();
        // Each pair is a switch label and the preference key that switch writes.
        String[][] toggles = {{"Reduced motion", "reduced_motion"}, {"Koi movement", "fish"}, {"Tilt depth", "sensor"}, {"Touch ripples", "ripples"}, {"Reflected light", "water"}, {"Atmosphere", "lighting"}};
        for (String[] toggle : toggles) {
            Switch control = find(Switch.class, toggle[0]);
            control.performClick();
            // The default passed is the opposite of the switch state, so a key that was never
            // written fails instead of matching by chance.
            assertEquals(toggle[0], control.isChecked(), prefs.getBoolean(toggle[1], !control.isChecked()));
        }
        assertEquals(drag("Flow speed") / 100f, prefs.getFloat(ThemeConfig.SPEED, 0f), 1e-6f);
        assertEquals(drag("Depth") / 100f, prefs.getFloat(ThemeConfig.PARALLAX, 0f), 1e-6f);
        // After one click on each switch, reduced motion is on and all five other flags are off,
        // so each one started on.
        ThemeConfig config = ThemeConfig.load(activity);
        assertTrue(config.reducedMotion);
        assertFalse(config.fishMotion || config.sensorParallax || config.touchRipples || config.waterReflection || config.cinematicLighting);
    }

    @Test
    public void qualityControlsStoreFpsBatteryAndParticles() {
        find(Button.class, "Quality").performClick();
        // 0xFF201329 is the text colour of the selected fps button, and it must move from 60 to 30
        // with the click.
        assertEquals(0xFF201329, find(Button.class, "60 fps").getCurrentTextColor());
        find(Button.class, "30 fps").performClick();
        assertEquals(30, prefs.getInt(ThemeConfig.FPS, 0));
        assertEquals("the highlight moves", 0xFF201329, find(Button.class, "30 fps").getCurrentTextColor());
        assertNotEquals(0xFF201329, find(Button.class, "60 fps").getCurrentTextColor());
        find(Switch.class, "Battery saver").performClick();
        assertTrue(prefs.getBoolean(ThemeConfig.BATTERY, false));
        // Particles stores its progress as an int with no scaling.
        assertEquals(drag("Particles"), prefs.getInt(ThemeConfig.PARTICLES, -1));
    }

    @Test
    public void resetClearsOnlyWhenConfirmed() {
        // Rose stores hue 350, so there is a changed value for Reset to clear.
        find(Button.class, "Rose").performClick();
        find(Button.class, "Reset").performClick();
        // The confirmation dialog shows only after the looper idles, and its negative button is
        // Keep settings.
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("Keep settings changes nothing", 350f, prefs.getFloat(ThemeConfig.HUE, 0f), 0f);

        find(Button.class, "Reset").performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming removes every stored key, leaving ThemeConfig to fall back to its defaults.
        assertTrue(prefs.getAll().isEmpty());
        assertNotNull("the tab shows the defaults", find(Button.class, "✓ Amethyst"));
    }

    @Test
    public void setLiveWallpaperOpensThePickerOrExplains() {
        find(Button.class, "Set live wallpaper").performClick();
        // The picker intent must name this app's wallpaper service as the live wallpaper
        // component.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, HFLiveWallpaperService.class), picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));

        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // button must fall back to a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        find(Button.class, "Set live wallpaper").performClick();
        assertEquals("Choose Lumen Live Theme in your phone's wallpaper settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openTabSurvivesRecreation() {
        find(Button.class, "Quality").performClick();
        Bundle state = new Bundle();
        // The saved state goes to a new activity built without the launch intent, as the system
        // recreates it.
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle(100);
        // Find your balance is Quality-tab text, so it shows the tab was restored along with its
        // selected button.
        assertNotNull(find(TextView.class, "Find your balance"));
        assertTrue(find(Button.class, "Quality").isSelected());
    }

    private LivePreview preview() {
        return find(LivePreview.class, null);
    }

    /** Moves the seek bar one step as a user's key press does and returns its new progress. */
    private int drag(String label) {
        SeekBar bar = find(SeekBar.class, label);
        // A DPAD_RIGHT key press moves the bar as a user does, so the activity's from-user path
        // runs, which setProgress does not trigger.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return bar.getProgress();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, and no up follows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Drawing calls the view directly at its current size, independent of the paused
     * Choreographer.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bounds of the pixels that differ, as left, top, right, bottom, or null. */
    private static int[] changedBox(Bitmap a, Bitmap b) {
        int[] box = null;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    // Each differing pixel widens the box. For example, changes at (5,9) and
                    // (2,12) give {2, 9, 5, 12}.
                    box = box == null ? new int[] {x, y, x, y} : new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view of the type whose text or content description is the label (any, if null). */
    private <T extends View> T find(Class<T> type, String label) {
        // The list is used as a queue for a breadth-first walk of the window's view tree, starting
        // at the decor view.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            // TextViews, including buttons and switches, match by their text, and other views
            // match by content description.
            CharSequence name = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // contentEquals compares against any CharSequence, such as a spanned text from
            // getText.
            if (type.isInstance(view) && (label == null || name != null && label.contentEquals(name))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }
}
