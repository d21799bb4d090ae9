package com.braveno.airships;

/** The outcome of a spy action, as the spying empire and its victim are told of it. */
public strictfp class SpyActionResult {
	public final Enum action;
	public final boolean success;
	public final City city;
	public final Empire actor;
	public final Empire victim;
	public final String actorText;
	public final String victimText;

	public SpyActionResult(Enum action, boolean success, City city, Empire actor, Empire victim, String actorText, String victimText) {
		this.action = action;
		this.success = success;
		this.city = city;
		this.actor = actor;
		this.victim = victim;
		this.actorText = actorText;
		this.victimText = victimText;
	}

	/** What e is told: the actor's text, the victim's, or nothing. */
	public String textFor(Empire e) {
		return e == actor ? actorText : e == victim ? victimText : null;
	}
}
