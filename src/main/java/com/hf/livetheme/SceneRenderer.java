/*
 * Renders an animated wallpaper scene onto a Canvas in layers: a base image scaled to cover the
 * view, optional moving light, drifting particles, two fish bitmaps bent through a mesh, water
 * lines and touch ripples. Colour comes from a ThemeColorFilter set on the shared bitmap paint and
 * from an accent colour derived from the hue. Both are rebuilt only when hue, saturation or
 * brightness change. Each draw advances an animation clock from frame timestamps, eases the sensor
 * and page inputs, and computes one placement that every layer shares. The public methods are
 * synchronized, so ripples added from another thread and the per-frame state share the instance
 * lock.
 */
package com.hf.livetheme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SceneRenderer {
    /**
     * Size of the source artwork in its own pixel units; the TOP_* and BOT_* rectangles below are
     * expressed in this space, and draw maps it to the screen with a single scale and offset.
     */
    static final float SRC_W = 863f;
    static final float SRC_H = 1822f;
    private static final float TOP_X = 385f;
    private static final float TOP_Y = 247f;
    private static final float TOP_W = 398f;
    private static final float TOP_H = 470f;
    private static final float BOT_X = 117f;
    private static final float BOT_Y = 967f;
    private static final float BOT_W = 331f;
    private static final float BOT_H = 370f;
    /**
     * Grid cells for drawBitmapMesh, giving (12+1)*(18+1) = 247 vertices, or 494 floats in
     * fishVertices.
     */
    private static final int MESH_X = 12;
    private static final int MESH_Y = 18;

    private final Bitmap sourceBase;
    private final Bitmap sourceTopFish;
    private final Bitmap sourceBottomFish;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix fishMatrix = new Matrix();
    /**
     * Fixed seed, so particle layouts repeat from run to run; each regeneration continues the same
     * sequence rather than restarting it.
     */
    private final Random random = new Random(14731L);
    private final List<Particle> particles = new ArrayList<>();
    private final List<Ripple> ripples = new ArrayList<>();

    /**
     * These point at the source bitmaps themselves; the tint is applied when drawing, through
     * bitmapPaint's colour filter.
     */
    private Bitmap tintedBase;
    private Bitmap tintedTopFish;
    private Bitmap tintedBottomFish;
    private RadialGradient glow;
    private LinearGradient sweep;
    private int accentColor;
    /**
     * NaN never compares equal, so these cannot match any config value until ensureTinted has
     * stored real ones.
     */
    private float lastHue = Float.NaN;
    private float lastSat = Float.NaN;
    private float lastBrightness = Float.NaN;
    private int lastParticleCount = -1;

    private long previousFrame;
    private double elapsed;
    private float smoothX;
    private float smoothY;
    private float smoothPage;
    private boolean released;

    public SceneRenderer(Context context) {
        sourceBase = BitmapFactory.decodeResource(context.getResources(), R.drawable.amethyst_clean);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fish bitmaps are decoded at half size; drawFish scales by sourceW / bitmap width, so
        // their on-screen size and position do not depend on this factor.
        options.inSampleSize = 2;
        sourceTopFish = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_koi_clean, options);
        sourceBottomFish = BitmapFactory.decodeResource(context.getResources(), R.drawable.bottom_koi_clean, options);
    }

    /**
     * Idempotent. Because the tinted fields reference the sources, recycleIfOwned skips them and
     * each source is recycled exactly once. Afterwards draw and addRipple return without touching
     * any bitmap.
     */
    public synchronized void release() {
        if (released) return;
        released = true;
        recycleIfOwned(tintedBase, sourceBase);
        recycleIfOwned(tintedTopFish, sourceTopFish);
        recycleIfOwned(tintedBottomFish, sourceBottomFish);
        sourceBase.recycle();
        sourceTopFish.recycle();
        sourceBottomFish.recycle();
    }

    /**
     * Zeroing previousFrame makes the next draw use dt = 0, so time spent paused does not jump the
     * animation forward.
     */
    public synchronized void pause() {
        previousFrame = 0;
        ripples.clear();
    }

    private static void recycleIfOwned(Bitmap bitmap, Bitmap source) {
        if (bitmap != null && bitmap != source && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Keeps at most 8 ripples by dropping the oldest. The birth time uses System.nanoTime, so
     * drawRipples ages ripples correctly only when draw receives frame times on that same clock.
     */
    public synchronized void addRipple(float x, float y) {
        if (released) return;
        if (ripples.size() >= 8) ripples.remove(0);
        ripples.add(new Ripple(x, y, System.nanoTime()));
    }

    public synchronized void draw(
            Canvas canvas,
            long frameTimeNanos,
            int width,
            int height,
            float sensorX,
            float sensorY,
            float pagePosition,
            ThemeConfig config
    ) {
        if (released || width <= 0 || height <= 0) return;
        ensureTinted(config);
        ensureParticles(config);
        // The first frame gets dt 0; after that, a gap is capped at 0.05 s, so a 200 ms stall
        // advances the animation by only 50 ms.
        double dt = previousFrame == 0 ? 0.0 : Math.min(0.05, (frameTimeNanos - previousFrame) / 1_000_000_000.0);
        previousFrame = frameTimeNanos;
        if (!config.reducedMotion) elapsed += dt * config.speed;
        float t = config.reducedMotion ? 0f : (float) elapsed;
        // Frame-rate independent easing: at 60 fps, dt ≈ 0.0167 gives 1 − e^(−0.083) ≈ 0.08, so
        // each smoothed value covers about 8% of the remaining distance per frame.
        float interpolation = (float) (1.0 - Math.exp(-dt * 5.0));
        smoothX += (sensorX - smoothX) * interpolation;
        smoothY += (sensorY - smoothY) * interpolation;
        smoothPage += (pagePosition - smoothPage) * interpolation;

        // Cover scaling with 6.5% overscan, so the image stays over the screen while parallax
        // shifts it. For 1080x2400: max(1.251, 1.317) × 1.065 ≈ 1.403, drawing 1211x2556 with left
        // ≈ −65.
        float scale = Math.max(width / SRC_W, height / SRC_H) * 1.065f;
        float drawW = SRC_W * scale;
        float drawH = SRC_H * scale;
        // Raw sensor values are clamped to ±1 before use, so the offset never exceeds 3.5% of the
        // shorter side times config.parallax; the base then moves by only 30% / 22% of it.
        float parallaxRange = Math.min(width, height) * 0.035f * config.parallax;
        float parallaxX = config.sensorParallax && !config.reducedMotion ? clamp(smoothX, -1f, 1f) * parallaxRange : 0f;
        float parallaxY = config.sensorParallax && !config.reducedMotion ? clamp(smoothY, -1f, 1f) * parallaxRange : 0f;
        float pageOffset = config.reducedMotion ? 0f : smoothPage * width * 0.025f;
        float left = (width - drawW) * 0.5f - parallaxX * 0.30f - pageOffset * 0.35f;
        float top = (height - drawH) * 0.5f - parallaxY * 0.22f;

        // Painting a dark fill first keeps uncovered pixels consistent when overscan and parallax
        // leave a gap.
        canvas.drawColor(Color.rgb(6, 3, 10));
        destination.set(left, top, left + drawW, top + drawH);
        canvas.drawBitmap(tintedBase, null, destination, bitmapPaint);
        if (config.cinematicLighting) {
            drawCinematicLighting(canvas, width, height, t, config.hue, parallaxX, parallaxY);
        }
        drawParticles(canvas, width, height, t, 1f, parallaxX, parallaxY, config);
        if (config.fishMotion && !config.reducedMotion) {
            drawFish(canvas, tintedTopFish, TOP_X, TOP_Y, TOP_W, TOP_H, left, top, scale, parallaxX, parallaxY, pageOffset, t, 1f, true, config);
            drawFish(canvas, tintedBottomFish, BOT_X, BOT_Y, BOT_W, BOT_H, left, top, scale, parallaxX, parallaxY, pageOffset, t, 1f, false, config);
        } else {
            // Passing zero offsets, time and intensity removes every wave, rotation and mesh bend,
            // so the fish sit still at their anchors.
            drawFish(canvas, tintedTopFish, TOP_X, TOP_Y, TOP_W, TOP_H, left, top, scale, 0f, 0f, 0f, 0f, 0f, true, config);
            drawFish(canvas, tintedBottomFish, BOT_X, BOT_Y, BOT_W, BOT_H, left, top, scale, 0f, 0f, 0f, 0f, 0f, false, config);
        }
        if (config.waterReflection && !config.reducedMotion) drawWater(canvas, width, height, t, 1f, config.hue);
        if (config.touchRipples && !config.reducedMotion) drawRipples(canvas, frameTimeNanos, config.hue);
    }

    /**
     * Rebuilds the colour filter, accent colour and both gradients only when hue, saturation or
     * brightness change; otherwise this returns straight away.
     */
    private void ensureTinted(ThemeConfig config) {
        if (tintedBase != null
                && config.hue == lastHue
                && config.saturation == lastSat
                && config.brightness == lastBrightness) return;
        tintedBase = sourceBase;
        tintedTopFish = sourceTopFish;
        tintedBottomFish = sourceBottomFish;
        bitmapPaint.setColorFilter(ThemeColorFilter.create(config.hue, config.saturation, config.brightness));
        hsv[0] = config.hue;
        // The accent colour keeps the theme hue at fixed saturation and full value, and particles,
        // water and ripples all share it.
        hsv[1] = 0.52f;
        hsv[2] = 1f;
        accentColor = Color.HSVToColor(hsv);
        // Strips alpha so the glow runs from a faint accent at its centre to the same colour fully
        // transparent at radius 1.
        int alphaColor = accentColor & 0x00FFFFFF;
        glow = new RadialGradient(
                0f,
                0f,
                1f,
                new int[]{0x14000000 | alphaColor, alphaColor},
                null,
                Shader.TileMode.CLAMP
        );
        // Both gradients are unit-sized at the origin; drawCinematicLighting places them each
        // frame through their local matrices.
        sweep = new LinearGradient(-1f, 0f, 1f, 0f, new int[]{0, 0x09FFFFFF, 0}, null, Shader.TileMode.CLAMP);
        lastHue = config.hue;
        lastSat = config.saturation;
        lastBrightness = config.brightness;
    }

    private Bitmap tint(Bitmap input, ThemeConfig config) {
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(ThemeColorFilter.create(config.hue, config.saturation, config.brightness));
        canvas.drawBitmap(input, 0, 0, paint);
        return output;
    }

    private void ensureParticles(ThemeConfig config) {
        // Battery saver caps the count at 28. Any change in count regenerates the whole list, so
        // switching back does not restore the earlier particles.
        int requested = config.batterySaver ? Math.min(28, config.particleDensity) : config.particleDensity;
        if (requested == lastParticleCount) return;
        particles.clear();
        for (int i = 0; i < requested; i++) particles.add(new Particle(random));
        lastParticleCount = requested;
    }

    private void drawCinematicLighting(
            Canvas canvas,
            int width,
            int height,
            float t,
            float hue,
            float parallaxX,
            float parallaxY
    ) {
        // The glow centre wanders slowly around 52% / 34% of the screen and follows parallax more
        // strongly than the base image does.
        float glowX = width * (0.52f + (float) Math.sin(t * 0.11f) * 0.11f) + parallaxX * 0.35f;
        float glowY = height * (0.34f + (float) Math.cos(t * 0.09f) * 0.06f) + parallaxY * 0.25f;
        glowMatrix.setScale(Math.max(width, height) * 0.54f, Math.max(width, height) * 0.54f);
        glowMatrix.postTranslate(glowX, glowY);
        glow.setLocalMatrix(glowMatrix);
        // Restores full alpha because drawParticles leaves fxPaint's colour semi-transparent, and
        // a shader is drawn with the paint's alpha.
        fxPaint.setAlpha(255);
        fxPaint.setShader(glow);
        canvas.drawRect(0, 0, width, height, fxPaint);
        fxPaint.setShader(null);

        // sweepX ranges from −0.3 to 1.3 widths, so the tilted band fully leaves the screen on
        // both sides during its cycle.
        float sweepX = width * (0.5f + (float) Math.sin(t * 0.075f) * 0.8f);
        sweepMatrix.setScale(width * 0.28f, height);
        sweepMatrix.postRotate(-18f);
        sweepMatrix.postTranslate(sweepX, height * 0.5f);
        sweep.setLocalMatrix(sweepMatrix);
        fxPaint.setShader(sweep);
        canvas.drawRect(0, 0, width, height, fxPaint);
        fxPaint.setShader(null);
    }

    /**
     * Scratch objects reused every frame so that drawing allocates nothing.
     */
    private final Path waterPath = new Path();
    private final float[] fishVertices = new float[(MESH_X + 1) * (MESH_Y + 1) * 2];
    private final Matrix glowMatrix = new Matrix();
    private final Matrix sweepMatrix = new Matrix();
    private final float[] hsv = new float[3];
    private final RectF destination = new RectF();

    private void drawFish(
            Canvas canvas,
            Bitmap bitmap,
            float sourceX,
            float sourceY,
            float sourceW,
            float sourceH,
            float left,
            float top,
            float scale,
            float parallaxX,
            float parallaxY,
            float pageOffset,
            float t,
            float intensity,
            boolean topFish,
            ThemeConfig config
    ) {
        // Anchors at the centre of the fish's source rectangle, mapped into screen space with the
        // same left, top and scale as the base image.
        float anchorX = left + (sourceX + sourceW * 0.5f) * scale;
        float anchorY = top + (sourceY + sourceH * 0.5f) * scale;
        float phase = topFish ? 0.7f : 3.5f;
        float direction = topFish ? 1f : -1f;
        float waveX = (float) Math.sin(t * 0.29f + phase) * intensity * scale * 4.0f;
        float waveY = (float) Math.cos(t * 0.23f + phase) * intensity * scale * 3.0f;
        float angle = direction * intensity * (float) Math.sin(t * 0.22f + phase) * 0.8f;
        // The two fish use different depth factors, so against the base image they shift by
        // different amounts.
        float depthParallaxX = (topFish ? 0.95f : 1.08f) * parallaxX + pageOffset * 0.82f;
        float depthParallaxY = (topFish ? 0.78f : 0.91f) * parallaxY;

        // Order matters: centre the bitmap on the origin, scale it to its source rectangle, rotate
        // (at most 0.8°) about that centre, then move it to the animated anchor.
        fishMatrix.reset();
        fishMatrix.postTranslate(-bitmap.getWidth() * 0.5f, -bitmap.getHeight() * 0.5f);
        fishMatrix.postScale(scale * sourceW / bitmap.getWidth(), scale * sourceH / bitmap.getHeight());
        fishMatrix.postRotate(angle);
        fishMatrix.postTranslate(anchorX + waveX + depthParallaxX, anchorY + waveY + depthParallaxY);
        // Resets alpha in case another drawing call left the shared bitmapPaint translucent.
        bitmapPaint.setAlpha(255);

        int index = 0;
        for (int y = 0; y <= MESH_Y; y++) {
            float v = y / (float) MESH_Y;
            // Bend weight is zero at v = 0.43 and grows away from it: about 0.53 at the top row
            // and 0.94 at the bottom.
            float tail = (float) Math.pow(Math.abs(v - 0.43f) * 1.7f, 2.0);
            for (int x = 0; x <= MESH_X; x++) {
                float u = x / (float) MESH_X;
                // sin(πu) is zero at u = 0 and u = 1, so the mesh's side edges never move and only
                // the interior ripples.
                float ribbon = (float) Math.sin(u * Math.PI);
                fishVertices[index++] = bitmap.getWidth() * u
                        + bitmap.getWidth() * ribbon * tail * intensity * 0.013f * (float) Math.sin(t * 1.35f - v * 5.5f + phase);
                fishVertices[index++] = bitmap.getHeight() * v
                        + bitmap.getHeight() * ribbon * tail * intensity * 0.004f * (float) Math.cos(t * 1.1f - u * 4.0f + phase);
            }
        }
        canvas.save();
        canvas.concat(fishMatrix);
        canvas.drawBitmapMesh(bitmap, MESH_X, MESH_Y, fishVertices, 0, null, 0, bitmapPaint);
        canvas.restore();
    }

    private void drawParticles(
            Canvas canvas,
            int width,
            int height,
            float t,
            float intensity,
            float parallaxX,
            float parallaxY,
            ThemeConfig config
    ) {
        int color = accentColor;
        for (int i = 0; i < particles.size(); i++) {
            Particle p = particles.get(i);
            // Wraps a rising position into [−0.08, 1.08). For example, y 0.1, speed 0.02 and t 10
            // give −0.1, which wraps to 1.06 and becomes 0.98 near the bottom.
            float y = ((p.y - p.speed * t * intensity) % 1.16f + 1.16f) % 1.16f - 0.08f;
            float x = p.x + (float) Math.sin(t * p.sway + p.phase) * 0.012f;
            float depthScale = 0.35f + p.depth * 0.65f;
            float px = x * width + parallaxX * depthScale * 0.8f;
            float py = y * height + parallaxY * depthScale * 0.5f;
            // Radii are defined for a 420-pixel short side and scale with the view; farther
            // particles (lower depth) are smaller and move less with parallax.
            float radius = p.radius * (Math.min(width, height) / 420f) * depthScale;
            // Fades particles in over the top 8% of the screen and out over the bottom 8%;
            // off-screen positions clamp to zero alpha.
            float edgeFade = clamp(y / 0.08f, 0f, 1f) * clamp((1f - y) / 0.08f, 0f, 1f);
            // With alpha 60 and saver off: 60 × 0.55 = 33, pulsing between 78% and 100% of that,
            // which truncates to 25 to 33.
            int alpha = (int) (p.alpha * (config.batterySaver ? 0.40f : 0.55f) * edgeFade * (0.78f + 0.22f * Math.sin(t * 0.6f + p.phase)));
            fxPaint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(px, py, radius, fxPaint);
            if (p.sparkle && !config.batterySaver) {
                // The highlight is capped at alpha 95 and is offset up and left by a quarter
                // radius.
                fxPaint.setColor(Color.argb(Math.min(95, alpha + 24), 255, 255, 255));
                canvas.drawCircle(px - radius * 0.25f, py - radius * 0.25f, Math.max(0.6f, radius * 0.24f), fxPaint);
            }
        }
    }

    private void drawWater(Canvas canvas, int width, int height, float t, float intensity, float hue) {
        int color = accentColor;
        float baseY = height * 0.865f;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int line = 0; line < 6; line++) {
            waterPath.rewind();
            float localY = baseY + line * height * 0.019f;
            // Sampling every 14 px from −20 to width + 20 makes each line start and end
            // off-screen.
            for (int x = -20; x <= width + 20; x += 14) {
                float y = localY
                        + (float) Math.sin(x * 0.020f + t * (0.55f + line * 0.05f) * intensity) * (2.6f + line * 0.5f)
                        + (float) Math.sin(x * 0.007f - t * 0.35f * intensity) * 2.0f;
                if (x == -20) waterPath.moveTo(x, y); else waterPath.lineTo(x, y);
            }
            // Lower lines are fainter and thicker: alpha runs from 14 down to 4 in steps of 2.
            linePaint.setColor(Color.argb(Math.max(3, 14 - line * 2), Color.red(color), Color.green(color), Color.blue(color)));
            linePaint.setStrokeWidth(1.3f + line * 0.22f);
            canvas.drawPath(waterPath, linePaint);
        }
        // Puts the shared paint back to fill so the next user starts from the default style.
        linePaint.setStyle(Paint.Style.FILL);
    }

    private synchronized void drawRipples(Canvas canvas, long nowNanos, float hue) {
        int color = accentColor;
        linePaint.setStyle(Paint.Style.STROKE);
        // Iterates backwards so that removing an expired ripple does not shift the entries still
        // to visit.
        for (int i = ripples.size() - 1; i >= 0; i--) {
            Ripple ripple = ripples.get(i);
            float age = (nowNanos - ripple.birth) / 1_000_000_000f;
            if (age > 1.8f) { ripples.remove(i); continue; }
            float progress = age / 1.8f;
            // Ease-out growth from 8 to 158 units, scaled by short side / 420. At age 0.9 s,
            // progress is 0.5, giving 8 + 150 × 0.75 = 120.5 units and alpha 75 × 0.25 ≈ 18.
            float radius = (8f + 150f * (1f - (float) Math.pow(1f - progress, 2.0)))
                    * (Math.min(canvas.getWidth(), canvas.getHeight()) / 420f);
            int alpha = (int) (75f * (1f - progress) * (1f - progress));
            linePaint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            linePaint.setStrokeWidth(3.2f * (1f - progress * 0.55f));
            canvas.drawCircle(ripple.x, ripple.y, radius, linePaint);
            linePaint.setColor(Color.argb(alpha / 2, 255, 255, 255));
            canvas.drawCircle(ripple.x, ripple.y, radius * 0.72f, linePaint);
        }
        linePaint.setStyle(Paint.Style.FILL);
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private static final class Particle {
        final float x;
        final float y;
        final float speed;
        final float sway;
        final float phase;
        final float radius;
        final float depth;
        final int alpha;
        final boolean sparkle;

        Particle(Random random) {
            x = random.nextFloat();
            // Starting y spans the same 1.16 cycle that drawParticles wraps, so particles begin
            // spread across the whole loop.
            y = random.nextFloat() * 1.16f;
            speed = 0.010f + random.nextFloat() * 0.028f;
            sway = 0.22f + random.nextFloat() * 0.75f;
            phase = random.nextFloat() * 6.283f;
            radius = 0.8f + random.nextFloat() * 2.6f;
            depth = random.nextFloat();
            // Base alpha falls in 24..89, and about 23% of particles get the sparkle highlight.
            alpha = 24 + random.nextInt(66);
            sparkle = random.nextFloat() > 0.77f;
        }
    }

    private static final class Ripple {
        final float x;
        final float y;
        /**
         * Birth time in System.nanoTime units, compared with the frame time passed to drawRipples.
         */
        final long birth;

        Ripple(float x, float y, long birth) {
            this.x = x;
            this.y = y;
            this.birth = birth;
        }
    }
}
