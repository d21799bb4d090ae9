package com.braveno.airships;

import com.braveno.catengine.Img;
import org.json.*;

/**
 * A kind of portrait message shown in combat when something out of the ordinary happens (an event whose info starts
 * with eventInfoPrefix), while the view is zoomed between minZoom and maxZoom. Keys: name, eventInfoPrefix,
 * messageImages ([{src, x, y, w, h}], one portrait per message variant; numberOfMessages defaults to their number),
 * minZoom, maxZoom, and optional: observingCrewType (the kind of crew member who sees it and says it; none: the
 * message needs no observer), observerInSameShip (it must be in the ship the event happened in), maxDistance (how far
 * the observer may be, in pixels; default 400).
 */
public strictfp class PortraitMessageType extends Loadable {
	public String eventInfoPrefix;
	public double maxZoom;
	public Img[] messageImages;
	public double minZoom;
	public int numberOfMessages;
	public boolean observerInSameShip;
	public CrewType observingCrewType;
	public double maxDistance;

	public PortraitMessageType(JSONObject o) {
		super(o.getString("name"));
		eventInfoPrefix = o.getString("eventInfoPrefix");
		minZoom = o.optDouble("minZoom", 0);
		maxZoom = o.optDouble("maxZoom", 100);
		JSONArray a = o.optJSONArray("messageImages");
		messageImages = new Img[a == null ? 0 : a.length()];
		for (int i = 0; i < messageImages.length; i++) { messageImages[i] = WeaponAppearance.img(a.getJSONObject(i)); }
		numberOfMessages = o.optInt("numberOfMessages", messageImages.length);
		observerInSameShip = o.optBoolean("observerInSameShip", false);
		observingCrewType = o.has("observingCrewType") ? CrewType.ofName(o.getString("observingCrewType")) : null;
		maxDistance = o.optDouble("maxDistance", 400);
	}

	/** Whether crew member cm, at x, y in ship, sees event e and would say this message. */
	public boolean matches(ExceptionalCombatEvent e, Crewman cm, double x, double y, Airship ship) {
		if (observingCrewType != null && cm.type != observingCrewType) { return false; }
		if (observerInSameShip && e.withinShip != ship) { return false; }
		return (e.x - x) * (e.x - x) + (e.y - y) * (e.y - y) <= maxDistance * maxDistance;
	}

	/** Whether event e is told by this message without anyone to see it. */
	public boolean matchesNoObserverNeeded(ExceptionalCombatEvent e) {
		return observingCrewType == null && e.info.startsWith(eventInfoPrefix);
	}
}
