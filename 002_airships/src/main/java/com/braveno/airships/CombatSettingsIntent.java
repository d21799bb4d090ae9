/*
 * Intents that expose a combat's AI quality for reading and changing.
 */
package com.braveno.airships;

public interface CombatSettingsIntent {
	AIQuality getAIQuality();
	void setAIQuality(AIQuality q);
}
