/*
 * Draws a right-aligned column of combat-settings toggles while the screen's intent is a
 * CombatSettingsIntent and the UI is shown. There is one toggle per AI quality, one per time of
 * day, then a rapid-commands switch with a tooltip. All labels are measured first so every button
 * shares the widest width, at least 80. Clicks write to the intent, the screen or the combat. If
 * the intent is also an EditMissionIntent, the AI-quality and time-of-day toggles mark it
 * modified.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class SingleCombatSettingsChooser implements UniScreen.InfoPanel {
  @Override
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (!(us.intent instanceof CombatSettingsIntent)) { return; }
    if (us.hideUI) { return; }
    final CombatSettingsIntent csi = (CombatSettingsIntent) us.intent;
    
    // The first row starts below the top bar, two UI spacings plus 16 pixels down.
    int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + 16 + MyDraw.UI_SPACING;
    // The width starts at 80 or the rapid-commands label width, then grows to fit the widest
    // AI-quality and time-of-day name.
    int w = StrictMath.max(80, d.tw(Lang._t("Rapid_Commands")));
    for (final AIQuality aiq : AIQuality.values()) {
      w = StrictMath.max(w, d.tw(aiq.getName()));
    }
    for (final TimeOfDay tod : Loadable.all(TimeOfDay.class)) {
      w = StrictMath.max(w, d.tw(tod.getName()));
    }
    // The column hugs the right edge of the screen, leaving SIDE_CLEARANCE free.
    int x = sm.width - w - MyDraw.SIDE_CLEARANCE;
    
    for (final AIQuality aiq : AIQuality.values()) {
      d.toggle(x, y, w, aiq.getName(), null, new InputRunnable() { @Override public void run(Input in) {
        csi.setAIQuality(aiq);
        if (us.intent instanceof EditMissionIntent) {
          ((EditMissionIntent) us.intent).modified();
        }
      }}, aiq == csi.getAIQuality(), true);
      y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
    }
    // Swaps the trailing button spacing for a UI spacing, so each group is separated from the next
    // by UI_SPACING.
    y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
    for (final TimeOfDay tod : Loadable.all(TimeOfDay.class)) {
      d.toggle(x, y, w, tod.getName(), null, new InputRunnable() { @Override public void run(Input in) {
        us.setTimeOfDay(tod);
        if (us.intent instanceof EditMissionIntent) {
          ((EditMissionIntent) us.intent).modified();
        }
      }}, tod == us.getTimeOfDay(), true);
      y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
    }
    y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
    d.toggle(x, y, w, Lang._t("Rapid_Commands"), null, new InputRunnable() { @Override public void run(Input in) {
      us.combat.instantCommandRegeneration = !us.combat.instantCommandRegeneration;
    }}, us.combat.instantCommandRegeneration, true);
    // The tooltip covers the same rectangle as the rapid-commands toggle.
    d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("Rapid_Commands_tooltip"));
  }

  @Override public void tick(Input in, int ms, UniScreen us) {}

  @Override public boolean chatEnabled(UniScreen us) { return false; }

  @Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }

  @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}
