/*
 * Chat message with its sender's player info, text and time in final fields; the name and coat of
 * arms are read through the player info on each call, and toString gives "name: text".
 */
package com.braveno.airships;

import org.joda.time.DateTime;

public strictfp class ChatMsg implements GenericChatMsg {
	public final PlayerInfo pi;
	public final String msg;
	public final DateTime timestamp;

	public ChatMsg(PlayerInfo pi, String msg, DateTime timestamp) {
		this.pi = pi;
		this.msg = msg;
		this.timestamp = timestamp;
	}

	@Override
	public String playerName() {
		return pi.name;
	}

	@Override
	public String msg() {
		return msg;
	}

	@Override
	public DateTime timestamp() {
		return timestamp;
	}

	@Override
	public CoatOfArms arms() {
		return pi.getArms();
	}
	
	@Override
	public String toString() {
		return pi.name + ": " + msg;
	}
}
