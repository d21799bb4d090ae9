/*
 * Holds one named ship-wide bonus value, read from a module type's JSON, together with the module
 * types it does not stack with. The constructor records only the raw type names. finish must run
 * once every ModuleType is loaded. It turns those names into types and makes each exclusion
 * mutual. It then spreads exclusions through repeated passes until no set grows. Finally it fills
 * stacksWith with every other type whose same-named modifier is nonzero and not excluded.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class ShipwideModifier {
	public final String name;
	public final BonusableValue<Double> value;
	private final ArrayList<String> doesNotStackWithNames = new ArrayList();
	public final HashSet<ModuleType> doesNotStackWith = new HashSet();
	public final HashSet<ModuleType> stacksWith = new HashSet();	
	
	public ShipwideModifier(String name, JSONObject o, String key, double def) {
		this.name = name;
		value = BonusableValue.doubleFromJSON(o, key, def);
		// Exclusions are read only when the key maps to an object; a plain number yields a value
		// with no exclusions.
		if (o.has(key) && (o.get(key) instanceof JSONObject)) {
			o = o.getJSONObject(key);
			if (o.has("doesNotStackWith")) {
				JSONArray a = o.getJSONArray("doesNotStackWith");
				for (int i = 0; i < a.length(); i++) {
					doesNotStackWithNames.add(a.getString(i));
				}
			}
		}
	}
	
	public static void finish() {
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			for (ShipwideModifier swm : mt.shipwideModifiers.values()) {
				for (String n : swm.doesNotStackWithNames) {
					swm.doesNotStackWith.add(ModuleType.ofName(n));
					// The named type must have a modifier under the same name, or get returns null
					// and this line throws.
					ModuleType.ofName(n).shipwideModifiers.get(swm.name).doesNotStackWith.add(mt);
				}
			}
		}
		
		// Passes repeat until one adds nothing, closing exclusion groups: if A excludes B and B
		// excludes C, A's set ends up holding C too, and a type's own set can come to contain
		// itself.
		boolean progress = true;
		while (progress) {
			progress = false;
			for (ModuleType mt : Loadable.all(ModuleType.class)) {
				for (ShipwideModifier swm : mt.shipwideModifiers.values()) {
					for (ModuleType mt2 : swm.doesNotStackWith) {
						if (!mt2.shipwideModifiers.get(swm.name).doesNotStackWith.containsAll(swm.doesNotStackWith)) {
							mt2.shipwideModifiers.get(swm.name).doesNotStackWith.addAll(swm.doesNotStackWith);
							progress = true;
						}
					}
				}
			}
		}
		
		for (ModuleType mt : Loadable.all(ModuleType.class)) {
			for (ShipwideModifier swm : mt.shipwideModifiers.values()) {
				// A zero-valued modifier gets no stacksWith entries, and zero-valued partners are
				// skipped as well.
				if (BonusableValue.isZero(swm.value)) { continue; }
				
				for (ModuleType mt2 : Loadable.all(ModuleType.class)) {
					if (mt2 == mt) { continue; }
					if (BonusableValue.isZero(mt2.shipwideModifiers.get(swm.name).value)) { continue; }
					if (swm.doesNotStackWith.contains(mt2)) { continue; }
					
					swm.stacksWith.add(mt2);
				}
			}
		}
	}
	
	/**
	 * The three collections are filled fresh, so later additions to the copy leave the source's
	 * sets unchanged; the value reference itself is shared.
	 */
	public ShipwideModifier(ShipwideModifier swm) {
		name = swm.name;
		value = swm.value;
		doesNotStackWithNames.addAll(swm.doesNotStackWithNames);
		doesNotStackWith.addAll(swm.doesNotStackWith);
		stacksWith.addAll(swm.stacksWith);
	}
}
