/*
 * Editor button, with hotkey O, that opens a file browser of saved designs for the ship type being
 * edited. Without a player empire it uses standard bonuses and the best COA, and grays out entries
 * that LoadableFilter rejects. With an empire it uses that empire's arms, bonuses, money and city
 * shipyard level; it grays out what the empire cannot afford but still lets those entries be
 * opened. OpenShipMission returns to the editor and replaces the edited ship with the chosen
 * design, keeping its position.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class OpenDesignButton extends UniScreen.Button {

  @Override
  public boolean visible(UniScreen us) {
    // Hidden in the challenge editor, even though that intent is also an EditShipIntent.
    return us.intent instanceof EditShipIntent && !(us.intent instanceof ChallengeEditShipIntent);
  }

  @Override
  public String text(UniScreen us) {
    return Lang._t("Open_design");
  }

  @Override
  public void click(Input in, UniScreen us) {
    EditShipIntent esi = (EditShipIntent) us.intent;
    Empire e = esi.getPlayerEmpire();
    if (e == null) {
      ShipHelperWidget shw = ShipHelperWidget.get(esi.type(us), us.g.getBestCOA(), Tech.getStandardBonuses(), esi.getOriginal(us), 0, 0);
      ConstructionBackend cbe = ShipEditorUtils.shipsList(esi.type(us), shw);
      FileScreen fs = new FileScreen(
          cbe, new OpenShipMission(us.g, us, cbe), shw, new PriceInlineInfo(shw, esi.getOriginal(us)),
          esi.type(us).name()
      );
      us.g.s = fs;
      fs.enabledFilter = new LoadableFilter(shw);
    } else {
      // With no city on the screen, shipyard level 0 is used.
      ShipHelperWidget shw = ShipHelperWidget.get(esi.type(us), e.arms, e.bonuses(), esi.getOriginal(us), e.money, us.city == null ? 0 : us.city.shipyardLevel);
      ConstructionBackend cbe = ShipEditorUtils.shipsList(esi.type(us), shw);
      FileScreen fs = new FileScreen(
          cbe, new OpenShipMission(us.g, us, cbe), shw, new PriceInlineInfo(shw, esi.getOriginal(us)),
          esi.type(us).name()
      );
      fs.enabledFilter = new AffordableFilter(e.money, shw, esi.getOriginal(us));
      fs.allowOpeningDisabledItems = true;
      us.g.s = fs;
    }
  }

  @Override
  public String hotkey(UniScreen us) {
    return "O";
  }
  
  private static strictfp class OpenShipMission implements FileScreen.Mission {
    private final AirshipGame g;
    private final UniScreen us;
    private final ConstructionBackend backend;
    
    public OpenShipMission(AirshipGame g, UniScreen us, ConstructionBackend backend) {
      this.g = g;
      this.us = us;
      this.backend = backend;
    }

    public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }

    public String text() { return Lang._t("Open_"); }

    @Override
    public String fileSelectionText() { return Lang._t("Open"); }

    @Override public String initialInput() { return ""; }

    public void fileSelected(String path) {
      // The editor screen is restored before loading, so it is back in place whether or not the
      // load succeeds.
      g.s = us;
      EditShipIntent esi = (EditShipIntent) us.intent;
      try {
        Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8")));
        BonusSet bonuses = Tech.getStandardBonuses();
        if (esi.getPlayerEmpire() != null) { bonuses = esi.getPlayerEmpire().bonuses(); }
        // Both bonus sets are replaced with the standard ones, or with the player empire's when
        // there is one, so the loaded design matches the current context.
        ship.constructionBonuses.clear();
        ship.constructionBonuses.addAll(bonuses);
        ship.currentBonuses.clear();
        ship.currentBonuses.addAll(bonuses);
        ship.repair();
        Airship prevShip = esi.getShip(us);
        ship.setX(prevShip.getX());
        // Ground ships are placed through PlaceShipTool at the previous x. Air ships keep the
        // previous y but are kept at or below the service-ceiling limit. For example, a ceiling of
        // 300 makes the smallest y 212, so a previous y of 150 becomes 212.
        if (ship.type.onGround) {
          ship.setY(PlaceShipTool.getPlacement(ship, ship.getX(), ship.getY(), ship.flipped, us, false).y);
        } else {
          ship.setY(prevShip.getY());
          if (ship.getY() < 512 - ship.serviceCeiling()) {
            ship.setY(512 - ship.serviceCeiling());
          }
        }
        esi.setShip(us, ship);
        esi.centerShip(us);
        esi.justSaved = true;
      } catch (Loadable.NotFoundException e) {
        g.showError(e.getMessage());
      } catch (Exception e) {
        g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, null, false);
      }
    }

    /**
     * Cancelling returns to the editor with the current ship unchanged.
     */
    public void cancelled() {
      g.s = us;
    }
  }
}
