/*
 * Holds the live theme's tunable settings and reads them from a private shared-preferences file.
 * load builds a fresh instance, reads each key with the field's default as fallback, then adjusts
 * fps, reduced motion and battery saver from system state; effectiveFps turns the result into a
 * frame rate.
 */
package com.hf.livetheme;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

/** Small settings object backed by shared preferences. */
public final class ThemeConfig {
    public static final String PREFS="hf_theme";
    public static final String HUE="hue",SATURATION="saturation",BRIGHTNESS="brightness",SPEED="speed",PARALLAX="parallax",PARTICLES="particles",FISH="fish",SENSOR="sensor",RIPPLES="ripples",WATER="water",LIGHTING="lighting",BATTERY="battery",FPS="fps",REDUCED="reduced_motion";
    /**
     * These initial values are the defaults load keeps when a key is absent.
     */
    public float hue=280f,saturation=1.05f,brightness=1f,speed=1f,parallax=1f; public int particleDensity=60; public boolean fishMotion=true,sensorParallax=true,touchRipples=true,waterReflection=true,cinematicLighting=true,batterySaver=false,reducedMotion=false; public int fps=60;
    /**
     * Reduced motion wins and gives 1 frame per second; otherwise battery saver caps the rate, so
     * 60 or 30 become 24.
     */
    public int effectiveFps(){ if(reducedMotion) return 1; return batterySaver?Math.min(fps,24):fps; }
    public static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE); }
    /**
     * A stored fps other than 24, 30 or 60 becomes 30. Disabled system animators force reduced
     * motion on, and power-save mode is ORed into batterySaver, so system state can only switch
     * these on.
     */
    public static ThemeConfig load(Context c){ SharedPreferences p=prefs(c); ThemeConfig t=new ThemeConfig(); t.hue=p.getFloat(HUE,t.hue); t.saturation=p.getFloat(SATURATION,t.saturation); t.brightness=p.getFloat(BRIGHTNESS,t.brightness); t.speed=p.getFloat(SPEED,t.speed); t.parallax=p.getFloat(PARALLAX,t.parallax); t.particleDensity=p.getInt(PARTICLES,t.particleDensity); t.fishMotion=p.getBoolean(FISH,t.fishMotion); t.sensorParallax=p.getBoolean(SENSOR,t.sensorParallax); t.touchRipples=p.getBoolean(RIPPLES,t.touchRipples); t.waterReflection=p.getBoolean(WATER,t.waterReflection); t.cinematicLighting=p.getBoolean(LIGHTING,t.cinematicLighting); t.batterySaver=p.getBoolean(BATTERY,t.batterySaver); t.fps=p.getInt(FPS,t.fps); if(t.fps!=24&&t.fps!=30&&t.fps!=60) t.fps=30; t.reducedMotion=p.getBoolean(REDUCED,false)||!ValueAnimator.areAnimatorsEnabled(); PowerManager pm=(PowerManager)c.getSystemService(Context.POWER_SERVICE); t.batterySaver |= pm!=null&&pm.isPowerSaveMode(); return t; }
}
