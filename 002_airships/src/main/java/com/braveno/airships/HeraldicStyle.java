package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A style of heraldry used to make random coats of arms, loaded from the data files. */
public strictfp class HeraldicStyle extends Loadable {
	public ArrayList<Charge> charges = new ArrayList<>();
	public ArrayList<Object> layouts = new ArrayList<>();

	public HeraldicStyle(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static HeraldicStyle ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
