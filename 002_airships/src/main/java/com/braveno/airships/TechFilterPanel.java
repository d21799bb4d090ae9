/*
 * Shows a panel in the ship editor where the user switches tech choices on and off, then
 * recomputes the edited airship's bonuses from the choices that are still on. Each draw call
 * stores the intent, ship and owner in fields. It fills an empty disabled set from the owner's
 * researched techs, or from the standard bonuses when there is no owner, then recomputes bonuses
 * and lays out a scroll list. That list holds one button row followed by one entry per tech tier.
 * The ScrollBar callbacks getHeight and draw(Integer, ...), and the click handlers, all read the
 * fields that draw sets.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.HashSet;

public class TechFilterPanel implements UniScreen.InfoPanel, ScrollBar.ScrollElementAdapter<Integer> {
  final Img used = new Img("ui", 224, 384, 16, 16, false);
  final Img bonusRequired = new Img("ui", 16*29, 16*24, 16, 16, false);
  final Img researched = new Img("ui", 16*35, 16*24, 16, 16, false);

  final Img researchedBG = new Img("ui", 16*36, 16*24, 16, 16, false);
  final Img bonusRequiredBG = new Img("ui", 16*37, 16*24, 16, 16, false);
  final Img usedBG = new Img("ui", 16*38, 16*24, 16, 16, false);
  private final ScrollBar sb = new ScrollBar();

  /**
   * Panel bounds. They are zeroed whenever the panel is hidden, and a.y also serves as the top
   * clip for entries scrolled above the panel.
   */
  public IntRect a = new IntRect();
  private EditShipIntent esi;
  public boolean active = false;
  /**
   * Choices that provide the requirement of a module or armour type on the edited ship. The set is
   * rebuilt on every bonus update and read by numUsed and by the per-icon Used badge.
   */
  private final HashSet<Tech.Choice> usedTechs = new HashSet<Tech.Choice>();
  private Empire owner;
  private Airship editShip;

  public strictfp boolean isVisible(UniScreen us) {
    return active && !us.hideUI && us.intent instanceof EditShipIntent;
  }
  
  /**
   * The effective set starts from the owner's bonuses, or the standard set when there is no owner.
   * The bonuses of every choice of every tech are added, then those of each disabled choice are
   * removed. That removal also strips any such bonus that came with the starting set.
   */
  private strictfp void updateBonusesAndRepairIfNeeded() {
    BonusSet old = editShip.currentBonuses;
    usedTechs.clear();
    for (int i = 0, l = editShip.modules.size(); i < l; i++) {
      ModuleType mt = editShip.modules.get(i).type;
      if (mt.getRequired() != null) {
        Tech.Choice c = Tech.findProvider(mt.getRequired());
        if (c != null) {
          usedTechs.add(c);
        }
      }
    }
    for (int i = 0, l = editShip.tiles.size(); i < l; i++) {
      ArmourType at = editShip.tiles.get(i).armour.type;
      if (at.required != null) {
        Tech.Choice c = Tech.findProvider(at.required);
        if (c != null) {
          usedTechs.add(c);
        }
      }
    }
    
    BonusSet setToUse = owner == null ? Bonus.standardSet.clone() : owner.bonuses.clone();
    for (Tech t : Loadable.all(Tech.class)) {
      for (Tech.Choice c : t.choices) {
        setToUse.addAll(c.bonuses);
      }
    }
    for (Tech.Choice c : esi.disabledTechs) {
      setToUse.removeAll(c.bonuses);
    }
    
    editShip.setBaseBonuses(setToUse);
    // The ship is repaired only when its current bonuses differ from the ones it had before this
    // update.
    if (!old.equals(editShip.currentBonuses)) {
      editShip.repair();
    }
  }

  @Override
  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (!(us.intent instanceof EditShipIntent)) {
      a.x = a.y = a.w = a.h = 0;
      return;
    }
    esi = (EditShipIntent) us.intent;
    Airship ship = esi.getShip(us);
    editShip = ship;
    owner = EditPalettePanel.owner(us);
    
    // An empty disabled set is treated as not yet seeded. If the user enables every choice, the
    // next draw reseeds the set.
    if (esi.disabledTechs.isEmpty()) {
      if (owner != null) {
        enableResearchedTechs();
      } else {
        enableDefaultTechs();
      }
    }
    
    // Bonuses are recomputed before the visibility check, so the ship stays in step with the
    // disabled set even while the panel is hidden.
    updateBonusesAndRepairIfNeeded();
    
    if (!active || us.hideUI) { a.x = a.y = a.w = a.h = 0; return; }
    
    // The panel takes a fifth of the screen width, less the scroll bar and insets. It fits as many
    // 64-px icons as that allows, then widens until the longest button label fits. For example,
    // with 300 px available and a spacing of 4, the checks pass at 132, 200 and 268 and fail at
    // 336, giving 4 columns.
    int availableWidth = sm.width / 5;
    availableWidth -= ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2;
    int numCols = 1;
    while ((64 * (numCols + 1) + MyDraw.BUTTON_SPACING * numCols) <= availableWidth) { numCols++; }
    while ((64 * numCols + MyDraw.BUTTON_SPACING * (numCols - 1)) < d.bw(Lang._t("Enable_Researched_Techs"))) { numCols++; }
    
    a.w = 64 * numCols + MyDraw.BUTTON_SPACING * (numCols - 1) + ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2;
    a.x = sm.width - a.w - MyDraw.SIDE_CLEARANCE;
    a.y = us.panel(EditErrorsPanel.class).bottom + MyDraw.UI_SPACING;
    a.h = sm.height - a.y - AGame.FOUNT.lineHeight - 3 - MyDraw.UI_SPACING;
    
    ArrayList<Integer> els = new ArrayList<Integer>();
    // The sentinel values -666 and -777 mark the button row, which offers researched techs when
    // there is an owner and default techs otherwise. The tier entries follow it.
    if (owner != null) { els.add(-666); } else { els.add(-777); }
    for (int t = Tech.getMinTier(); t <= Tech.getMaxTier(); t++) {
      els.add(new Integer(t));
    }
    sb.draw(d, a.x, a.y, a.w, a.h, els, this);
  }

  @Override
  public strictfp void tick(Input in, int ms, UniScreen us) {
    if (!active || us.hideUI) { return; }
    if (!(us.intent instanceof EditShipIntent)) { return; }
    sb.tick(in, a.x, a.y, a.w, a.h);
  }

  @Override
  public strictfp boolean chatEnabled(UniScreen us) {
    return false;
  }

  @Override
  public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    if (!active || us.hideUI) { return false; }
    if (!(us.intent instanceof EditShipIntent)) { return false; }
    return a.contains(cursor);
  }

  @Override
  public strictfp boolean arrowKeysInUse(UniScreen us) {
    return false;
  }
  
  @Override
  public strictfp int getHeight(Integer tier, MyDraw d, int availableWidth) {
    if (tier == -666 || tier == -777) {
      return MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
    }
    
    // This uses the same column rule as the per-entry draw, so the measured height matches what is
    // drawn. For example, 7 choices in 3 columns give ceil(7/3) = 3 icon rows, below the toggle
    // button and a used-count line at least 16 px tall.
    int numCols = 1;
    while ((64 * (numCols + 1) + MyDraw.BUTTON_SPACING * numCols) <= availableWidth) { numCols++; }
    int numRows = (int) Math.ceil(numTechs(tier) * 1.0 / numCols);
    return MyDraw.BUTTON_H + Math.max(16, AGame.FOUNT.lineHeight) + MyDraw.UI_SPACING * 2 + numRows * (64 + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING + MyDraw.UI_SPACING;
  }
  
  private strictfp int numUsed(int tier) {
    int n = 0;
    // Tech.layout is indexed by the tier's offset from the minimum tier. Its slots may be null,
    // and those are skipped.
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        for (int j = 0; j < col[i].choices.size(); j++) {
          if (usedTechs.contains(col[i].choices.get(j))) {
            n++;
          }
        }
      }
    }
    return n;
  }
  
  private strictfp int numTechs(int tier) {
    int n = 0;
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        n += col[i].choices.size();
      }
    }
    return n;
  }
  
  /**
   * A tier counts as all enabled when every non-null tech has at least one choice not disabled.
   * Not every choice has to be enabled.
   */
  private strictfp boolean allEnabled(int tier) {
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        boolean anyEnabled = false;
        for (int j = 0; j < col[i].choices.size(); j++) {
          anyEnabled |= !esi.disabledTechs.contains(col[i].choices.get(j));
        }
        if (!anyEnabled) { return false; }
      }
    }
    return true;
  }
  
  /**
   * Only the first choice of each tech is enabled. Because enable switches off sibling choices,
   * the other choices of those techs end up disabled.
   */
  private strictfp void enableAll(int tier) {
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        enable(col[i].choices.get(0));
      }
    }
  }
  
  private strictfp void disableAll(int tier) {
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        for (int j = 0; j < col[i].choices.size(); j++) {
          disable(col[i].choices.get(j));
        }
      }
    }
  }
  
  private strictfp boolean enabled(Tech.Choice c) {
    return !esi.disabledTechs.contains(c);
  }
  
  /**
   * This walks the prerequisite chain, including c. For each tech on the chain it disables every
   * choice, then removes the chain's own choice from the set. Adding before removing matters: in
   * the other order, the chain's choice would end up disabled too.
   */
  private strictfp void enable(Tech.Choice c) {
    ArrayList<Tech.Choice> prereqs = c.getAllPrerequisitesIncludingThis();
    for (int i = 0; i < prereqs.size(); i++) {
      for (Tech.Choice c2 : prereqs.get(i).tech.choices) {
        esi.disabledTechs.add(c2);
      }
      esi.disabledTechs.remove(prereqs.get(i));
    }
  }
  
  /**
   * Disabling a choice disables every choice of its own tech and of each dependent's tech, not
   * just the choice itself.
   */
  private strictfp void disable(Tech.Choice c) {
    ArrayList<Tech.Choice> deps = c.getAllDependenciesIncludingThis();
    for (int i = 0; i < deps.size(); i++) {
      for (Tech.Choice c2 : deps.get(i).tech.choices) {
        esi.disabledTechs.add(c2);
      }
    }
  }
  
  /**
   * Everything is disabled, then exactly the owner's researched choices are re-enabled. These go
   * straight into the set without enable's prerequisite handling.
   */
  private strictfp void enableResearchedTechs() {
    for (Tech t : Loadable.all(Tech.class)) {
      esi.disabledTechs.addAll(t.choices);
    }
    for (Tech.Choice c : owner.techs) {
      esi.disabledTechs.remove(c);
    }
  }
  
  /**
   * Everything is disabled, then the choice that provides each standard bonus is re-enabled.
   */
  private strictfp void enableDefaultTechs() {
    for (Tech t : Loadable.all(Tech.class)) {
      esi.disabledTechs.addAll(t.choices);
    }
    for (Bonus b : Tech.getStandardBonuses().list()) {
      Tech.Choice c = Tech.findProvider(b);
      esi.disabledTechs.remove(c);
    }
  }
  
  @Override
  public strictfp void draw(final Integer tier, MyDraw d, int x, int y, int width) {
    if (tier == -666) {
      // A button is drawn only if its bottom edge lies below the panel top. Rows scrolled above
      // the panel therefore get no button and no click handler.
      if (y + MyDraw.BUTTON_H > a.y) { d.button(x, y, width, Lang._t("Enable_Researched_Techs"), new Runnable() {
        @Override public void run() {
          enableResearchedTechs();
          updateBonusesAndRepairIfNeeded();
        }
      }); }
      return;
    }
    
    if (tier == -777) {
      if (y + MyDraw.BUTTON_H > a.y) { d.button(x, y, width, Lang._t("Enable_Default_Techs"), new Runnable() {
        @Override public void run() {
          enableDefaultTechs();
          updateBonusesAndRepairIfNeeded();
        }
      }); }
      return;
    }
  
    // The tier is shown one-based. Clicking disables the whole tier when allEnabled holds and
    // enables its first choices otherwise.
    if (y + MyDraw.BUTTON_H > a.y) { d.toggle(x, y, width, Lang._t("tier_x", (int) tier + 1), null, new InputRunnable() {
      @Override public void run(Input in) {
        if (allEnabled(tier)) {
          disableAll(tier);
        } else {
          enableAll(tier);
        }
        updateBonusesAndRepairIfNeeded();
      }
    }, allEnabled(tier), true); }
    
    y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
    
    // The offset lineHeight/2 - 8 centres the 16-px icon on the text line.
    d.blit(usedBG, MyDraw.DARK_BG, x, y + AGame.FOUNT.lineHeight / 2 - 8);
    d.blit(used, x, y + AGame.FOUNT.lineHeight / 2 - 8);
    d.text(Lang._t("x_Techs_Used", numUsed(tier)), AGame.FOUNT, x + 16 + MyDraw.BUTTON_SPACING, y);
    y += Math.max(16, AGame.FOUNT.lineHeight) + MyDraw.UI_SPACING;
    
    int numCols = 1;
    while ((64 * (numCols + 1) + MyDraw.BUTTON_SPACING * numCols) <= width) { numCols++; }
    int colI = 0;
    Tech[] col = Tech.layout[tier - Tech.getMinTier()];
    for (int i = 0; i < col.length; i++) {
      if (col[i] != null) {
        for (int j = 0; j < col[i].choices.size(); j++) {
          final Tech.Choice c = col[i].choices.get(j);
          int xx = x + colI * (64 + MyDraw.BUTTON_SPACING);
          // The cursor-over-cell test only changes the tint used for disabled icons.
          boolean hilit = d.cursor().x >= xx && d.cursor().x <= xx + 64 && d.cursor().y >= y && d.cursor().y <= y + 64;
          String tt = Lang._t("tech_" + c.name);
          
          if (enabled(c)) {
            tt += "\n" + Lang._t("Enabled");
            d.blit(c.img, xx, y);
          } else {
            tt += "\n" + Lang._t("Click_to_enable");
            // The shader is loaded before it is checked. If it is unavailable, a plain dark blit
            // stands in for the re-tone.
            TechScreen.loadShader();
            if (TechScreen.reToneShader == null) {
              d.blit(c.img, MyDraw.DARK_BG, xx, y);
            } else {
              TechScreen.reToneBlit(
                d, xx, y, c.img, MyDraw.DARK_BG,
                hilit ? TechScreen.UNAVAILABLE_TECH : MyDraw.DARK_BG
              );
            }
          }
          
          // Badges sit in the bottom 16-px strip of the icon. xx moves 18 px after each one, so
          // the researched, required-bonus and used badges line up side by side.
          if (owner != null) {
            if (owner.techs.contains(c)) {
              tt += "\n" + Lang._t("Tech_Researched");
              d.blit(researchedBG, MyDraw.DARK_BG, xx, y + 64 - 16);
              d.blit(researched, xx, y + 64 - 16);
              xx += 18;
            } else {
              tt += "\n" + Lang._t("Tech_Not_Researched");
            }
          }
          
          if (c.tech.requiresBonus != null) {
            Charge charge = Charge.bonusGiver(c.tech.requiresBonus);
            if (charge == null) {
              d.blit(bonusRequiredBG, MyDraw.DARK_BG, xx, y + 64 - 16);
              d.blit(bonusRequired, xx, y + 64 - 16);
            } else {
              Img ci = charge.app.frames.get(0);
              
              // The charge icon is drawn dark at the eight one-pixel offsets, then once normally,
              // which gives it an outline.
              d.blit(ci, MyDraw.DARK_BG, xx - 1, y + 64 - 16 - 1);
              d.blit(ci, MyDraw.DARK_BG, xx, y + 64 - 16 - 1);
              d.blit(ci, MyDraw.DARK_BG, xx + 1, y + 64 - 16 - 1);
              d.blit(ci, MyDraw.DARK_BG, xx + 1, y + 64 - 16);
              d.blit(ci, MyDraw.DARK_BG, xx + 1, y + 64 - 16 + 1);
              d.blit(ci, MyDraw.DARK_BG, xx, y + 64 - 16 + 1);
              d.blit(ci, MyDraw.DARK_BG, xx - 1, y + 64 - 16 + 1);
              d.blit(ci, MyDraw.DARK_BG, xx - 1, y + 64 - 16);
              d.blit(ci, xx, y + 64 - 16);
            }
            xx += 18;
            tt += "\n" + Lang._t("Requires_bonus_x", c.tech.requiresBonus.getName());
          }
          
          if (usedTechs.contains(c)) {
            tt += "\n" + Lang._t("Tech_Used");
            d.blit(usedBG, MyDraw.DARK_BG, xx, y + 64 - 16);
            d.blit(used, xx, y + 64 - 16);
          }
          
          // Only add hooks if in bounds.
          xx = x + colI * (64 + MyDraw.BUTTON_SPACING);
          // The click and tooltip area is clipped to the panel top. For example, with a.y 100 and
          // y 80 the area starts at 100 with height 44. With y 30 the height would be -6, so no
          // hook is added.
          int constrainedY = Math.max(a.y, y);
          int constrainedH = (64 + y) - constrainedY;
          if (constrainedH > 0) {
            d.hook(xx, constrainedY, 64, constrainedH, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt cursor, Hook.Type t) {
              if (enabled(c)) {
                disable(c);
              } else {
                enable(c);
              }
              updateBonusesAndRepairIfNeeded();
            }});
            d.tooltip(x + colI * (64 + MyDraw.BUTTON_SPACING), constrainedY, 64, constrainedH, tt);
          }
          
          // The layout wraps to a new 64-px row after numCols icons.
          colI++;
          if (colI == numCols) {
            colI = 0;
            y += 64 + MyDraw.BUTTON_SPACING;
          }
        }
      }
    }
  }
}
