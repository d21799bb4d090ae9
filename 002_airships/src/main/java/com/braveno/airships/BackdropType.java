/*
 * Holds the Backdrops whose typeName matches this type's name, split into snowy and regular lists
 * for weather-dependent selection.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONObject;

public strictfp class BackdropType extends Loadable {
	public ArrayList<Backdrop> backdrops = new ArrayList();
	public ArrayList<Backdrop> snowyBackdrops = new ArrayList();

	public BackdropType(JSONObject o) {
		super(o.getString("name"));
		// Only Backdrops already loaded when this constructor runs are collected.
		for (Backdrop bd : all(Backdrop.class)) {
			if (bd.typeName.equals(name)) {
				(bd.snowy ? snowyBackdrops : backdrops).add(bd);
			}
		}
	}

	public static BackdropType ofName(String name) { return ofName(BackdropType.class, name); }
}
