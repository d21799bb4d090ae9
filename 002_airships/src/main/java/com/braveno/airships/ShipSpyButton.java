/*
 * A ship button shown under the espionage intent that offers one spy action against the current
 * city. visible checks that the player has a spy there and that the action suits the ship and spy.
 * enabled further requires no active combat, a positive success chance and enough money. click
 * sends the action as a command, and text shows its cost and chance.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ShipSpyButton extends UniScreen.ShipButton {
	public final Spy.ShipSpyAction action;

	public ShipSpyButton(Spy.ShipSpyAction option) { this.action = option; }

	public int successChance(Airship ship, UniScreen us, StrategicScreen ss) {
		return action.successChance(ship, ss.w.player.getSpyFor(us.city), ss.w.player, us.city, ss.w.map);
	}

	public int cost(Airship ship, UniScreen us, StrategicScreen ss) {
		return action.cost(ship, ss.w.player.getSpyFor(us.city), ss.w.player, us.city, ss.w.map);
	}

	/**
	 * The checks run cheapest first. The spy lookup is done before successChance and cost, which
	 * both pass that spy on.
	 */
	@Override
	public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
		// The cast relies on the intent being an EspionageIntent, which visible checks before the
		// button is shown.
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		if (ss.w.combatInfo != null) {
			return false;
		}
		// No options if no spy.
		if (ss.w.player == null || ss.w.player.getSpyFor(us.city) == null) {
			return false;
		}
		// Must be possible.
		if (successChance(ship, us, ss) <= 0) {
			return false;
		}
		// Must be affordable.
		if (cost(ship, us, ss) > ss.w.player.getMoney()) {
			return false;
		}
		return true;
	}

	@Override
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		// The action is sent by its enum name together with the empire and city ids, rather than
		// applied here.
		ss.w.giveCommand(ss.w.shipMsg("shipSpyAction", ship).put("empire", ss.w.player.id).put("city", us.city.id).put("action", action.name()));
	}

	@Override
	public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		if (!(us.intent instanceof EspionageIntent)) {
			return false;
		}
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		Spy spy = ss.w.player.getSpyFor(us.city);
		if (spy == null) {
			return false;
		}
		// Must be compatible with spy.
		return action.available(ship, spy, us.city, ss.w.map);
	}

	/**
	 * For example, a cost of 50 and a 30% chance give "Name ($50, 30%)".
	 */
	@Override public String text(Airship ship, Combat.Side side, UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		return action.getName() + " ($" + cost(ship, us, ss) + ", " + successChance(ship, us, ss) + "%)";
	}
}
