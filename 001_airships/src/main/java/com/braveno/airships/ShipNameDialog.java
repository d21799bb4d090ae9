package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class ShipNameDialog implements ScrollBar.ScrollElementAdapter<String> {
	public Airship a;
	public Airship originalA;
	public Empire e;
	public String originalName;
	public int shipyardLevel;
	public boolean numberMultiple;
	public boolean selectPrefix;
	public ShipNameCallback ok;
	public Runnable cancel;
	public interface ShipNameCallback {
		public void run(ArrayList<String> names);
		public boolean multipleAllowed(int sl);
		public boolean canHaveMultiple();
	}
	public boolean randomiseMultiple;
	public ArrayList<String> prefixes = new ArrayList();
	public CampaignWorld cw;
	public ShipNameDialog(CampaignWorld cw, Airship a, Empire e, int shipyardLevel, ShipNameCallback ok, Runnable cancel) {
		this.ok = ok;
		this.cancel = cancel;
		originalA = a;		
		this.a = a.clone();
		this.e = e;
		this.cw = cw;
		this.shipyardLevel = shipyardLevel;
		originalName = a.getName();
		if (e.prefix == null || a.getName().startsWith(e.prefix)) {
			nameF.setText(a.getName());
		} else {
			nameF.setText(e.prefix + a.getName());
		}
		quantityF.setText("1");
		quantityF.focus = false;
		generateSuggestions();
		prefixF.help = "HMS";
	}
	
	private int getQuantity() {
		try {
			return Integer.parseInt(quantityF.getText());
		} catch (Exception e) {
			// An empty or unparsable quantity falls back to 1.
			return 1;
		}
	}
	
	public ArrayList<String> nameSuggestions = new ArrayList();
	
	public TextField quantityF = new TextField(false, "0123456789");
	
	private boolean hasName(String name) {
		for (String prefix : prefixes) {
			String pname = prefix + name;
			for (Fleet f : e.getFleets()) {
				for (Airship s : f.actives) {
					// originalA is excluded so that keeping a ship's current name does not count
					// as a clash.
					if (s != originalA && s.getName().equals(pname)) {
						return true;
					}
				}
				for (Airship s : f.reserve) {
					if (s != originalA && s.getName().equals(pname)) {
						return true;
					}
				}
			}
			for (City c : e.cities) {
				for (Airship s : c.defences) {
					if (s != originalA && s.getName().equals(pname)) {
						return true;
					}
				}
				for (MapLocation.ConstructionEntry ce : c.constructing) {
					if (ce.ship.getName().equals(pname)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private int maxNameNumber(String name) {
		int n = 0;
		for (String prefix : prefixes) {
			String pname = prefix + name;
			for (Fleet f : e.getFleets()) {
				for (Airship s : f.actives) {
					if (s != originalA && s.getName().startsWith(pname)) {
						// A ship carrying the bare name with no number counts as number 1, so the
						// next numbered copy becomes "Name 2". Only the first such match sets it,
						// so it never lowers a higher number already found.
						if (n == 0 && s.getName().equals(pname)) {
							n = 1;
							continue;
						}
						try {
							// The suffix after the prefixed name must parse as a whole number. For
							// example, "HMS Hood 3" with pname "HMS Hood" gives 3, while "HMS
							// Hoodlum" is skipped.
							n = Math.max(n, Integer.parseInt(s.getName().substring(pname.length()).trim()));
						} catch (NumberFormatException e) {}
					}
				}
				for (Airship s : f.reserve) {
					if (s != originalA && s.getName().startsWith(pname)) {
						if (n == 0 && s.getName().equals(pname)) {
							n = 1;
							continue;
						}
						try {
							n = Math.max(n, Integer.parseInt(s.getName().substring(pname.length()).trim()));
						} catch (NumberFormatException e) {}
					}
				}
			}
			for (City c : e.cities) {
				for (Airship s : c.defences) {
					if (s != originalA && s.getName().startsWith(pname)) {
						if (n == 0 && s.getName().equals(pname)) {
							n = 1;
							continue;
						}
						try {
							n = Math.max(n, Integer.parseInt(s.getName().substring(pname.length()).trim()));
						} catch (NumberFormatException e) {}
					}
				}
				for (MapLocation.ConstructionEntry ce : c.constructing) {
					if (ce.ship.getName().startsWith(pname)) {
						if (n == 0 && ce.ship.getName().equals(pname)) {
							n = 1;
							continue;
						}
						try {
							n = Math.max(n, Integer.parseInt(ce.ship.getName().substring(pname.length()).trim()));
						} catch (NumberFormatException e) {}
					}
				}
			}
		}
		return n;
	}
	
	private ArrayList<String> numberedNames(String suggestedName, String prefix, int quantity) {
		String[] bits = suggestedName.split(" ");
		try {
			Integer.parseInt(bits[bits.length - 1]);
			// A trailing number token is dropped, so "Hood 3" is numbered as "Hood". The existing
			// numbers are then found again by maxNameNumber.
			suggestedName = suggestedName.substring(0, suggestedName.length() - bits[bits.length - 1].length()).trim();
		} catch (NumberFormatException e) {}
		ArrayList<String> names = new ArrayList();
		int baseNumber = maxNameNumber(suggestedName);
		// This continues after the highest existing number. If the highest is 2 and the quantity
		// is 3, the names are "Hood 3", "Hood 4" and "Hood 5". With no existing match, the first
		// name has no number.
		for (int i = baseNumber + 1; i < baseNumber + 1 + quantity; ++i) {
			if (i == 1) {
				names.add(prefix + suggestedName);
			} else {
				names.add(prefix + suggestedName + " " + i);
			}
		}
		return names;
	}
	
	private String fullyRandomName(String suggestedName, String prefix) {
		ArrayList<String> nameList = new ArrayList(a.type == ShipType.BUILDING ? AGame.buildingNames : AGame.shipNames);
		Collections.shuffle(nameList);
		nameList.remove(suggestedName);
		int number = 1;
		while (true) {
			for (String name : nameList) {
				if (!hasName(name)) {
					if (number > 1) {
						return prefix + name + " " + number;
					} else {
						return prefix + name;
					}
				}
			}
			++number;
		}
	}
	
	private ArrayList<String> randomNames(String suggestedName, String prefix, int quantity) {
		ArrayList<String> nameList = new ArrayList(a.type == ShipType.BUILDING ? AGame.buildingNames : AGame.shipNames);
		Collections.shuffle(nameList);
		if (suggestedName.isEmpty()) {
			suggestedName = nameList.get(AGame.ANIM_R.nextInt(nameList.size()));
		}
		String firstLetter = suggestedName.substring(0, 1).toLowerCase(Lang.currentLocale);
		ArrayList<String> names = new ArrayList();
		int number = 1;
		if (!hasName(suggestedName)) {
			names.add(prefix + suggestedName);
		}
		while (true) {
			for (String name : nameList) {
				// The suggested name was already tried before the loop, so it is skipped on the
				// unnumbered pass.
				if (name.equals(suggestedName) && number == 1) continue;
				// Names sharing the suggested name's first letter are preferred. Only after those
				// are used does the second loop take names with other letters.
				if (name.toLowerCase(Lang.currentLocale).startsWith(firstLetter)) {
					if (!hasName(name)) {
						if (number > 1) {
							names.add(prefix + name + " " + number);
						} else {
							names.add(prefix + name);
						}
					}
				}
				if (names.size() >= quantity) return names;
			}
			for (String name : nameList) {
				if (!name.toLowerCase(Lang.currentLocale).startsWith(firstLetter)) {
					if (!hasName(name)) {
						if (number > 1) {
							names.add(prefix + name + " " + number);
						} else {
							names.add(prefix + name);
						}
					}
				}
				if (names.size() >= quantity) return names;
			}
			++number;
		}
	}
	
	private void doOK(String name, int quantity) {
		// A quantity of 1, or having neither mode on, gives the same name repeated quantity times.
		if (quantity == 1 || !numberMultiple && !randomiseMultiple) {
			ArrayList<String> names = new ArrayList();
			for (int i = 0; i < quantity; ++i) {
				names.add(name);
			}
			ok.run(names);
			return;
		}
		String prefix = "";
		// A leading token of 2 to 5 capital letters followed by a space is treated as a prefix.
		// For example, "HMS Victory" becomes prefix "HMS " and name "Victory". The empire prefix
		// then overrides it.
		if (Pattern.matches("^[A-Z]{2,5} .+", name)) {
			prefix = name.split(" ")[0] + " ";
			name = name.substring(prefix.length());
		}
		if (e.prefix != null) {
			prefix = e.prefix;
		}
		if (numberMultiple) {			
			ok.run(numberedNames(name, prefix, quantity));
		} else {
			ok.run(randomNames(name, prefix, quantity));
		}
	}
	
	private void generateSuggestions() {
		nameSuggestions.clear();
		// prefixes always keeps at least one entry. An empty string stands in when there is no
		// empire prefix, so hasName and maxNameNumber still check bare names.
		prefixes.clear();
		if (e.prefix != null) {
			prefixes.add(e.prefix);
		} else {
			prefixes.add("");
		}
		if (a.type != ShipType.BUILDING) {
			String startLetter = null;
			if (!originalName.isEmpty()) {
				if (Pattern.matches("^[A-Z]{2,5} .+", originalName)) {
					String l = originalName.split(" ", 2)[1].substring(0, 1).toLowerCase(Lang.currentLocale);
					if (e.prefix == null) prefixes.add(originalName.split(" ")[0] + " ");
					// For a prefixed name, the letter is taken from the part after the prefix. For
					// example, "HMS Victory" gives "v".
					if (!l.equals(originalName.substring(0, 1).toLowerCase(Lang.currentLocale))) startLetter = l;
				}
				if (startLetter == null) {
					startLetter = originalName.substring(0, 1).toLowerCase(Lang.currentLocale);
				}
			} else {
				// Lower case, as names are compared in lower case.
				startLetter = "a";
			}
			// This is called before AGame.shipNames is read below. Its return value is unused.
			AGame.getShipName(cw.map.lang, AGame.ANIM_R);
			boolean has = false;
			for (String name : AGame.shipNames) {
				if (name.toLowerCase(Lang.currentLocale).startsWith(startLetter)) {
					has = true;
					break;
				}
			}
			// No listed ship name starts with this letter, so a letter is taken from a random
			// existing name. This keeps nameSuggestions from ending up empty.
			if (!has) {
				startLetter = AGame.shipNames.get(AGame.ANIM_R.nextInt(AGame.shipNames.size())).substring(0, 1).toLowerCase(Lang.currentLocale);
			}
			if (e.prefix == null) {
				for (Fleet f : e.getFleets()) {
					for (Airship a : f.actives) {
						if (Pattern.matches("^[A-Z]{2,5} .+", a.getName())) {
							String prefix = a.getName().split(" ")[0] + " ";
							if (!prefixes.contains(prefix)) prefixes.add(prefix);
						}
					}
					for (Airship a : f.reserve) {
						if (Pattern.matches("^[A-Z]{2,5} .+", a.getName())) {
							String prefix = a.getName().split(" ")[0] + " ";
							if (!prefixes.contains(prefix)) prefixes.add(prefix);
						}
					}
				}
			}
			for (String name : AGame.shipNames) {
				if (name.toLowerCase(Lang.currentLocale).startsWith(startLetter)) {
					for (String p : prefixes) {
						nameSuggestions.add(p + name);
					}
				}
			}
		} else {
			AGame.getBuildingName(cw.map.lang, AGame.ANIM_R);
			nameSuggestions.addAll(AGame.buildingNames);
			Collections.shuffle(nameSuggestions, AGame.ANIM_R);
		}
	}
	
	private void confirmPrefix() {
		// The old empire prefix is removed first, so a changed prefix replaces it rather than
		// stacking in front of it.
		if (e.prefix != null && nameF.getText().startsWith(e.prefix)) {
			nameF.setText(nameF.getText().substring(e.prefix.length()));
		}
		String prefix = prefixF.getText().trim();
		if (prefix.isEmpty()) {
			e.prefix = null;
		} else {
			// The stored prefix ends with a space, while the trimmed form is used to test the name
			// field.
			e.prefix = prefix + " ";
			if (!nameF.getText().startsWith(prefix)) {
				nameF.setText(prefix + " " + nameF.getText());
			}
		}
		selectPrefix = false;
		generateSuggestions();
	}
}
