package com.braveno.airships;

import com.braveno.catengine.Img;
import org.json.*;

/** A kind of portrait message shown in combat, loaded from the data files. */
public strictfp class PortraitMessageType extends Loadable {
	public String eventInfoPrefix;
	public double maxZoom;
	public Img[] messageImages;
	public double minZoom;
	public int numberOfMessages;
	public boolean observerInSameShip;
	public PortraitMessageType observingCrewType;

	public PortraitMessageType(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean matches(ExceptionalCombatEvent exceptionalCombatEvent, Crewman cm, double v1, double v2, Airship ship) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean matchesNoObserverNeeded(ExceptionalCombatEvent exceptionalCombatEvent) {
		throw new UnsupportedOperationException("missing: combat");
	}
}
