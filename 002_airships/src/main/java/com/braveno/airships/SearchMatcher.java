/*
 * Ranks named candidates against a typed search by putting each one into exactly one of seven
 * match tiers and returning the tiers joined, best first. The match method runs the private
 * predicates from loosest to strictest inside nested ifs, so each candidate's tier is the
 * strictest test it passes. Candidates that pass no test are dropped. Every test lowercases both
 * strings with Lang.currentLocale and splits multi-word searches on single spaces.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SearchMatcher {
	/**
	 * The comparator orders candidates only within a tier, and each tier keeps the input order
	 * when it is null. For search "ho": "Hornet" passes every start test and lands first. "Shoal"
	 * contains "ho" but no word starts with it, so it lands in the plain parts tier. "Heavy Ore
	 * Hauler" fails the parts test but its first two initials give "ho", so it lands in the
	 * partial initialism tier.
	 */
	public static <T extends HasName> ArrayList<T> match(ArrayList<T> candidates, Comparator<T> comparator, String search) {
		ArrayList<T> matchesStartsInOrderFromStart = new ArrayList<>();
		ArrayList<T> matchesStartsInOrder = new ArrayList<>();
		ArrayList<T> matchesStarts = new ArrayList<>();
		ArrayList<T> matchesPreciselyAsInitialism = new ArrayList<>();
		ArrayList<T> matchesParts = new ArrayList<>();
		ArrayList<T> matchesAsInitialism = new ArrayList<>();
		ArrayList<T> matchesAsSubstring = new ArrayList<>();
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
				// An exact initialism found here goes into the same list as one from the branch
				// above, which ranks above plain part matches.
				if (matchesPartlyAsInitialism(o.getName(), search)) {
					if (matchesPreciselyAsInitialism(o.getName(), search)) {
						matchesPreciselyAsInitialism.add(o);
					} else {
						matchesAsInitialism.add(o);
					}
				} else if (matchesAsSubstring(o.getName(), search)) {
					matchesAsSubstring.add(o);
				}
			}
		}
		if (comparator != null) {
			Collections.sort(matchesStartsInOrderFromStart, comparator);
			Collections.sort(matchesStartsInOrder, comparator);
			Collections.sort(matchesStarts, comparator);
			Collections.sort(matchesPreciselyAsInitialism, comparator);
			Collections.sort(matchesParts, comparator);
			Collections.sort(matchesAsInitialism, comparator);
			Collections.sort(matchesAsSubstring, comparator);
		}
		matchesStartsInOrderFromStart.addAll(matchesStartsInOrder);
		matchesStartsInOrderFromStart.addAll(matchesStarts);
		matchesStartsInOrderFromStart.addAll(matchesPreciselyAsInitialism);
		matchesStartsInOrderFromStart.addAll(matchesParts);
		matchesStartsInOrderFromStart.addAll(matchesAsInitialism);
		matchesStartsInOrderFromStart.addAll(matchesAsSubstring);
		return matchesStartsInOrderFromStart;
	}
	
	/**
	 * Puts the longest bits first, so the greedy matchers place long bits before short ones can
	 * take their space. Lengths are never negative, so the subtraction cannot overflow.
	 */
	private static final Comparator<String> lengthComparator = new Comparator<String>() {
		public int compare(String a, String b) {
			return b.length() - a.length();
		}
	};
	
	/**
	 * Each search character must equal the first letter of the word at the same position, and
	 * there must be at least as many words as characters. Words left empty by repeated spaces pass
	 * any character. "hb" fits "heavy bomber wing" but not "big heavy".
	 */
	private static boolean matchesPartlyAsInitialism(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		if (search.length() > textBits.length) { return false; }
		for (int i = 0; i < StrictMath.min(search.length(), textBits.length); i++) {
			if (textBits[i].length() != 0 && !textBits[i].substring(0, 1).equals(search.substring(i, i + 1))) { return false; }
		}
		return true;
	}
	
	/**
	 * Same per-letter test, but the word count must equal the search length, so "hb" fits "heavy
	 * bomber" and not "heavy bomber wing".
	 */
	private static boolean matchesPreciselyAsInitialism(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		if (search.length() != textBits.length) { return false; }
		for (int i = 0; i < textBits.length; i++) {
			if (textBits[i].length() != 0 && !textBits[i].substring(0, 1).equals(search.substring(i, i + 1))) { return false; }
		}
		return true;
	}
	
	private static boolean matchesAsSubstring(String text, String search) {
		return text.toLowerCase(Lang.currentLocale).contains(search.toLowerCase(Lang.currentLocale));
	}
	
	/**
	 * Each bit must occur in the text without overlapping another bit, and on a clash the search
	 * resumes one character later. For "an a" on "banana", "an" claims positions 1 and 2. "a" is
	 * first found at the claimed position 1, then found again at 3, so the result is true.
	 */
	private static boolean matchesParts(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		text = text.toLowerCase(Lang.currentLocale);
		boolean[] claimed = new boolean[text.length()];
		for (String bit : searchBits) {
			int startIndex = 0;
			// Each search bit must occupy characters not already claimed by a longer bit.
			back: while (true) {
				int index = text.indexOf(bit, startIndex);
				if (index == -1) { return false; }
				for (int i = 0; i < bit.length(); i++) {
					if (claimed[index + i]) {
						startIndex = index + 1;
						continue back;
					}
				}
				for (int i = 0; i < bit.length(); i++) {
					claimed[index + i] = true;
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Each bit must start a different word, and it is given to the earliest free word. "air ho"
	 * fits "holding airship": "air" takes the second word and "ho" takes the first.
	 */
	private static boolean matchesStarts(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		
		bitloop:
		for (String bit : searchBits) {
			for (int i = 0; i < textBits.length; i++) {
				if (textBits[i] != null && textBits[i].startsWith(bit)) {
					textBits[i] = null;
					continue bitloop;
				}
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Matching a word also uses up every earlier word, so each bit must start a later word than
	 * the one before it in longest-first order. Bits of equal length keep their typed order
	 * because the sort is stable. "air ho" fails on "holding airship" because "air" uses up both
	 * words.
	 */
	private static boolean matchesStartsInOrder(String text, String search) {
		search = search.toLowerCase(Lang.currentLocale);
		String[] searchBits = search.split(" ");
		Arrays.sort(searchBits, lengthComparator);
		String[] textBits = text.toLowerCase(Lang.currentLocale).split(" ");
		
		bitloop:
		for (String bit : searchBits) {
			for (int i = 0; i < textBits.length; i++) {
				if (textBits[i] != null && textBits[i].startsWith(bit)) {
					for (int j = 0; j <= i; j++) { textBits[j] = null; }
					continue bitloop;
				}
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Also requires the whole lowercased name to begin with the whole lowercased search, spaces
	 * included.
	 */
	private static boolean matchesStartsInOrderFromStart(String text, String search) {
		return matchesStartsInOrder(text, search) && text.toLowerCase(Lang.currentLocale).startsWith(search.toLowerCase(Lang.currentLocale));
	}
}
