/*
 * Combines several resource bundles into one lookup, starting from a base bundle. Bundles added
 * later override earlier keys with the same name. Lookups, key checks and key listing all read a
 * merged map and key list, which add() updates incrementally and recalc() rebuilds from all
 * bundles in order.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

public final strictfp class MultiResourceBundle extends ResourceBundle {
	private final ArrayList<ResourceBundle> bundles = new ArrayList<>();
	private final HashMap<String, Object> map = new HashMap<>();
	private final ArrayList<String> keys = new ArrayList<>();
	
	public MultiResourceBundle(ResourceBundle base) {
		bundles.add(base);
		recalc();
	}
	
	/**
	 * Merges the new bundle's entries over the current map without a full rebuild, then refreshes
	 * the key list.
	 */
	public void add(ResourceBundle b) {
		bundles.add(b);
		for (Enumeration<String> ks = b.getKeys(); ks.hasMoreElements();) {
			String k = ks.nextElement();
			map.put(k, b.getObject(k));
		}
		keys.clear();
		keys.addAll(map.keySet());
	}
	
	public void resetToBase() {
		// Keeps only bundles equal to the base bundle, which is always first, then rebuilds so
		// entries from removed bundles disappear.
		bundles.retainAll(bundles.subList(0, 1));
		recalc();
	}
	
	private void recalc() {
		map.clear();
		for (ResourceBundle b : bundles) {
			for (Enumeration<String> ks = b.getKeys(); ks.hasMoreElements();) {
				String k = ks.nextElement();
				map.put(k, b.getObject(k));
			}
		}
		keys.clear();
		keys.addAll(map.keySet());
	}

	@Override
	public boolean containsKey(String k) {
		return map.containsKey(k);
	}

	@Override
	public Enumeration<String> getKeys() {
		// The enumeration reads the live key list by index, so it reflects later add or reset
		// calls made while it is in use.
		return new ListEnumeration<>(keys);
	}
	
	@Override
	protected Object handleGetObject(String string) {
		return map.get(string);
	}
	
	private static strictfp class ListEnumeration<T> implements Enumeration<T> {
		private final List<T> l;
		private int index = 0;
		
		public ListEnumeration(List<T> l) {
			this.l = l;
		}
		
		@Override
		public boolean hasMoreElements() {
			return index < l.size();
		}

		@Override
		public T nextElement() {
			return l.get(index++);
		}
	}
}
