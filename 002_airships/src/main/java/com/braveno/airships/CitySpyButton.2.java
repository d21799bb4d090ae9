/*
 * Button for one espionage action against the city on screen, shown only while the intent is
 * espionage and the action is available for the player's spy in that city. Its label shows cost
 * and success chance, both recomputed from the action on each call, and clicking sends a
 * citySpyAction command naming the empire, city and action.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CitySpyButton extends UniScreen.Button {
	public final Spy.CitySpyAction action;

	public CitySpyButton(Spy.CitySpyAction action) {
		this.action = action;
	}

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
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		return action.getName() + " ($" + cost(us, ss) + ", " + successChance(us, ss) + "%)";
	}

	@Override
	public boolean enabled(UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;
		if (ss.w.combatInfo != null) { return false; }
		if (ss.w.player == null || ss.w.player.getSpyFor(us.city) == null) {						
			return false;
		}
		// Disabled during combat, without a player or spy, at zero chance, or when the cost
		// exceeds the player's money; a cost equal to the money is allowed.
		return successChance(us, ss) > 0 && cost(us, ss) <= ss.w.player.getMoney();
	}

	@Override
	public void click(Input in, UniScreen us) {
		StrategicScreen ss = ((EspionageIntent) us.intent).ss;

		ss.w.giveCommand(Client
				.msg("citySpyAction")
				.put("empire", ss.w.player.id)
				.put("city", us.city.id)
				.put("action", action.name()));
	}
	
}
