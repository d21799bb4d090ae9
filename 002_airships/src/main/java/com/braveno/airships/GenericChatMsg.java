/*
 * Chat message view: sender name, text, timestamp and coat of arms.
 */
package com.braveno.airships;

import org.joda.time.DateTime;

public interface GenericChatMsg {
	String playerName();
	String msg();
	DateTime timestamp();
	CoatOfArms arms();
}
