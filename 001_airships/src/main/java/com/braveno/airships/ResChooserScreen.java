/*
 * Startup screen where the player picks a display mode before the game loads. Input runs ahead of
 * render each frame. On the first input call it either applies a custom window mode from the
 * launch settings or loads the saved auto-choose preference, and it may then count down and apply
 * the preferred mode on its own. Render lays out the chooser widget and stores its rectangle in
 * rcwR, which the next input call passes to the widget. Every path that applies a mode first
 * decides whether lighting can be used, then replaces g.s with a LoadingScreen; a failed apply
 * shows an error and leaves this screen in place.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.lwjgl.opengl.Display;

public class ResChooserScreen implements Screen {    
    private final AirshipGame g;
    private final ResChooserWidget rcw = new ResChooserWidget();
    private boolean autoChoosePreferred;
    private boolean autoChoosePreferredStartup;
    /**
     * Milliseconds left before the preferred mode is applied. At 20 ms per frame it reaches zero
     * after 60 frames.
     */
    private int autoChooseTimeout = 1200;
    /**
     * Stays true until the first input call has read the launch settings and preferences; until
     * then render draws only the title.
     */
    private boolean first = true;
    
    public ResChooserScreen(AirshipGame g) {
        this.g = g;
        System.err.println("Init ResChooserScreen");
    }
    
    private strictfp void checkForFBO() {
        try {
            // A false result or any throwable from the probe turns lighting off, so startup goes
            // on without it.
            if (!FBOGraphicsFactory.init()) {
                Appearance.canUseLighting = false;
                Appearance.useLighting = false;
            }
        } catch (Throwable e) {
            g.reportError("Can't check for FBO", new RuntimeException(e), null, false);
            Appearance.canUseLighting = false;
            Appearance.useLighting = false;
        }
    }
    
    private strictfp void conditionalFBOCHeck() {
        // Compatibility mode skips the probe and forces lighting off.
        if (!Appearance.useSimpleGraphics) {
            System.err.println("Checking for FBO");
            checkForFBO();
            System.err.println("Done checking for FBO");
        } else {
            System.err.println("Disabling FBO");
            Appearance.canUseLighting = false;
            Appearance.useLighting = false;
        }
    }
    
    private strictfp void pickPreferred(Input in, MyDraw.State drawState) {
        // Lighting is settled before the mode is applied, so the loading screen starts with the
        // final setting.
        conditionalFBOCHeck();

        try {
            rcw.applyPreferred(in);
        } catch (RuntimeException e) {
            g.showError(Lang._t("Unable_to_select_resolution_") + e.getMessage());
            return;
        }
        
        // The checkbox value is stored only after the mode was applied; a failure to write the
        // preferences is ignored.
        AirshipGame.PREFS.putBoolean("autoChoosePreferredScreenMode", autoChoosePreferred);
        try { AirshipGame.PREFS.save(); } catch (Exception e) { }

        g.s = new LoadingScreen(g);
        drawState.hasClicked();
        System.err.println("Loading screen inited");        
    }
    
    private strictfp void pickSelected(Input in) {
        System.err.println("RCS OK");
        conditionalFBOCHeck();

        try {
            rcw.apply(in);
        } catch (RuntimeException e) {
            g.showError(Lang._t("Unable_to_select_resolution_") + e.getMessage());
            return;
        }
        
        g.s = new LoadingScreen(g);  
        AirshipGame.PREFS.putBoolean("autoChoosePreferredScreenMode", autoChoosePreferred);

    }
    
    /**
     * Widget area from the last render. It is zero-sized on the first frame, because input uses it
     * before render has filled it.
     */
    private final IntRect rcwR = new IntRect();

    @Override
    public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
        rcw.input(rcwR.x, rcwR.y, rcwR.w, rcwR.h, in, drawState, cursor, click, ms);
        
        // A custom window from the launch settings is applied at once, without showing the
        // chooser. If the widget reports it invalid, a valid mode is selected instead and the
        // normal chooser flow continues.
        if (first && LaunchSettings.useCustomWindow) {
            Appearance.useSimpleGraphics = LaunchSettings.customWindowUseSimpleGraphics;
            conditionalFBOCHeck();

            rcw.setCustomMode(LaunchSettings.customWindowW, LaunchSettings.customWindowH, LaunchSettings.customWindowFullscreen, LaunchSettings.customWindowFullscreenWindow);
            rcw.selectCustomMode();
            
            if (rcw.isValid()) {
                try {
                    rcw.apply(in);
                } catch (RuntimeException e) {
                    // With first still true, clearing the flag makes the next input call skip this
                    // block and go straight to loading the preference.
                    LaunchSettings.useCustomWindow = false;
                    g.showError(Lang._t("Unable_to_select_resolution_") + e.getMessage());
                    return;
                }
                
                // Only windowed modes are moved to the requested coordinates.
                if (!(LaunchSettings.customWindowFullscreen || LaunchSettings.customWindowFullscreenWindow)) {
                    Display.setLocation(LaunchSettings.customWindowX, LaunchSettings.customWindowY);
                }

                g.s = new LoadingScreen(g);
                drawState.hasClicked();
                System.err.println("Loading screen inited");
                return;
            } else {
                rcw.selectValidMode();
            }
        }
        
        if (first) {
            autoChoosePreferred = AirshipGame.PREFS.getBoolean("autoChoosePreferredScreenMode", false);
            autoChoosePreferredStartup = autoChoosePreferred;
        }
    
        first = false;
        
        // While the countdown runs, all other input is ignored. Any key press or mouse button
        // stops auto-choosing for this run, but the saved preference and the checkbox keep their
        // value.
        if (autoChoosePreferredStartup && rcw.isValid()) {
            autoChooseTimeout -= ms;            
            if (autoChooseTimeout <= 0) {
                pickPreferred(in, drawState);
                return;
            }
            
            if (in.lastKeyPressed() != null || in.mouseDown() != null) {
                autoChoosePreferredStartup = false;
            }
            
            return;
        }
        
        if (in.keyDown("ENTER") && rcw.isValid()) {
            pickSelected(in);
            drawState.hasClicked();
            return;
        }
        
        if (in.keyPressed("Q") || in.keyPressed("ESCAPE")) {
            g.exit = true;
        }
    }

    @Override
    public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
        d.drawBG(MyDraw.SCREEN_BG, sm);
        int x = MyDraw.SIDE_CLEARANCE;
        int y = MyDraw.SIDE_CLEARANCE;
        d.text(MyDraw.TITLE_C + "AIRSHIPS", AGame.HUGE_FOUNT, x, y);
        y += 64;
        d.text(MyDraw.TITLE_C + Lang._t("a_game_by_alex_example") + "\nv" + "1.0.20.2", AGame.BIG_FOUNT, x, y);
        y += AGame.BIG_FOUNT.lineHeight;
        y += MyDraw.UI_SPACING;
        
        if (first) { return; }
        
        // Uses the same condition as the countdown in input, so only the centred notice is shown
        // while it runs.
        if (autoChoosePreferredStartup && rcw.isValid()) {
            d.text(MyDraw.TITLE_C + Lang._t("auto_choose_notice"), AGame.FOUNT, sm.width / 2 - (int) d.textSize(Lang._t("auto_choose_notice"), AGame.FOUNT).x / 2, sm.height / 3);
            return;
        }
        
        // The width is the largest of the widget's minimum and the labels drawn below it; the
        // column is then centred horizontally.
        int w = rcw.minWidth(d);
        w = StrictMath.max(w, d.tw(Lang._t("Auto_choose_res")));
        w = StrictMath.max(w, d.tw(Lang._t("Graphics_compatibility_mode")));
        w = StrictMath.max(w, d.tw(Lang._t("Start_without_mods")));
        w = StrictMath.max(w, d.tw(Lang._t("Start")));
        w = StrictMath.max(w, d.bw(Lang._t("Quit")));
        
        x = sm.width / 2 - w / 2;

        // The height is whatever is left above five sixths of the screen after the title, the
        // clearance and the rows below. Those rows are three toggles and two buttons (five button
        // heights), two UI spacings and three button spacings. For example, at a height of 720 the
        // bottom limit is 600 before these deductions.
        int h = (sm.height * 5 / 6) - y - MyDraw.SIDE_CLEARANCE - (MyDraw.BUTTON_H * 5) - (MyDraw.UI_SPACING * 2) - (MyDraw.BUTTON_SPACING * 3);
        rcwR.x = x;
        rcwR.y = y;
        rcwR.w = w;
        rcwR.h = h;
        
        rcw.render(x, y, w, h, d, sm, hs, cursor);
        y += h + MyDraw.UI_SPACING;
        
        // Only the field is flipped here; it reaches the preferences when a mode is applied.
        d.toggle(x, y, w, Lang._t("Auto_choose_res"), null, new InputRunnable() { public void run(Input in) {
            autoChoosePreferred = !autoChoosePreferred;
        }}, autoChoosePreferred, true);
        d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("auto_choose_res_tooltip"));
        y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
        
        d.toggle(x, y, w, Lang._t("Start_without_mods"), null, new InputRunnable() { public void run(Input in) {
            g.disableAllModsOnStartup = !g.disableAllModsOnStartup;
        }}, g.disableAllModsOnStartup, true);
        d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("start_without_mods_tooltip"));
        y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
        
        d.toggle(x, y, w, Lang._t("Graphics_compatibility_mode"), null, new InputRunnable() { public void run(Input in) {
            Appearance.useSimpleGraphics = !Appearance.useSimpleGraphics;
        }}, Appearance.useSimpleGraphics, true);
        d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("gfx_compat_tooltip"));
        y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
        
        // The Start button is disabled while the widget has no valid mode, matching the ENTER
        // check in input.
        d.button(x, y, w, Lang._t("Start"), "ENTER", new InputRunnable() { public void run(Input in) {
            pickSelected(in);
         }}, rcw.isValid());
        
        y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;

        d.button(x, y, w, Lang._t("Quit"), "Q", new InputRunnable() { public void run(Input in) {
            System.err.println("RCS quit");
            g.exit = true;
        }});
    }

    @Override
    public strictfp ArrayList<String> music() {
        return AGame.NO_MUSIC;
    }

    @Override
    public strictfp String appearancePostfix() {
        return "DAY";
    }

    @Override
    public strictfp boolean alwaysUseAppearancePostfix() {
        return false;
    }
}
