/*
 * A button for one espionage action against the shown city, carried out by the player's spy
 * assigned there. Visibility asks the action whether it is available. The label shows cost and
 * success percent. Enabling needs no ongoing combat, a player with a spy in the city, a nonzero
 * chance and enough money. Clicking sends a citySpyAction command naming the empire, city and
 * action instead of acting locally.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CitySpyButton extends UniScreen.Button {
	public final Spy.CitySpyAction action;
	
	public CitySpyButton(Spy.CitySpyAction action) {
		this.action = action;
	}
	
	@Override
	public boolean visible(UniScreen us) {
		if (!(us.intent instanceof EspionageIntent)) { return false; }
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		return action.available(ss.w.player.getSpyFor(us.city), us.city, ss.w.map);
	}
	
	public int successChance(UniScreen us, StrategicScreen ss) {
		return action.successChance(ss.w.player.getSpyFor(us.city), ss.w.player, us.city, ss.w.map);
	}
	
	public int cost(UniScreen us, StrategicScreen ss) {
		return action.cost(ss.w.player.getSpyFor(us.city), ss.w.player, us.city, ss.w.map);
	}
	
	@Override
	public String text(UniScreen us) {
		// Like enabled and click, this casts without a check and relies on the intent being an
		// EspionageIntent, which visible tests.
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		return action.getName() + " ($" + cost(us, ss) + ", " + successChance(us, ss) + "%)";
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		if (ss.w.combatInfo != null) { return false; }
		// The null checks on player and spy run before successChance and cost, since both pass the
		// spy to the action.
		return ss.w.player != null && ss.w.player.getSpyFor(us.city) != null && successChance(us, ss) > 0 && cost(us, ss) <= ss.w.player.getMoney();
	}
	
	@Override
	public void click(Input in, UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		ss.w.giveCommand(Client.msg("citySpyAction").put("empire", ss.w.player.id).put("city", us.city.id).put("action", action.name()));
	}
}
