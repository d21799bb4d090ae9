/*
 * Ranks candidates by how well their names match a search string. Each candidate goes into at most
 * one of seven tiers through a chain of case-insensitive tests in Lang.currentLocale. Each tier is
 * sorted by the optional comparator, and the tiers are joined from strongest to weakest.
 * Candidates that match no test are left out.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SearchMatcher {
	public static <T extends HasName> ArrayList<T> match(ArrayList<T> candidates, Comparator<T> comparator, String search) {
		ArrayList<T> matchesStartsInOrderFromStart = new ArrayList<>();
		ArrayList<T> matchesStartsInOrder = new ArrayList<>();
		ArrayList<T> matchesStarts = new ArrayList<>();
		ArrayList<T> matchesPreciselyAsInitialism = new ArrayList<>();
		ArrayList<T> matchesParts = new ArrayList<>();
		ArrayList<T> matchesAsInitialism = new ArrayList<>();
		ArrayList<T> matchesAsSubstring = new ArrayList<>();
		// For example, the search "he ai" against "Heavy Airship" passes the parts test, the
		// starts test and the in-order test. It fails the from-start test because "heavy airship"
		// does not begin with "he ai", so it lands in matchesStartsInOrder.
		for (T o : candidates) {
			if (matchesParts(o.getName(), search)) {
				if (matchesStarts(o.getName(), search)) {
					if (matchesStartsInOrder(o.getName(), search)) {
						if (matchesStartsInOrderFromStart(o.getName(), search)) {
							matchesStartsInOrderFromStart.add(o);
						} else {
							matchesStartsInOrder.add(o);
						}
					} else {
						matchesStarts.add(o);
					}
				} else {
					if (matchesPreciselyAsInitialism(o.getName(), search)) {
						matchesPreciselyAsInitialism.add(o);
					} else {
						matchesParts.add(o);
					}
				}
			} else {
				// Names whose search words are not all found go to the initialism tests, and only
				// when those fail is a plain substring tried.
				if (matchesPartlyAsInitialism(o.getName(), search)) {
					if (matchesPreciselyAsInitialism(o.getName(), search)) {
						matchesPreciselyAsInitialism.add(o);
					} else {
						matchesAsInitialism.add(o);
					}
				} else {
					if (matchesAsSubstring(o.getName(), search)) {
						matchesAsSubstring.add(o);
					}
				}
			}
		}
		
		// With a null comparator, each tier keeps the candidates' input order.
		if (comparator != null) {
			Collections.sort(matchesStartsInOrderFromStart, comparator);
			Collections.sort(matchesStartsInOrder, comparator);
			Collections.sort(matchesStarts, comparator);
			Collections.sort(matchesPreciselyAsInitialism, comparator);
			Collections.sort(matchesParts, comparator);
			Collections.sort(matchesAsInitialism, comparator);
			Collections.sort(matchesAsSubstring, comparator);
		}
		
		// The first tier's list is reused as the result, with the weaker tiers appended behind it.
		matchesStartsInOrderFromStart.addAll(matchesStartsInOrder);
		matchesStartsInOrderFromStart.addAll(matchesStarts);
		matchesStartsInOrderFromStart.addAll(matchesPreciselyAsInitialism);
		matchesStartsInOrderFromStart.addAll(matchesParts);
		matchesStartsInOrderFromStart.addAll(matchesAsInitialism);
		matchesStartsInOrderFromStart.addAll(matchesAsSubstring);
		
		return matchesStartsInOrderFromStart;
	}
	
	// Sort bits by length, longest first.
	private static final Comparator<String> lengthComparator = new Comparator<String>() {
		@Override
		public int compare(String t, String t1) {
			return t1.length() - t.length();
		}
	};
	
	/**
	 * The i-th search character must equal the first letter of the i-th name word. The search may
	 * be shorter than the word count, for example "ha" against "heavy airship gunner". Empty
	 * words, as produced by doubled spaces, skip their position.
	 */
	private static boolean matchesPartlyAsInitialism(String text, String search){
		search = search.toLowerCase(Lang.currentLocale);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		if (search.length() > textBits.length) { return false; }
		for (int i = 0; i < StrictMath.min(search.length(), textBits.length); i++) {
			if (textBits[i].length() == 0) { continue; }
			if (!textBits[i].substring(0, 1).equals(search.substring(i, i + 1))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This is the same letter check, but the search length must equal the word count, so "hag"
	 * matches "heavy airship gunner" and "ha" does not.
	 */
	private static boolean matchesPreciselyAsInitialism(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		if (search.length() != textBits.length) { return false; }
		for (int i = 0; i < textBits.length; i++) {
			if (textBits[i].length() == 0) { continue; }
			if (!textBits[i].substring(0, 1).equals(search.substring(i, i + 1))) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean matchesAsSubstring(String text, String search) {
		return text.toLowerCase(Lang.currentLocale).contains(search.toLowerCase(Lang.currentLocale));
	}
	
	/**
	 * Each search word must occur in the name on characters not already claimed by an earlier
	 * word. Longer words claim first. For example, "air air" against "airship" fails: the first
	 * "air" claims 0–2, the second finds only index 0, which is claimed.
	 */
	private static boolean matchesParts(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		text = text.toLowerCase(Lang.currentLocale);
		boolean[] claimed = new boolean[text.length()];
		for (String bit : searchBits) {
			int startIndex = 0;

			find: for (;;) {
				int index = text.indexOf(bit, startIndex);
				if (index == -1) { return false; }
				for (int i = 0; i < bit.length(); i++) {
					if (claimed[index + i]) {
						// The scan resumes one past the clashing occurrence, so overlapping later
						// occurrences are still tried.
						startIndex = index + 1;
						continue find;
					}
				}
				for (int i = 0; i < bit.length(); i++) {
					claimed[index + i] = true;
				}
				break find;
			}
		}
		return true;
	}
	
	/**
	 * Each search word must be a prefix of a different name word. A used name word is set to null
	 * so it cannot serve two search words.
	 */
	private static boolean matchesStarts(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		search: for (String bit : searchBits) {
			for (int i = 0; i < textBits.length; i++) {
				if (textBits[i] != null && textBits[i].startsWith(bit)) {
					textBits[i] = null;
					continue search;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Nulling the matched word and every word before it forces later search words to match further
	 * right. Because the words were sorted by length, the order checked is the sorted order, not
	 * the typed one.
	 */
	private static boolean matchesStartsInOrder(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		search: for (String bit : searchBits) {
			for (int i = 0; i < textBits.length; i++) {
				if (textBits[i] != null && textBits[i].startsWith(bit)) {
					for (int j = 0; j <= i; j++) {
						textBits[j] = null;
					}
					continue search;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * On top of the in-order test, the whole lowercased name must begin with the whole search
	 * string.
	 */
	private static boolean matchesStartsInOrderFromStart(String text, String search) {
		return matchesStartsInOrder(text, search) && text.toLowerCase(Lang.currentLocale).startsWith(search.toLowerCase(Lang.currentLocale));
	}
}
