package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A category of modules in the ship editor, loaded from the data files. Keys: name. A module names its category. */
public strictfp class ModuleCategory extends Loadable {
	public ModuleCategory(JSONObject o) {
		super(o.getString("name"));
	}

	/** The module types of this category, in load order. */
	public ArrayList<ModuleType> getContents() {
		ArrayList<ModuleType> l = new ArrayList<ModuleType>();
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			if (mt.category == this) {
				l.add(mt);
			}
		}
		return l;
	}

	public static ModuleCategory ofName(String s) {
		return Loadable.ofName(ModuleCategory.class, s);
	}
}
