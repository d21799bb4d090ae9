/*
 * Info panel hosting a single ship-name dialog: doRename opens it, and while it exists draw
 * renders it and tick feeds it input. Confirming sends a renameShip command with the first entered
 * name. Confirming or cancelling clears the dialog before the caller's callback runs.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class RenameShipPanel implements UniScreen.InfoPanel {
  private ShipNameDialog snd = null;
  
  public strictfp void doRename(final Airship ship, final StrategicScreen ss, final Runnable ok, final Runnable cancel) {
    snd = new ShipNameDialog(
      ss.w,
      ship,
      ss.w.player,
      0,
      new ShipNameDialog.ShipNameCallback() {
        public void run(ArrayList<String> names) {
          ss.w.giveCommand(
            ss.w.shipMsg("renameShip", ship)
            .put("newName", names.get(0))
          );
          snd = null;
          ok.run();
        }

        public boolean canHaveMultiple() {
          return false;
        }

        public boolean multipleAllowed(int n) {
          // Exactly one name is accepted, matching the single name read in run.
          return n == 1;
        }
      }, new Runnable() { public void run() {
        snd = null;
        cancel.run();
      } }
    );
  }

  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
    if (snd == null) {
      return;
    }
    // The dialog is always drawn with the DAY spritesheet; the sheet is switched only when needed
    // and put back afterwards.
    String currentPostfix = Appearance.currentPostfix;
    if (!currentPostfix.equals("DAY")) {
      Appearance.switchSpritesheet("DAY");
    }
    snd.render(d, sm, d.hs, cursor);
    if (!currentPostfix.equals(Appearance.currentPostfix)) {
      Appearance.switchSpritesheet(currentPostfix);
    }
  }

  public strictfp void tick(Input in, int ms, UniScreen us) {
    if (snd == null) {
      return;
    }
    snd.input(in, null, in.cursor(), in.clicked(), ms);
  }

  /**
   * These three report true only while a dialog is open, so chat, scrolling and arrow keys go to
   * the panel only during a rename.
   */
  public strictfp boolean chatEnabled(UniScreen us) {
    return snd != null;
  }

  public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return snd != null;
  }

  public strictfp boolean arrowKeysInUse(UniScreen us) {
    return snd != null;
  }
}
