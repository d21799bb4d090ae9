/*
 * Draws overlays on the universal screen for multiplayer setup and mission editing. If a pending
 * mrpd dialog exists, it is rendered after the existing hooks are cleared. A failed mod load shows
 * a message that resets the flag and leaves the setup. While mods are still arriving, it draws a
 * centred window listing each unavailable mod with a progress bar.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class UniscreenModLoadUI implements UniScreen.InfoPanel {
  @Override
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.intent instanceof MultiplayerSetupIntent) {
      final MultiplayerSetupIntent mpsi = (MultiplayerSetupIntent) us.intent;
      
      if (mpsi.mrpd != null) {
        // Both hook lists are cleared before the dialog renders, so widgets drawn earlier in the
        // frame stop responding and only the dialog takes input.
        hs.list.clear();
        d.getHooks().list.clear();
        mpsi.mrpd.render(d, sm, hs, cursor);
      }
      
      if (mpsi.unableToLoadCorrectMods) {
        hs.list.clear();
        d.getHooks().list.clear();
        // The message box is 400 px wide, offset 200 px left and up from the screen centre.
        d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, Lang._t("unable_to_load_mp_mods"), new Runnable() {
          @Override public void run() {
            mpsi.unableToLoadCorrectMods = false;
            mpsi.leave(us, false);
          }
        });
      }
      
      // The crossload window appears only after initiation has finished, while some mod is still
      // missing and the mod list is known.
      if (!mpsi.isInitiating() && !mpsi.allModsReceived() && mpsi.modInfos != null) {
        // Crossload mod screen.
        int entryH = Math.max(AGame.FOUNT.lineHeight, MyDraw.PROGRESS_BAR_H) + MyDraw.BUTTON_SPACING;
        // The window width is at least 200 px or the heading width. It grows to twice each missing
        // mod's id width plus spacing, because the id fills the left half and the progress bar the
        // right half.
        int entryW = Math.max(200, (int) d.textSize(Lang._t("Crossloading_mods_"), AGame.FOUNT).x);
        int numEntries = 0;
        for (ModInfo mi : mpsi.modInfos) {
          if (mi.isAvailable) { continue; }
          numEntries++;
          entryW = Math.max(entryW, (int) d.textSize(mi.id, AGame.FOUNT).x * 2 + MyDraw.UI_SPACING * 2);
        }
        int w = entryW + MyDraw.WINDOW_INSET * 2;
        // The height is the heading line plus one entry height per missing mod. The trailing
        // spacing of the last entry is subtracted.
        int h = AGame.FOUNT.lineHeight + MyDraw.UI_SPACING + entryH * numEntries - MyDraw.BUTTON_SPACING + MyDraw.WINDOW_INSET * 2;
        int x = sm.width / 2 - w / 2;
        int y = sm.height / 2 - h / 2;
        d.drawShadowedPanel(x, y, w, h);
        x += MyDraw.WINDOW_INSET;
        y += MyDraw.WINDOW_INSET;
        d.text(Lang._t("Crossloading_mods_"), AGame.FOUNT, x, y);
        y += AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
        for (ModInfo mi : mpsi.modInfos) {
          if (mi.isAvailable) { continue; }
          d.text(mi.id, AGame.FOUNT, x, y);
          // The guard avoids dividing by zero before the chunk total is known. For example, 3 of
          // 12 chunks received gives 0.25.
          if (mi.numChunks > 0) {
            d.progressBar(x + entryW / 2, y, entryW / 2, mi.chunks.size() * 1.0 / mi.numChunks);
          }
          y += entryH;
        }
      }
    }
    
    if (us.intent instanceof EditMissionIntent) {
      final EditMissionIntent emi = (EditMissionIntent) us.intent;
  
      if (emi.mrpd != null) {
        hs.list.clear();
        d.getHooks().list.clear();
        emi.mrpd.render(d, sm, hs, cursor);
      }
    }
  }

  @Override
  public void tick(Input in, int ms, UniScreen us) {
  }

  @Override
  public boolean chatEnabled(UniScreen us) {
    return false;
  }

  @Override
  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return false;
  }

  @Override
  public boolean arrowKeysInUse(UniScreen us) {
    return false;
  }
}
