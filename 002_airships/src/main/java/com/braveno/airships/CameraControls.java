/*
 * Info panel that turns function keys into view toggles on a UniScreen: F9 shows or hides the key
 * help text, F1 toggles slow motion, F2 hides the UI and F8 resets zoom. When AGame.isDebug()
 * holds, F3 and F4 also step the followed ship and F7 clears it. Apart from the help text it draws
 * nothing, and it never claims chat, arrow keys or scrolling.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public strictfp class CameraControls implements UniScreen.InfoPanel {
    public boolean showHelp;

    @Override public void draw(MyDraw d, Pt mpos, ScreenMode sm, Hooks hs, UniScreen us) {
        if (showHelp) {
            d.text(
            "F1: Toggle slow motion\n" +
            "F2: Toggle UI\n" +
            "F3/F4: Follow ship\n" +
            "F7: Reset follow\n" +
            "F8: Set zoom to 1:1\n" +
            "F9: Toggle help",
            AGame.FOUNT, 10, 10);
        }
    }

    @Override public boolean chatEnabled(UniScreen us) { return false; }
    @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
    
    @Override
    public void tick(Input in, int ms, UniScreen us) {
        // Returns early while text is being typed, so function key presses meant for a text field
        // don't toggle anything.
        if (us.textInputOccurring()) { return; }
        if (in.keyPressed("F9")) { showHelp = !showHelp; }
        if (in.keyPressed("F1") && us.combat != null) { us.combat.slowMotion = !us.combat.slowMotion; }
        if (in.keyPressed("F2")) { us.hideUI = !us.hideUI; }
        if (AGame.isDebug()) {
            if ((in.keyPressed("F3") || in.keyPressed("F4")) && us.combat != null) {
                ArrayList<Airship> allShips = new ArrayList();
                allShips.addAll(us.combat.sides.get(0).ships);
                allShips.addAll(us.combat.sides.get(1).ships);
                // Ships from both sides form one ring. If nothing is followed, indexOf gives -1.
                // With 5 ships, F4 then picks index 0 and F3 picks (-2 + 5) % 5 = 3. Adding the
                // size before the modulo keeps F3 from going negative when it steps back from
                // index 0.
                int index = allShips.indexOf(us.followShip);
                if (in.keyPressed("F3")) {
                    index--;
                } else {
                    index++;
                }
                us.followShip = allShips.get((index + allShips.size()) % allShips.size());
                us.sscrollX = 0;
                us.sscrollY = 0;
            }
            if (in.keyPressed("F7")) {
                us.followShip = null;
            }
        }
        if (in.keyPressed("F8")) { us.zoom = 1; }
    }
    @Override public boolean doScroll(UniScreen us, int scr, Pt mpos, ScreenMode sm) { return false; }
}
