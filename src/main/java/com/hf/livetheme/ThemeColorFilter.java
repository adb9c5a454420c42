package com.hf.livetheme;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds a ColorMatrixColorFilter from a hue, saturation and brightness.
 *
 * Composes a hue rotation, a saturation adjustment and a brightness gain
 * as 5x4 color matrices.
 */
public final class ThemeColorFilter {

    private ThemeColorFilter() {
    }

    // Hue at which no rotation is applied; other hues rotate relative to it.
    private static final float BASE_HUE = 280f;

    public static ColorMatrixColorFilter create(float hue, float saturation, float brightness) {
        // Result lies in [-180, 180]. For example, hue 10 gives -270, which becomes 90. NaN passes
        // through unchanged.
        float hueDegrees = normalizeDegrees(hue - BASE_HUE);
        // ColorMatrix.postConcat(other) computes other x this, so composing
        // A.postConcat(B) yields B x A. Apply order is hue rotation first, then
        // saturation, then brightness gain.
        ColorMatrix color = new ColorMatrix();
        color.postConcat(hueRotation(hueDegrees));

        ColorMatrix hsvSaturation = new ColorMatrix();
        // 0 gives greyscale and 1 leaves colours unchanged.
        hsvSaturation.setSaturation(saturation);
        color.postConcat(hsvSaturation);

        // Gain is clamped to 0.55–1.35. The alpha row passes alpha through.
        float clampedBrightness = Math.max(0.55f, Math.min(1.35f, brightness));
        color.postConcat(new ColorMatrix(new float[] {
            clampedBrightness, 0f, 0f, 0f, 0f,
            0f, clampedBrightness, 0f, 0f, 0f,
            0f, 0f, clampedBrightness, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        }));
        return new ColorMatrixColorFilter(color);
    }

    private static ColorMatrix hueRotation(float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);

        // At 0 degrees this reduces to the identity matrix, so hue equal to BASE_HUE leaves
        // colours as drawn.
        return new ColorMatrix(new float[] {
            0.213f + cos * 0.787f - sin * 0.213f,
            0.715f - cos * 0.715f - sin * 0.715f,
            0.072f - cos * 0.072f + sin * 0.928f, 0f, 0f,
            0.213f - cos * 0.213f + sin * 0.143f,
            0.715f + cos * (1f - 0.715f) + sin * 0.140f,
            0.072f - cos * 0.072f - sin * 0.283f, 0f, 0f,
            0.213f - cos * 0.213f - sin * 0.787f,
            0.715f - cos * 0.715f + sin * 0.715f,
            0.072f + cos * 0.928f + sin * 0.072f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        });
    }

    private static float normalizeDegrees(float degrees) {
        float value = degrees;
        while (value > 180f) value -= 360f;
        while (value < -180f) value += 360f;
        return value;
    }
}
