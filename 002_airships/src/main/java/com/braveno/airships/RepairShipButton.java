/*
 * Ship-list button in defences views that offers to restore a ship to its original design,
 * labelled with the cost and enabled only when the player can pay.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class RepairShipButton extends UniScreen.ShipButton {
  @Override
  public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
    // Shown when the ship's module count differs from its original design; in a town only
    // non-mobile ships qualify.
    return us.intent instanceof DefencesIntent && ship.getOriginalDesign() != null && ship.getOriginalDesign().modules.size() != ship.modules.size() && (!us.city.isTown || !ship.type.mobile);
  }
  
  @Override
  public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
    DefencesIntent di = (DefencesIntent) us.intent;
    int cost = ship.getOriginalDesign().getRefitCostFrom(ship);
    // A building must also fit back on the ground. The original design is placed at the ship's
    // position and flip against the city's ship list with this ship taken out, and the landscape
    // cost is added. For example, a refit of 120 plus landscape 30 gives 150, so the button is
    // disabled with 149 money.
    if (ship.type == ShipType.BUILDING) {
      ShipArrayList sl = (ShipArrayList) us.city.shipList(di.ss.w.map);
      sl.remove(ship);
      PlaceShipTool.Placement p = PlaceShipTool.getPlacement(ship.getOriginalDesign(), ship.getX(), ship.getY(), ship.flipped, us.city.ground, sl, true, 1);
      if (!p.succeeded) { return false; }
      cost += p.landscapeCost;
    }
    return cost <= di.ss.w.player.getMoney();
  }
    
  @Override
  public String text(Airship ship, Combat.Side side, UniScreen us) {
    DefencesIntent di = (DefencesIntent) us.intent;
    int cost = ship.getOriginalDesign().getRefitCostFrom(ship);
    if (ship.type == ShipType.BUILDING) {
      ShipArrayList sl = (ShipArrayList) us.city.shipList(di.ss.w.map);
      sl.remove(ship);
      PlaceShipTool.Placement p = PlaceShipTool.getPlacement(ship.getOriginalDesign(), ship.getX(), ship.getY(), ship.flipped, us.city.ground, sl, true, 1);
      cost += p.landscapeCost;
    }
    return Lang._t("Repair_Sx", cost);
  }
  
  @Override
  public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
    DefencesIntent di = (DefencesIntent) us.intent;
    di.ss.repairShip(us.city, ship);
  }
}
