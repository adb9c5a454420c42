/*
 * Previews the scene in an app view, using the same SceneRenderer and ThemeConfig on the UI thread
 * with tilt and page fixed at zero. A Choreographer callback throttles invalidation to the
 * config's frame rate, and onDraw does the drawing, letterboxed to the scene's aspect ratio. The
 * owner calls start, stop and release; once released, start does nothing and drawing is skipped.
 * Reduced motion stops the loop after one tick, and refresh restarts it when motion is allowed
 * again.
 */
package com.hf.livetheme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

final class LivePreview extends View implements Choreographer.FrameCallback {
    private final SceneRenderer renderer;
    private final Rect visibleRect = new Rect();
    private ThemeConfig config;
    private boolean running;
    private long lastFrame;
    private boolean released;

    LivePreview(Context context) {
        super(context);
        renderer = new SceneRenderer(context);
        config = ThemeConfig.load(context);
        setFocusable(true);
    }

    void refresh() {
        config = ThemeConfig.load(getContext());
        invalidate();
        // Restarts the loop only when the view is attached and motion is allowed; otherwise the
        // single invalidate redraws the new config.
        if (!running && isAttachedToWindow() && !config.reducedMotion) {
            start();
        }
    }

    void start() {
        if (running || released) {
            return;
        }
        config = ThemeConfig.load(getContext());
        running = true;
        lastFrame = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        renderer.pause();
    }

    void release() {
        stop();
        released = true;
        renderer.release();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running || released) {
            return;
        }
        ThemeConfig current = config;
        long interval = 1_000_000_000L / current.effectiveFps();
        // While lastFrame is zero the difference equals the frame time itself, so the first tick
        // draws.
        if (frameTimeNanos - lastFrame >= interval - 1_000_000L) {
            // When the view is scrolled off screen, it pauses the renderer instead of redrawing.
            if (getLocalVisibleRect(visibleRect)) {
                invalidate();
            } else {
                renderer.pause();
            }
            lastFrame = lastFrame != 0 && frameTimeNanos - lastFrame <= interval * 3 ? lastFrame + interval : frameTimeNanos;
        }
        if (!current.reducedMotion) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            // Clearing running lets refresh or start restart the loop later.
            running = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (released) {
            return;
        }
        // Scene width limited to an 863:1822 aspect ratio, centered horizontally.
        int width = Math.min(getWidth(), Math.round(getHeight() * SceneRenderer.SRC_W / SceneRenderer.SRC_H));
        // For example, a 1080×1822 view gives a width of 863 and sidebars of 108.5 px.
        float sidebars = (getWidth() - width) * 0.5f;
        canvas.drawColor(0xFF09060F);
        canvas.save();
        canvas.translate(sidebars, 0);
        canvas.clipRect(0, 0, width, getHeight());
        renderer.draw(canvas, System.nanoTime(), width, getHeight(), 0f, 0f, 0f, config);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = Math.min(getWidth(), Math.round(getHeight() * SceneRenderer.SRC_W / SceneRenderer.SRC_H));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (config.touchRipples && !config.reducedMotion) {
                // The sidebar offset is subtracted so ripple coordinates match the translated
                // scene drawn in onDraw.
                renderer.addRipple(event.getX() - (getWidth() - width) * 0.5f, event.getY());
                invalidate();
            }
            return performClick();
        }
        // UP is consumed so the gesture that began with DOWN completes.
        return event.getActionMasked() == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The superclass call fires the click listener and accessibility event.
        super.performClick();
        return true;
    }
}
