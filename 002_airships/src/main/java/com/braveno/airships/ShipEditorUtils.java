package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Utils;

/** Helpers of the ship editor. */
public strictfp class ShipEditorUtils {
	public static ArrayList<Utils.Pair<String,String>> getStats(Airship ship1, int i, Airship ship2) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public static ArrayList<String> shipErrors(Airship ship1, boolean b1, boolean b2, int i, BonusSet bonuses, Airship ship2, UniScreen us) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public static ArrayList<String> shipWarnings(Airship ship) {
		throw new UnsupportedOperationException("missing: tools");
	}

	public static ConstructionBackend shipsList(ShipType shipType, ShipHelperWidget shipHelperWidget) {
		throw new UnsupportedOperationException("missing: tools");
	}
}
