/*
 * Draws and drives the palette shown while a ship is being edited: a grid of edit-mode toggles, an
 * optional search box, a scrolling item list, and the fill, remove and bottom controls supplied by
 * the current EditMode. draw lays these out top to bottom each frame and records button rectangles
 * in the ChallengeInfoFloat. tick handles keyboard shortcuts, search navigation, the list scroll
 * bar and saving which module categories are open. Both do nothing unless the screen's intent is
 * an EditShipIntent, and the item chosen is read back from the screen's current tool through the
 * *Sel accessors.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.prefs.BackingStoreException;

import org.newdawn.slick.Image;

import static com.braveno.airships.AirshipGame.PREFS;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.TOP_BAR_H;
import static com.braveno.airships.MyDraw.WINDOW_INSET;
import static com.braveno.airships.MyDraw.textFieldH;

public class EditPalettePanel implements UniScreen.InfoPanel {
  public static final Clr HOVER = new Clr(255, 255, 255, 30);
  
  /**
   * Armour type most common on the last seen ship; tick recomputes it whenever the edited ship
   * object changes, and keeps it when the ship becomes null.
   */
  public ArmourType lastArmourType = ArmourType.ofName("MED_WOOD");
  public Airship lastShip = null;
  public TextField searchField = new TextField();
  public boolean searching = false;
  /**
   * Set once the user steps through results with UP or DOWN; when set, closing the search keeps
   * that choice instead of selecting the first match.
   */
  public boolean searchSelectionMade = false;
  public PaintType moduleAndDecalPaintSel = null;
  /**
   * Vertical bounds of the item list as laid out by the last draw call.
   */
  public int listTop, listBottom;
  public boolean showFlippedModules = false;
  public boolean showVerticallyFlippedModules = false;
  public boolean showFlippedDecals = false;
  public boolean showVerticallyFlippedDecals = false;
  /**
   * Copy of openCategories as last saved to preferences; tick compares the two each frame and
   * writes only when they differ.
   */
  public HashSet<ModuleCategory> prevOpenCategories = new HashSet<>();
  public HashSet<ModuleCategory> openCategories = new HashSet<>();
  public CoatOfArms coa;
  
  public EditPalettePanel() {
    for (EditMode em : EditMode.values()) {
      modeBars.put(em, new ScrollBar());
    }
    searchField.help = Lang._t("Search");
    // The saved value is category names joined by newlines, and names no longer loaded are
    // skipped; with nothing saved only BASIC starts open. The trailing newline written by tick
    // yields no empty entry, because split drops trailing empty strings.
    String catNames = PREFS.get("openModuleCategories", null);
    if (catNames == null) {
      openCategories.add(ModuleCategory.ofName("BASIC"));
    } else {
      for (String c : catNames.split("\n")) {
        if (Loadable.hasOfName(ModuleCategory.class, c)) {
          openCategories.add(ModuleCategory.ofName(c));
        }
      }
    }
    // Matching the copy here stops the first tick from saving the set it just loaded.
    prevOpenCategories.addAll(openCategories);
  }
  
  public static final Img REMOVE = new Img("ui", 64, 256, 16, 16, false);
  
  @Override
  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    // Nearest-neighbour filtering keeps the small remove icon crisp when scaled; it is set every
    // frame because the cached image may only appear later.
    if (REMOVE.machineImgCache != null) {
      ((Image) REMOVE.machineImgCache).setFilter(Image.FILTER_NEAREST);
    }
      
    if (us.hideUI) { return; }
    if (! (us.intent instanceof EditShipIntent)) { return; }
    
    String currentPostfix = Appearance.currentPostfix;
    // Palette icons are drawn from the DAY sheet; the sheet that was active before is restored at
    // the end of draw.
    if (!currentPostfix.equals("DAY")) Appearance.switchSpritesheet("DAY");
      
    final EditShipIntent esi = (EditShipIntent) us.intent;
    Airship ship = ((SingleShipIntent) us.intent).getShip(us);
    coa = esi.getArms(us);
    
    int x = PANEL_INSET;
    int y = us.<EditInfoPanel>panel(EditInfoPanel.class).myHeight + TOP_BAR_H + BUTTON_SPACING;
    
    int w = us.<EditInfoPanel>panel(EditInfoPanel.class).myWidth - PANEL_INSET - WINDOW_INSET;
    // Two toggles per row share the width minus one gap, e.g. w = 205 with a spacing of 5 gives
    // buttonW = 100.
    int buttonW = (w - BUTTON_SPACING) / 2;
    boolean rightColumn = false;
    final ChallengeInfoFloat csi = us.findFloat(ChallengeInfoFloat.class);
    if (!(us.intent instanceof ChallengeEditShipIntent) || ((ChallengeEditShipIntent) us.intent).challenge.showEditModeSelectors) {
      for (final EditMode em : EditMode.values()) {
        d.toggle(
          x + (rightColumn ? buttonW + BUTTON_SPACING : 0), y, buttonW, em.getName(), em.getShortcut(),
          new InputRunnable() { public void run(Input in) { esi.mode = em; }},
          esi.mode == em, true);
        // Records each toggle's rectangle in the ChallengeInfoFloat, which keeps one rectangle per
        // mode.
        csi.editModeRects.get(em).x = x + (rightColumn ? buttonW + BUTTON_SPACING : 0);
        csi.editModeRects.get(em).y = y;
        csi.editModeRects.get(em).w = buttonW;
        csi.editModeRects.get(em).h = BUTTON_H;
        // y advances only after a right-hand button, so modes fill each row left then right.
        if (rightColumn) {
          y += BUTTON_H + BUTTON_SPACING;
          rightColumn = false;
        } else {
          rightColumn = true;
        }
      }
      // An odd number of modes leaves a half-filled row that still needs its height.
      if (rightColumn) { y += BUTTON_H + BUTTON_SPACING; }
    }
    
    final EditPalettePanel p = this;
    
    if (!(us.intent instanceof ChallengeEditShipIntent)) {
      d.toggle(
        x, y, w, Lang._t("Search"), "ENTER",
        new InputRunnable() { public void run(Input in) {
        // Clicking the toggle does what ENTER does in tick, except that the first match is
        // selected even when the field is empty.
        if (!searchSelectionMade) esi.mode.selectFirst(us, p, ship);
        modeBars.get(esi.mode).offset = 0;
        searching = !searching;
        searchField.setText("");
        searchSelectionMade = false;
      }}, searching, true);
      y += BUTTON_H + BUTTON_SPACING;
    }
    
    if (searching) {
      searchField.render(x, y, w, d, sm, d.hs, cursor);
      y += textFieldH() + BUTTON_SPACING;
    }
    
    // h starts as all the space below the controls drawn so far and is reduced by each fixed
    // section below it.
    int h = sm.height - y - PANEL_INSET;
    
    final EditPalettePanel epp = this;
    
    if (esi.mode.canFill) {
      // The fill button is pinned to the bottom edge of the screen, under the bottom section.
      h -= BUTTON_SPACING + BUTTON_H;
      d.button(
        x, sm.height - BUTTON_H - PANEL_INSET, w, Lang._t("Fill"), Keys.get("edit_fill", "I"),
        new Runnable() {
          public void run() { esi.mode.fill(us, epp, p.lastShip); ship.updateWeight(); }
        }, esi.mode.fillEnabled(us, this, ship));
    }
    
    // In a challenge, remove appears only in module mode when the challenge has edit types;
    // otherwise it appears whenever the mode supports removal.
    if (esi.mode.hasRemove() && (
        !(us.intent instanceof ChallengeEditShipIntent) || 
        (esi.mode == EditMode.MODULES && !((ChallengeEditShipIntent) esi).challenge.editTypes.isEmpty()))) {
      esi.mode.drawRemove(d, x, y, w, us, this);
      csi.removeButtonRect.x = x;
      csi.removeButtonRect.y = y;
      csi.removeButtonRect.w = w;
      csi.removeButtonRect.h = BUTTON_H;
      h -= BUTTON_H + BUTTON_SPACING;
      y += BUTTON_H + BUTTON_SPACING;
    }
    
    int bottomHeight = esi.mode.bottomHeight(d, w, us, this);
    h -= bottomHeight;
    
    listTop = y;
    listBottom = y + h;
    if (us.intent instanceof ChallengeEditShipIntent) {
      ChallengeEditShipIntent cesi = (ChallengeEditShipIntent) us.intent;
      // In a challenge the list is drawn only when mode selectors are shown or module editing is
      // allowed.
      if (cesi.challenge.showEditModeSelectors || (esi.mode == EditMode.MODULES && !cesi.challenge.editTypes.isEmpty())) {
        modeBars.get(esi.mode).draw(d, x,y,w,h, esi.mode.getList(us, this, ship), esi.mode);
      }
    } else {      
      modeBars.get(esi.mode).draw(d, x,y,w,h, esi.mode.getList(us, this, ship), esi.mode);
    }
    y += h;
    esi.mode.drawBottom(d, x, y, w, us, p);
    if (!currentPostfix.equals(Appearance.currentPostfix)) {
      Appearance.switchSpritesheet(currentPostfix);
    }
  }
  
  /**
   * Picks the armour type covering the most tiles, ignoring NONE and hidden types. The strict
   * comparison keeps the earlier type in Loadable.all order on a tie, e.g. 6 tiles of one type and
   * 6 of a later one return the first. A ship with no counted armour gets MED_WOOD if mobile, else
   * STONE_WALL.
   */
  public strictfp static ArmourType guessArmourType(final Airship ship) {
    ArmourType best = ship.type.mobile ? ArmourType.ofName("MED_WOOD") : ArmourType.ofName("STONE_WALL");
    int bestCount = 0;
    for (ArmourType at : Loadable.all(ArmourType.class)) {
      if (at == ArmourType.ofName("NONE") || at.hidden) { continue; }
      int count = 0;
      for (Tile t : ship.tiles) {
        if (t.armour.type == at) { count++; }
      }
      if (count > bestCount) {
        best = at;
        bestCount = count;
      }
    }
    return best;
  }
  
  /**
   * Milliseconds summed over all ticks.
   */
  public int ms;
  private final EnumMap<EditMode, ScrollBar> modeBars = new EnumMap<>(EditMode.class);
  
  @Override
  public strictfp void tick(Input in, int ms, UniScreen us) {
    if (! (us.intent instanceof EditShipIntent)) { return; }
    // Saves open categories only when they change, as newline-terminated names; a failed flush is
    // ignored.
    if (!openCategories.equals(prevOpenCategories)) {
      prevOpenCategories.clear();
      prevOpenCategories.addAll(openCategories);
      StringBuilder sb = new StringBuilder();
      for (ModuleCategory mc : openCategories) {
        sb.append(mc.name).append("\n");
      }
      PREFS.put("openModuleCategories", sb.toString());
      try {
        PREFS.flush();
      } catch (BackingStoreException e) {}
    }
    this.ms += ms;
    EditShipIntent esi = (EditShipIntent) us.intent;
    Airship ship = esi.getShip(us);
    int x = PANEL_INSET;
    
    // The scroll bar's area starts a fixed four toggle rows below the info panel.
    int y = us.<EditInfoPanel>panel(EditInfoPanel.class).myHeight + TOP_BAR_H + BUTTON_SPACING * 5 + BUTTON_H * 4;   
    int w = us.<EditInfoPanel>panel(EditInfoPanel.class).myWidth - PANEL_INSET - WINDOW_INSET;
    int h = in.mode().height - y - PANEL_INSET;
    modeBars.get(esi.mode).tick(in, x, y, w, h);
    
    // Reference comparison: any new Airship object, such as one restored by undo, counts as a
    // change and triggers a fresh armour guess.
    if (lastShip != ship) {
      lastShip = ship;
      if (lastShip != null) {
        lastArmourType = guessArmourType(lastShip);
      }
    }
    
    // Mode, fill and remove shortcuts are ignored while any text input is active.
    if (!us.textInputOccurring()) {
      if (!(us.intent instanceof ChallengeEditShipIntent) ||
          ((ChallengeEditShipIntent) us.intent).challenge.showEditModeSelectors) {
        for (EditMode em : EditMode.values()) {
          if (in.keyPressed(em.getShortcut())) { esi.mode = em; }
        }
      }
      if (in.keyPressed(Keys.get("edit_fill", "I")) && esi.mode.canFill && esi.mode.fillEnabled(us, this, ship)) {
        esi.mode.fill(us, this, ship);
        ship.updateWeight();
      }
      if (in.keyPressed(Keys.get("edit_remove", "K")) && esi.mode.hasRemove()) {
        esi.mode.doToggleRemove(us, this);
      }
    }
    
    if (searching) {
      searchField.input(in, null, in.cursor(), in.clicked(), ms);
      // UP and DOWN step through results only once something has been typed.
      if (!searchField.getText().isEmpty()) {
        if (in.keyPressed("DOWN")) { esi.mode.stepSelect(1, us, this, ship); searchSelectionMade = true; }
        if (in.keyPressed("UP")) { esi.mode.stepSelect(-1, us, this, ship); searchSelectionMade = true; }
      }
    }
    
    // ENTER opens search when closed and closes it when open; closing with text but no arrow-key
    // choice selects the first match. The scroll offset resets so the new list starts at the top.
    if (!(us.intent instanceof ChallengeEditShipIntent) && (searching || !us.textInputOccurring()) && in.keyPressed("ENTER")) {
      if (!searchSelectionMade && !searchField.getText().isEmpty()) {
        esi.mode.selectFirst(us, this, ship);
      }
      modeBars.get(esi.mode).offset = 0;
      searching = !searching;
      searchField.setText("");
      searchSelectionMade = false;
    }
    // ESCAPE closes search without selecting anything.
    if (searching && in.keyPressed("ESCAPE")) {
      modeBars.get(esi.mode).offset = 0;
      searching = !searching;
      searchField.setText("");
      searchSelectionMade = false;
    }
  }
  
  /**
   * Each *Sel accessor returns the item held by the current tool, or null when a different kind of
   * tool is active.
   */
  public strictfp ArmourType armSel(UniScreen us) {
    return us.tool instanceof PlaceArmourTool ? ((PlaceArmourTool) us.tool).at : null;
  }
  public strictfp DecalType decSel(UniScreen us) {
    return us.tool instanceof PlaceDecalTool ? ((PlaceDecalTool) us.tool).dt : null;
  }
  public strictfp ModuleType modSel(UniScreen us) {
    return us.tool instanceof PlaceModuleTool ? ((PlaceModuleTool) us.tool).mt : null;
  }
  public strictfp PaintType paintSel(UniScreen us) {
    return us.tool instanceof PaintArmourTool ? ((PaintArmourTool) us.tool).pt : null;
  }
  
  @Override
  public strictfp boolean chatEnabled(UniScreen us) {
    return searching;
  }
  
  @Override
  public strictfp boolean arrowKeysInUse(UniScreen us) {
    return searching;
  }
  
  /**
   * Uses the owner of the current city, but a strategic design or refit intent replaces it with
   * that world's player; null when neither applies.
   */
  public strictfp Empire owner(UniScreen us) {
    Empire owner = us.city == null ? null : us.wm.owner(us.city);
    if (us.intent instanceof DesignFromStrategicIntent) {
      owner = ((DesignFromStrategicIntent) us.intent).ss.w.player;
    }
    if (us.intent instanceof RefitFromStrategicIntent) {
      owner = ((RefitFromStrategicIntent) us.intent).ss.w.player;
    }
    return owner;
  }
  
  @Override
  public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    if (us.hideUI) { return false; }
    if (! (us.intent instanceof EditShipIntent)) { return false; }
    // Claims the scroll only when the cursor is at or left of the info panel's right edge.
    return cursor != null && cursor.x <= us.panel(EditInfoPanel.class).myWidth;
  }
}
