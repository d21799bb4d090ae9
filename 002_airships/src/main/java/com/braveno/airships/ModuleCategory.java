package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A category of modules in the ship editor, loaded from the data files. */
public strictfp class ModuleCategory extends Loadable {
	public ModuleCategory(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public ArrayList<ModuleType> getContents() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static ModuleCategory ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}
