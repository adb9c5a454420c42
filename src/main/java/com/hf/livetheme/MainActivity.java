/*
 * Builds the theme settings screen in code: a header with a reset button, a live preview of the
 * wallpaper, three tabs of controls and a pinned button that opens the system live-wallpaper
 * picker. Every control writes straight into the SharedPreferences from ThemeConfig.prefs and then
 * calls preview.refresh(), so the preview follows each change. showControls clears and rebuilds
 * the controls column for one tab, reading the current preference values each time. That is why
 * reset, palette taps and fps taps call it again: it redraws checkmarks and slider positions. The
 * selected tab survives recreation through the saved instance state, and the lifecycle hooks
 * start, stop and release the preview.
 */
package com.hf.livetheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Shared ARGB palette, all fully opaque: main text, secondary text, highlights and card or tab
     * backgrounds.
     */
    private final int ink = 0xFFF4F0FA, muted = 0xFFA8A2B5, accent = 0xFFD3BAFF, panel = 0xFF18151F;
    /**
     * Indexed the same way as the tab numbers 0, 1 and 2 that showControls switches on.
     */
    private final Button[] tabs = new Button[3];
    /**
     * controls is the column that showControls empties and refills. selectedTab is written into
     * the saved state and read back in onCreate.
     */
    private LinearLayout controls; private LivePreview preview; private SharedPreferences prefs; private int selectedTab = 0;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must be assigned before showControls runs further down, because every control reads its
        // starting value from prefs.
        prefs = ThemeConfig.prefs(this);
        // Restores the tab before the showControls(selectedTab) call below, so a rotation reopens
        // the same tab.
        if (saved != null) selectedTab = saved.getInt("tab", 0);
        getWindow().setStatusBarColor(0xFF0D0B12);
        getWindow().setNavigationBarColor(0xFF0D0B12);
        // These flags let the content draw behind the status and navigation bars. The insets
        // listener below pads the root back inside them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.preferredRefreshRate = 60f; getWindow().setAttributes(lp);

        LinearLayout root = column(); root.setBackgroundColor(0xFF0D0B12);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 the typed insets also cover the display cutout. Returning CONSUMED stops
            // child views from applying the same padding again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(s.left, s.top, s.right, s.bottom);
                return WindowInsets.CONSUMED;
            }
            // Older releases use the system-window insets instead, with the same padding approach.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        // fillViewport stretches the page to at least the visible height when the content is
        // short.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        LinearLayout page = column(); page.setPadding(dp(22), dp(18), dp(22), dp(20)); scroll.addView(page);
        // Height 0 with weight 1 gives the scroll view whatever space the action column (added
        // last) leaves, so the apply button stays pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout header = row();
        TextView brand = text("LUMEN / STUDIO", 12, accent, true); brand.setLetterSpacing(.18f);
        header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button reset = button("Reset", false); reset.setTextSize(14f);
        // Clearing every key makes each getter fall back to its default, such as hue 280 or fps
        // 60. Rebuilding the current tab then shows those defaults.
        reset.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Reset your theme?").setMessage("Restore the original amethyst colors and motion settings.").setNegativeButton("Keep settings", null).setPositiveButton("Reset", (d, w) -> { prefs.edit().clear().apply(); preview.refresh(); showControls(selectedTab); }).show());
        header.addView(reset, new LinearLayout.LayoutParams(dp(76), dp(48)));
        page.addView(header);

        TextView title = text("Living amethyst", 32, ink, true); title.setLetterSpacing(-.035f); page.addView(title);
        TextView subtitle = text("Your wallpaper. In motion.", 16, muted, false); subtitle.setPadding(0, dp(6), 0, dp(20)); page.addView(subtitle);

        FrameLayout stage = new FrameLayout(this); stage.setBackground(round(0xFF09060F, 26));
        // Clips the preview to the stage's rounded background so its corners are cut too.
        stage.setClipToOutline(true);
        preview = new LivePreview(this); preview.setContentDescription("Live wallpaper preview. Touch to create water ripples."); stage.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView live = text("LIVE PREVIEW", 11, ink, true); live.setLetterSpacing(.12f); live.setPadding(dp(12), dp(7), dp(12), dp(7)); live.setBackground(round(0xC0181520, 20));
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START); badge.setMargins(dp(14), dp(14), 0, 0); stage.addView(live, badge);
        // Screen height in dp, so the clamp below works in density-independent units.
        float screenHeight = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density;
        // Takes 43% of the screen height, clamped to 280..390 dp. For example, 800 dp gives 344,
        // 600 dp gives 258 raised to 280, and 1000 dp gives 430 capped at 390.
        int stageHeight = Math.min(390, Math.max(280, (int)(screenHeight * .43f)));
        page.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, dp(stageHeight)));
        TextView hint = text("Touch the scene to make ripples", 13, muted, false); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(12), 0, dp(22)); page.addView(hint);

        LinearLayout tabsRow = row(); tabsRow.setPadding(dp(4), dp(4), dp(4), dp(4)); tabsRow.setBackground(round(panel, 16));
        String[] names = {"Appearance", "Motion", "Quality"};
        // index is copied per iteration so each click listener captures its own tab number.
        for (int i = 0; i < 3; i++) { final int index = i; tabs[i] = button(names[i], false); tabs[i].setTextSize(13f); tabs[i].setOnClickListener(v -> showControls(index)); tabsRow.addView(tabs[i], new LinearLayout.LayoutParams(0, dp(48), 1)); }
        page.addView(tabsRow);
        controls = column(); controls.setPadding(0, dp(22), 0, 0); page.addView(controls); showControls(selectedTab);

        LinearLayout action = column(); action.setPadding(dp(22), dp(12), dp(22), dp(12)); action.setBackgroundColor(0xFF0D0B12);
        Button apply = button("Set live wallpaper", true); apply.setOnClickListener(v -> applyWallpaper()); action.addView(apply, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        TextView privacy = text("On-device only · No account or tracking", 12, muted, false); privacy.setGravity(Gravity.CENTER); privacy.setPadding(0, dp(9), 0, 0); action.addView(privacy);
        // Insets are requested after setContentView so the listener runs once the root is
        // attached.
        root.addView(action); setContentView(root); root.requestApplyInsets();
    }

    /**
     * The selected tab gets a lighter background, ink text and the selected state. The other two
     * get the panel colour and muted text.
     */
    private void showControls(int tab) { selectedTab = tab; controls.removeAllViews(); for (int i = 0; i < 3; i++) { tabs[i].setBackground(round(i == tab ? 0xFF393041 : panel, 12)); tabs[i].setTextColor(i == tab ? ink : muted); tabs[i].setSelected(i == tab); }
        // hues runs parallel to names. row * 3 + col maps the 2×3 grid onto indexes 0..5.
        if (tab == 0) { label("Color collection", "Choose a palette, then make it yours."); String[] names = {"Amethyst", "Sapphire", "Emerald", "Rose", "Gold", "Ice"}; float[] hues = {280, 220, 145, 350, 45, 190};
            // A swatch counts as selected when the stored hue lies within 1° of its preset. With
            // the default 280, Amethyst is checked. After dragging Hue to 283, no swatch is
            // checked.
            for (int row = 0; row < 2; row++) { LinearLayout line = row(); for (int col = 0; col < 3; col++) { final int index = row * 3 + col; Button swatch = button(names[index], false); boolean selected = Math.abs(prefs.getFloat("hue", 280f) - hues[index]) < 1f;
                    // The swatch fill uses the preset hue at fixed saturation .35 and value .22. A
                    // selected swatch gets a 2 dp accent stroke instead of a 1 dp grey one.
                    swatch.setText((selected ? "✓ " : "") + names[index]); GradientDrawable bg = round(Color.HSVToColor(new float[]{hues[index], .35f, .22f}), 14); bg.setStroke(dp(selected ? 2 : 1), selected ? accent : 0xFF423849); swatch.setBackground(bg);
                    // Rebuilds tab 0 after storing the hue so the checkmark and the Hue slider
                    // both move to the new preset.
                    swatch.setOnClickListener(v -> { prefs.edit().putFloat("hue", hues[index]).apply(); preview.refresh(); showControls(0); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(52), 1); lp.setMargins(dp(3), dp(4), dp(3), dp(4)); line.addView(swatch, lp); } controls.addView(line); }
            // With divisor 1, hue is stored as a float in degrees. With divisor 100, a saturation
            // of 105 is stored as 1.05f, so the range 55..145 becomes 0.55..1.45.
            slider("Hue", "hue", 0, 359, 280, "°", 1); slider("Saturation", "saturation", 55, 145, 105, "%", 100); slider("Brightness", "brightness", 65, 125, 100, "%", 100);
        } else if (tab == 1) { label("Motion with restraint", "Soft currents, responsive depth, and a calmer home screen.");
            toggle("Reduced motion", "Keep the composition still, including depth and touch effects.", "reduced_motion", false);
            // Speed is stored as 0.4..1.8 and parallax as 0..1.8, both defaulting to 1.0.
            slider("Flow speed", "speed", 40, 180, 100, "%", 100); slider("Depth", "parallax", 0, 180, 100, "%", 100);
            toggle("Koi movement", "Flexible fins and slow swimming currents.", "fish", true); toggle("Tilt depth", "Subtle layers respond to your phone's orientation.", "sensor", true);
            toggle("Touch ripples", "Soft rings follow your touch.", "ripples", true); toggle("Reflected light", "Delicate light travels across the water.", "water", true); toggle("Atmosphere", "Soft illumination around the silver and amethyst.", "lighting", true);
        } else { label("Find your balance", "Motion pauses whenever the wallpaper is hidden.");
            // The button whose value equals the stored fps (default 60) gets the primary style, so
            // exactly one of 24, 30 and 60 is highlighted. A tap stores the int and rebuilds tab 2
            // to move the highlight.
            LinearLayout fpsRow = row(); int[] fps = {24, 30, 60}; for (int fpsIndex = 0; fpsIndex < 3; fpsIndex++) { final int value = fps[fpsIndex]; Button button = button(value + " fps", prefs.getInt("fps", 60) == value); button.setOnClickListener(v -> { prefs.edit().putInt("fps", value).apply(); preview.refresh(); showControls(2); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(50), 1); lp.setMargins(dp(3), 0, dp(3), dp(16)); fpsRow.addView(button, lp); }
            controls.addView(fpsRow); toggle("Battery saver", "Limit to 24 fps and fewer particles. Also follows Android power saving.", "battery", false);
            // Divisor 0 keeps particles as a raw int from 0 to 100, defaulting to 60.
            slider("Particles", "particles", 0, 100, 60, "", 0); TextView note = text("30 fps is a good everyday balance. Choose 60 fps for smoother movement.", 14, muted, false); note.setPadding(0, dp(16), 0, 0); controls.addView(note); } }
    /**
     * Adds the section heading and its muted subtitle at the top of the controls column.
     */
    private void label(String title, String body) { controls.addView(text(title, 20, ink, true)); TextView sub = text(body, 14, muted, false); sub.setPadding(0, dp(6), 0, dp(16)); controls.addView(sub); }
    // divisor 0 stores the raw progress as an int; otherwise progress / divisor is stored as a float
    private void slider(String label, String key, int min, int max, int defaultRaw, String suffix, int divisor) { LinearLayout card = column(); card.setPadding(dp(16), dp(16), dp(16), dp(4)); card.setBackground(round(panel, 16));
        // Reads the value back in slider units. A float such as 1.05f times 100 rounds to 105.
        // Each key must always be stored with the same type, because SharedPreferences getters
        // throw ClassCastException on a mismatch.
        int value = divisor == 0 ? prefs.getInt(key, defaultRaw) : Math.round(prefs.getFloat(key, defaultRaw / (float)divisor) * divisor);
        LinearLayout titleRow = row(); titleRow.addView(text(label, 15, ink, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); TextView valueText = text(value + suffix, 14, accent, true); titleRow.addView(valueText); card.addView(titleRow);
        SeekBar bar = new SeekBar(this); bar.setMin(min); bar.setMax(max); bar.setProgress(value); bar.setContentDescription(label); bar.setProgressTintList(ColorStateList.valueOf(accent)); bar.setThumbTintList(ColorStateList.valueOf(accent));
        // The user check skips programmatic changes such as the setProgress call above. A drag
        // writes on every step. Unlike a swatch tap, it does not rebuild the tab, so swatch
        // checkmarks update only on the next rebuild.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int v, boolean user) { if (!user) return; valueText.setText(v + suffix); SharedPreferences.Editor e = divisor == 0 ? prefs.edit().putInt(key, v) : prefs.edit().putFloat(key, v / (float)divisor); e.apply(); preview.refresh(); } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        card.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48))); addCard(card); }
    /**
     * In the thumb colour list the first matching state wins: checked gives the accent colour, and
     * the empty state set matches everything else and gives grey.
     */
    private void toggle(String label, String body, String key, boolean def) { LinearLayout card = column(); card.setPadding(dp(16), dp(12), dp(16), dp(14)); card.setBackground(round(panel, 16)); Switch toggle = new Switch(this); toggle.setText(label); toggle.setTextSize(15f); toggle.setTextColor(ink); toggle.setMinHeight(dp(48)); toggle.setChecked(prefs.getBoolean(key, def)); toggle.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{accent, 0xFFB6ADBE}));
        // The listener is attached after setChecked, so showing the stored state does not write it
        // back or refresh the preview.
        toggle.setOnCheckedChangeListener((v, checked) -> { prefs.edit().putBoolean(key, checked).apply(); preview.refresh(); }); card.addView(toggle); card.addView(text(body, 13, muted, false)); addCard(card); }
    /**
     * Every card is added with a 10 dp gap above it.
     */
    private void addCard(View card) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(10); controls.addView(card, lp); }
    /**
     * Opens the system picker preset to this app's wallpaper service. If no activity handles that
     * intent, a toast tells the user to pick it manually.
     */
    private void applyWallpaper() { try { startActivity(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, HFLiveWallpaperService.class))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Choose Lumen Live Theme in your phone's wallpaper settings.", Toast.LENGTH_LONG).show(); } }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * Uses LinearLayout's default horizontal orientation and centres its children vertically.
     */
    private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    /**
     * Size is in sp. The bold variant uses the medium sans-serif family rather than a bold style.
     */
    private TextView text(String t, int sp, int color, boolean bold) { TextView v = new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(color); v.setFontFeatureSettings("kern"); if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return v; }
    /**
     * Primary buttons are filled with the accent colour and use dark text. A minimum width of 0
     * lets weighted buttons shrink to equal shares.
     */
    private Button button(String label, boolean primary) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(14f); b.setTextColor(primary ? 0xFF201329 : ink); b.setBackground(round(primary ? accent : panel, 16)); b.setMinWidth(0); b.setPadding(dp(8), 0, dp(8), 0); return b; }
    private GradientDrawable round(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(22) is 60.5, which becomes 61.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * The preview is started only while the activity is in the foreground and stopped again in
     * onPause.
     */
    @Override protected void onResume() { super.onResume(); if (preview != null) preview.start(); }
    @Override protected void onPause() { if (preview != null) preview.stop(); super.onPause(); }
    /**
     * Releases the preview when the activity is destroyed.
     */
    @Override protected void onDestroy() { if (preview != null) preview.release(); super.onDestroy(); }
    /**
     * The "tab" key matches the one read in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("tab", selectedTab); super.onSaveInstanceState(outState); }
}
