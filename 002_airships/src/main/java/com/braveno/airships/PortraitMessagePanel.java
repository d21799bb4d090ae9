/*
 * Shows one portrait message at a time in reaction to notable combat events on the player's side.
 * Once cooldown has run out, tick scans the events in the middle of the view. It picks the first
 * message type that matches the event and zoom and has not been shown yet. Some types also need a
 * living crewman who observes the event, and that crewman shouts the text. draw then shows the
 * portrait and text until cooldown falls to zero.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.HashSet;

public class PortraitMessagePanel implements UniScreen.InfoPanel {
  /**
   * Types already shown. Each type appears at most once for the life of this panel.
   */
  public HashSet<PortraitMessageType> used = new HashSet<PortraitMessageType>();
  public PortraitMessageType currentMsg;
  public int messageVariant;
  /**
   * Starts at -INTERVAL so the first tick checks at once. After a message it is set to COOLDOWN.
   * The message then shows for 6000 ms, and checking resumes 500 ms later, once cooldown reaches
   * -500.
   */
  public int cooldown = -INTERVAL;
  public String relatedShipName = "?", relatedWeaponName = "?";
  public static final int COOLDOWN = 6000;
  public static final int INTERVAL = 500;
  
  @Override
  public void tick(Input in, int ms, UniScreen us) {
    if (us.intent instanceof ChallengeCombatIntent) { return; }
    if (us.combat == null) { return; }
    cooldown -= ms;
    // Returning here skips the clear below, so events raised during the cooldown are kept and
    // scanned once it ends.
    if (cooldown > -INTERVAL) { return; }
    
    double zoom = us.zoom;
    ScreenMode sm = in.mode();
    // World bounds of the middle 70% of the screen, from 15% to 85% on each axis.
    double top = us.screenToWorldY(0.15 * sm.height);
    double bottom = us.screenToWorldY(0.85 * sm.height);
    double left = us.screenToWorldX(0.15 * sm.width);
    double right = us.screenToWorldX(0.85 * sm.width);
    ArrayList<PortraitMessageType> pmts = Loadable.all(PortraitMessageType.class);

    // Stop at the first event that triggers a message.
    eventLoop:
    for (ExceptionalCombatEvent e : us.combat.exceptionalCombatEvents) {
      //Don't bother checking if it's just ouside the view
      if (e.side != us.mySide || e.x < left || e.x > right || e.y < top || e.y > bottom) { continue; }
      for (PortraitMessageType pmt : pmts) {
        if (e.info.startsWith(pmt.eventInfoPrefix) && zoom <= pmt.maxZoom && zoom >= pmt.minZoom && !used.contains(pmt)) {
          //Zoom is within the specified range
          if (pmt.observingCrewType != null) {
            for (Airship s : us.mySide.ships) {
              // With observerInSameShip, only crew of the ship the event happened in can observe
              // it.
              if (pmt.observerInSameShip && e.withinShip != s) { continue; }
              for (Crewman obs : s.crew) {
                if (!obs.alive()) { continue; }
                double cx = s.getX() + s.gridXToWorldX(obs.currentTile.x, 1) * 16;
                double cy = s.getY() + obs.currentTile.y * 16;
                if (pmt.matches(e, obs, cx, cy, s)) {
                  currentMsg = pmt;
                  // Picks a variant from 0 to numberOfMessages-1. The variant is appended to the
                  // type name to form the localisation key.
                  messageVariant = pmt.numberOfMessages > 1 ? AGame.ANIM_R.nextInt(pmt.numberOfMessages) : 0;
                  used.add(pmt);
                  cooldown = COOLDOWN;
                  if (e.withinShip != null) { relatedShipName = e.withinShip.getName(); }
                  if (e.weapon != null) { relatedWeaponName = e.weapon.getName().toLowerCase(Lang.currentLocale); }
                  obs.doShoutExplicitString(Lang._t(pmt.name + messageVariant));
                  break eventLoop;
                }
              }
            }
          } else if (pmt.matchesNoObserverNeeded(e)) {
            currentMsg = pmt;
            messageVariant = pmt.numberOfMessages > 1 ? AGame.ANIM_R.nextInt(pmt.numberOfMessages) : 0;
            used.add(pmt);
            cooldown = COOLDOWN;
            if (e.withinShip != null) { relatedShipName = e.withinShip.getName(); }
            if (e.weapon != null) { relatedWeaponName = e.weapon.getName().toLowerCase(Lang.currentLocale); }
            break eventLoop;
          }
        }
      }
    }
    // Events are consumed on every checking tick, whether or not one produced a message.
    us.combat.exceptionalCombatEvents.clear();
  }
  
  @Override
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.combat == null) { return; }
    if (cooldown <= 0) { return; }
    if (us.hideUI) { return; }
    if (us.intent instanceof ChallengeCombatIntent) { return; }
    int x = MyDraw.SIDE_CLEARANCE;
    CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
    // The panel fills the space left of the command buttons panel. If that is narrower than the
    // sample line plus the 150 px portrait, the panel is widened and moved up above the buttons.
    int w = sm.width / 2 - cbp.panelW / 2 - x - MyDraw.UI_SPACING;
    int h = 150;
    int y = sm.height - h - MyDraw.SIDE_CLEARANCE;
    int minW = (int) d.textSize("Mene mene tekel upharsin!", AGame.FOUNT).x + 150 + MyDraw.BUTTON_SPACING;
    if (w < minW) {
      w = minW;
      y = sm.height - cbp.panelH - MyDraw.UI_SPACING - h;
    }
    d.blit(currentMsg.messageImages[messageVariant], x + 1, y + 1, h - 2, h - 2);
    d.drawPanelBorder(x, y, h, h);
    x += h + MyDraw.BUTTON_SPACING;
    w -= h + MyDraw.BUTTON_SPACING;
    String text = Lang._t(currentMsg.name + messageVariant, AGame.makeFileSafe(relatedShipName), relatedWeaponName);
    int panelH = (int) d.textSize(text, AGame.FOUNT, x, y, w - MyDraw.PANEL_INSET * 2).height + MyDraw.PANEL_INSET * 2;
    d.drawPanel(x, y, w, panelH);
    d.text(text, AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, w - MyDraw.PANEL_INSET * 2);
  }

  @Override
  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }

  @Override
  public boolean arrowKeysInUse(UniScreen us) { return false; }
  @Override
  public boolean chatEnabled(UniScreen us) { return false; }
}
