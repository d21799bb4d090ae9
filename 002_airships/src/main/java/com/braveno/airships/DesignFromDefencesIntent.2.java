/*
 * Ship design opened from the defences screen; recreate rebuilds an equivalent UniScreen from the
 * state kept in ss.returnTo.
 */
package com.braveno.airships;

public strictfp class DesignFromDefencesIntent extends EditFromDefencesIntent {	
	public DesignFromDefencesIntent(DefencesIntent di) {
		super(di);
	}
	
	@Override public boolean recreate(StrategicScreen ss) {
		if (ss.w.player == null) { return false; }
		// The city is looked up again by id in the current map, so the ownership check and the new
		// screen use that map's City. The method returns false without a player or when the player
		// no longer owns it.
		City city = ss.w.map.getCity(ss.returnTo.city.id);
		if (!ss.w.player.cities.contains(city)) { return false; }
		DesignFromDefencesIntent dfdi = new DesignFromDefencesIntent(new DefencesIntent(ss));
		dfdi.justSaved = justSaved;
		UniScreen us = new UniScreen(ss.g, dfdi);
		us.city = city;
		us.wm = ss.w.map;
		us.cw = ss.w;
		us.standaloneEditShip = ss.returnTo.standaloneEditShip;
		us.scrollX = ss.returnTo.scrollX;
		us.scrollY = ss.returnTo.scrollY;
		us.zoom = ss.returnTo.zoom;
		ss.g.s = us;
		return true;
	}
}
