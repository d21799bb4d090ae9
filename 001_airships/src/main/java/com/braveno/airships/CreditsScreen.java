/*
 * Scrolls the lines of the bundled credits.txt up over the screen background and returns to the
 * settings-and-info menu when the scroll ends or the user dismisses it. The lines are read once
 * into a shared static list. input lowers offset by the elapsed ms each frame, and render divides
 * it by SPEED_DIV to shift the drawing, so the text moves one pixel per 20 ms.
 */
package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public strictfp class CreditsScreen implements Screen {
    public AirshipGame g;
    
    public CreditsScreen(AirshipGame g) {
        this.g = g;
    }
    
    /**
     * Elapsed time as a negative, falling count of ms; it is never reset within an instance.
     */
    int offset = 0;
    static final int SPEED_DIV = 20;
    
    private final static ArrayList<String> credits = new ArrayList<String>();
    
    static {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(MainMenu.class.getResourceAsStream("credits.txt")));
            String l;
            while ((l = r.readLine()) != null) {
                credits.add(l);
            }
        } catch (Exception e) {
            // A missing or unreadable resource adds a "?" line after any lines already read.
            credits.add("?");
        } finally {
            try {
                // If the reader was never created, close throws and the empty catch absorbs it.
                r.close();
            } catch (Exception e) {}
        }
    }
    
    @Override
    public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
        offset -= ms;
        
        // && binds tighter than ||, so ESCAPE exits at any time, while a click counts only after
        // more than 50 ms have passed.
        if (in.keyPressed("ESCAPE") || offset < -50 && in.clicked() != null) {
            g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
        }
    }
    
    /**
     * Draws text centred at the current y, then shifts down by its height so the next call stacks
     * below it.
     */
    void l(MyDraw d, ScreenMode sm, String text, Fount fount) {
        Pt sz = d.textSize(text, fount);
        d.text(text, fount, sm.width / 2 - (int) sz.x / 2, 0.0);
        d.shift(0.0, (int) sz.y);
    }
    
    @Override
    public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
        d.drawBG(MyDraw.SCREEN_BG, sm);
        // Starts a third of the way down the screen and moves up as offset falls.
        d.shift(0.0, offset / SPEED_DIV + sm.height / 3);
        d.shift(0.0, MyDraw.SIDE_CLEARANCE);
        
        l(d, sm, "[f5edb5]Airships", AGame.HUGE_FOUNT);
        
        for (String line : credits) {
            l(d, sm, line, AGame.BIGGER_FOUNT);
        }
        
        // Ends when the scrolled distance exceeds the line count times the line height. For
        // example, 40 lines of 30 px gives 1200 px, which is 24000 ms at SPEED_DIV 20.
        if (-offset / SPEED_DIV > credits.size() * AGame.BIGGER_FOUNT.lineHeight) {
            g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
        }
    }

    @Override
    public ArrayList<String> music() { return AGame.LOADING_MUSIC; }

    @Override
    public String appearancePostfix() { return "DAY"; }

    @Override
    public boolean alwaysUseAppearancePostfix() { return false; }
}
