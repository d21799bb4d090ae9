package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * A style of heraldry that random coats of arms are made in, loaded from the data files. Keys:
 * name, layouts (ArmsLayout names), charges (Charge names).
 */
public strictfp class HeraldicStyle extends Loadable {
	public ArrayList<Charge> charges = new ArrayList<>();
	public ArrayList<ArmsLayout> layouts = new ArrayList<>();

	public HeraldicStyle(JSONObject o) {
		super(o.getString("name"));
		JSONArray ls = o.getJSONArray("layouts");
		for (int i = 0; i < ls.length(); i++) {
			layouts.add(ArmsLayout.valueOf(ls.getString(i)));
		}
		JSONArray cs = o.getJSONArray("charges");
		for (int i = 0; i < cs.length(); i++) {
			charges.add(Charge.ofName(cs.getString(i)));
		}
	}

	public static HeraldicStyle ofName(String s) {
		return Loadable.ofName(HeraldicStyle.class, s);
	}
}
