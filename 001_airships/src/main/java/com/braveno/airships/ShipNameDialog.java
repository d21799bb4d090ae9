/*
 * Lets the player name an airship or building, optionally order several copies at once, and pick
 * or edit the empire's name prefix. The constructor clones the ship, puts the current name (with
 * the empire prefix) into the name field and builds the suggestion list. render draws either the
 * prefix sub-panel or the main window, and input sends keys to the same state. On OK, doOK turns
 * the typed name into one name per unit and hands the list to the callback. Clash checks go
 * through the prefixes list, so generateSuggestions must have run before any naming helper is
 * called.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.newdawn.slick.Graphics;

/**
 * The dialog is also its own row adapter, so getHeight and draw below render each suggestion in
 * suggestionsSB.
 */
public class ShipNameDialog implements ScrollBar.ScrollElementAdapter<String> {
	/**
	 * Icons taken from 16x16 cells of the "ui" sheet. minus and plus step the quantity,
	 * oneTwoThree and die drive numbered and random naming, and hms opens the prefix editor.
	 */
	private final Img minus = new Img("ui", 16*16, 16*32, 16, 16, false);
	private final Img plus = new Img("ui", 17*16, 16*32, 16, 16, false);
	private final Img oneTwoThree = new Img("ui", 27*16, 16*28, 16, 16, false);
	private final Img die = new Img("ui", 28*16, 16*28, 16, 16, false);
	private final Img hms = new Img("ui", 30*16, 16*28, 16, 16, false);
	/**
	 * a is the clone that is edited live, since input copies the typed name into it every call.
	 * originalA is the real ship; it is left out of clash checks so its own current name does not
	 * count as taken.
	 */
	public Airship a;
	public Airship originalA;
	public Empire e;
	/**
	 * The name at opening time, used by generateSuggestions to choose the start letter and any
	 * capital-letter prefix.
	 */
	public String originalName;
	public int shipyardLevel;
	/**
	 * numberMultiple and randomiseMultiple are opposing modes: turning either toggle on clears the
	 * other. selectPrefix switches render and input over to the prefix sub-panel.
	 */
	public boolean numberMultiple;
	public boolean selectPrefix;
	public ShipNameCallback ok;
	public Runnable cancel;
	/**
	 * run receives one name per unit. multipleAllowed is asked with a quantity and gates OK, Enter
	 * and the plus button. canHaveMultiple decides whether the quantity controls and Tab switching
	 * exist at all.
	 */
	public interface ShipNameCallback {
		public void run(ArrayList<String> names);
		public boolean multipleAllowed(int sl);
		public boolean canHaveMultiple();
	}
	public boolean randomiseMultiple;
	/**
	 * Counts die-button clicks and is never reset: clicks one to four use randomNames, and from
	 * the fifth click on fullyRandomName is used.
	 */
	public int randomTries = 0;
	/**
	 * Rebuilt by generateSuggestions and always holds at least one entry (the empire prefix or
	 * ""). hasName and maxNameNumber test each name under every entry.
	 */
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
		// Adds the empire prefix unless the name already has it, e.g. prefix "HMS " with "Victory"
		// gives "HMS Victory".
		if (e.prefix == null || a.getName().startsWith(e.prefix)) {
			nameF.setText(a.getName());
		} else {
			nameF.setText(e.prefix + a.getName());
		}
		quantityF.setText("1");
		quantityF.focus = false;
		// Must come after originalName is set, because it reads that field.
		generateSuggestions();
		prefixF.help = "HMS";
	}
	
	/**
	 * Falls back to 1 when the text does not parse, e.g. an empty field or more digits than an int
	 * holds. An entered "0" is returned as 0.
	 */
	private int getQuantity() {
		try {
			return Integer.parseInt(quantityF.getText());
		} catch (Exception e) {
			return 1;
		}
	}
	
	public ArrayList<String> nameSuggestions = new ArrayList();
	
	public TextField quantityF = new TextField(false, "0123456789");
	public ScrollBar suggestionsSB = new ScrollBar();
	
	/**
	 * Bounds of the suggestion scroll bar, stored by render so input can tick it; they stay zero
	 * until the first render.
	 */
	int ssbx, ssby, ssbw, ssbh;
	
	public TextField nameF = new TextField();
	public TextField prefixF = new TextField();
	
	/**
	 * Exact, case-sensitive match of prefix+name against fleet actives and reserves, city defences
	 * and ships under construction. originalA is skipped everywhere except in construction
	 * entries.
	 */
	private boolean hasName(String name) {
		for (String prefix : prefixes) {
			String pname = prefix + name;
			for (Fleet f : e.getFleets()) {
				for (Airship s : f.actives) {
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

	/**
	 * Returns the highest trailing number among names that start with prefix+name, where a bare
	 * exact match counts as 1, or 0 if nothing matches. E.g. "Ark" and "Ark 3" give 3. A name like
	 * "Arkham" leaves "ham", which fails to parse and is ignored.
	 */
	private int maxNameNumber(String name) {
		int n = 0;
		for (String prefix : prefixes) {
			String pname = prefix + name;
			for (Fleet f : e.getFleets()) {
				for (Airship s : f.actives) {
					if (s != originalA && s.getName().startsWith(pname)) {
						// Only counts the bare name when nothing higher is known yet. A bare match
						// found later falls through to parsing "" and is dropped by the catch.
						if (n == 0 && s.getName().equals(pname)) {
							n = 1;
							continue;
						}
						try {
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
	
	/**
	 * Strips a trailing number word first, so "Ark 4" becomes "Ark". It then continues after the
	 * highest existing number: with "Ark" and "Ark 2" taken and quantity 2 the result is "Ark 3",
	 * "Ark 4". With none taken the first name is unnumbered and the next is "Ark 2".
	 */
	private ArrayList<String> numberedNames(String suggestedName, String prefix, int quantity) {
		String[] bits = suggestedName.split(" ");
		try {
			Integer.parseInt(bits[bits.length - 1]);
			suggestedName = suggestedName.substring(0, suggestedName.length() - bits[bits.length - 1].length()).trim();
		} catch (NumberFormatException e) {}
		ArrayList<String> names = new ArrayList();
		int baseNumber = maxNameNumber(suggestedName);
		for (int i = baseNumber + 1; i < baseNumber + 1 + quantity; ++i) {
			if (i == 1) {
				names.add(prefix + suggestedName);
			} else {
				names.add(prefix + suggestedName + " " + i);
			}
		}
		return names;
	}
	
	/**
	 * Shuffles all names except the current one and returns the first that is free. If none is
	 * free, the whole list is retried with " 2", then " 3" and so on.
	 */
	private String fullyRandomName(String suggestedName, String prefix) {
		ArrayList<String> nameList = new ArrayList(a.type == ShipType.BUILDING ? AGame.buildingNames : AGame.shipNames);
		Collections.shuffle(nameList);
		nameList.remove(suggestedName);
		int number = 1;
		while (true) {
			for (String name : nameList) {
				if (!hasName(number > 1 ? name + " " + number : name)) {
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
	
	/**
	 * Collects quantity free names. The suggested name goes first if free, then names sharing its
	 * first letter, then the rest; each full pass raises the number suffix. An empty suggestion is
	 * replaced by a random list entry.
	 */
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
				// Skips the suggestion only in the unnumbered pass, so a later pass can still
				// yield e.g. "Ark 2".
				if (name.equals(suggestedName) && number == 1) continue;
				if (name.toLowerCase(Lang.currentLocale).startsWith(firstLetter)) {
					if (!hasName(number > 1 ? name + " " + number : name)) {
						if (number > 1) {
							names.add(prefix + name + " " + number);
						} else {
							names.add(prefix + name);
						}
					}
				}
				// Checked after every entry, so the list stops exactly at quantity once it has
				// reached it.
				if (names.size() >= quantity) return names;
			}
			for (String name : nameList) {
				if (!name.toLowerCase(Lang.currentLocale).startsWith(firstLetter)) {
					if (!hasName(number > 1 ? name + " " + number : name)) {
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
		// A single unit, or no naming mode selected, sends the same name repeated quantity times.
		if (quantity == 1 || !numberMultiple && !randomiseMultiple) {
			ArrayList<String> names = new ArrayList();
			for (int i = 0; i < quantity; ++i) {
				names.add(name);
			}
			ok.run(names);
			return;
		}
		String prefix = "";
		// Splits off a leading word of two to five capitals as a prefix, e.g. "HMS Ark" becomes
		// "HMS " plus "Ark". A set empire prefix then replaces it.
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
	
	/**
	 * Rebuilds prefixes and nameSuggestions. Ships get every list name starting with one chosen
	 * letter, combined with each known prefix. Buildings get the whole building list, shuffled.
	 */
	private void generateSuggestions() {
		nameSuggestions.clear();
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
					// The word after a capital prefix supplies the letter, e.g. "HMS Victory"
					// gives "v". "HMS " is also added as a prefix when the empire has none.
					String l = originalName.split(" ", 2)[1].substring(0, 1).toLowerCase(Lang.currentLocale);
					if (e.prefix == null) prefixes.add(originalName.split(" ")[0] + " ");
					if (!l.equals(originalName.substring(0, 1).toLowerCase(Lang.currentLocale))) startLetter = l;
				}
				if (startLetter == null) {
					startLetter = originalName.substring(0, 1).toLowerCase(Lang.currentLocale);
				}
			} else {
				// Lower case, as names are compared in lower case.
				startLetter = "a";
			}
			// Called for its effect and its result is discarded; AGame.shipNames is read right
			// after it.
			AGame.getShipName(cw.map.lang, AGame.ANIM_R);
			boolean has = false;
			for (String name : AGame.shipNames) {
				if (name.toLowerCase(Lang.currentLocale).startsWith(startLetter)) {
					has = true;
					break;
				}
			}
			// If no list name starts with the chosen letter, a letter is taken from a random list
			// name so the suggestions are not empty.
			if (!has) {
				startLetter = AGame.shipNames.get(AGame.ANIM_R.nextInt(AGame.shipNames.size())).substring(0, 1).toLowerCase(Lang.currentLocale);
			}
			// Without an empire prefix, every capital-letter prefix already used in fleet actives
			// or reserves is offered too.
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
	
	/**
	 * Writes the prefix straight into the Empire, so it stays even if the dialog is later
	 * cancelled. E.g. old "HMS ", entry "RAF": "HMS Ark" becomes "Ark", then "RAF Ark". A blank
	 * entry clears the prefix.
	 */
	private void confirmPrefix() {
		if (e.prefix != null && nameF.getText().startsWith(e.prefix)) {
			nameF.setText(nameF.getText().substring(e.prefix.length()));
		}
		String prefix = prefixF.getText().trim();
		if (prefix.isEmpty()) {
			e.prefix = null;
		} else {
			e.prefix = prefix + " ";
			if (!nameF.getText().startsWith(prefix)) {
				nameF.setText(prefix + " " + nameF.getText());
			}
		}
		selectPrefix = false;
		// Regenerates suggestions so both they and the clash checks use the new prefix.
		generateSuggestions();
	}
	
    public strictfp void render(
    		final MyDraw d,
    		ScreenMode sm,
    		Hooks hs,
    		Pt cursor) {
        
        int qfw = (int) d.textSize("XXXXX", AGame.FOUNT).x;
        
        if (selectPrefix) {
            // Wide enough for either a five-character field or the two buttons. The buttons are
            // then placed right to left from the right edge.
            int w = Math.max(qfw + MyDraw.PANEL_INSET * 2, d.bw(Lang._t("Cancel")) + d.bw(Lang._t("OK")) + MyDraw.BUTTON_SPACING) + MyDraw.PANEL_INSET * 2;
            int h = AGame.FOUNT.lineHeight + MyDraw.UI_SPACING + MyDraw.textFieldH() + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.PANEL_INSET * 2;
            
            int x = sm.width / 2 - w / 2;
            int y = sm.height / 2 - h / 2;

            d.drawPanel(x, y, w, h);
            x += MyDraw.PANEL_INSET;
            y += MyDraw.PANEL_INSET;
            w -= MyDraw.PANEL_INSET * 2;
            
            d.text(Lang._t("Edit_Prefix"), AGame.FOUNT, x, y);
            
            y += AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
            
            prefixF.render(x, y, w, d, sm, hs, cursor);
            
            y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
            x += w;
            
            int bw = d.bw(Lang._t("OK"));
            x -= bw;
            d.button(x, y, bw, Lang._t("OK"), new Runnable() { public void run() {
                confirmPrefix();
            } });
            bw = d.bw(Lang._t("Cancel"));
            x -= bw + MyDraw.BUTTON_SPACING;
            d.button(x, y, bw, Lang._t("Cancel"), new Runnable() { public void run() {
               selectPrefix = false;
            } });
            return;
        }
	
	// imgW is at least 300 and is the side of the square ship preview. Window height is capped by
	// the screen minus clearance and is at least half the screen height.
	int imgW = Math.max(300, qfw + MyDraw.BUTTON_SPACING + MyDraw.ICON_BUTTON_SZ * 4 + MyDraw.BUTTON_SPACING * 6 + d.bw(Lang._t("OK")) + d.bw(Lang._t("Cancel")));
	int w = imgW + MyDraw.WINDOW_INSET * 2;
	int h = StrictMath.min(sm.height - MyDraw.SIDE_CLEARANCE * 2,
            StrictMath.max(imgW + MyDraw.BUTTON_H + MyDraw.UI_SPACING * 2 + MyDraw.BUTTON_H * 6 + MyDraw.WINDOW_INSET * 2, sm.height / 2));
	int x = sm.width / 2 - w / 2;
    int y = sm.height / 2 - h / 2;
    
	d.drawShadowedWindow(x, y, w, h);
	w -= MyDraw.WINDOW_INSET * 2;
	x += MyDraw.WINDOW_INSET;
	y += MyDraw.WINDOW_INSET;
	
	d.rect(AGame.SKY, x, y, imgW, imgW);
	d.drawPanelBorder(x, y, w, w);
	
	Graphics g = (Graphics) d.frame().nativeRenderer();
    // Clips drawing to the inside of the preview border so the scaled ship cannot spill over.
    g.setClip(x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, imgW - MyDraw.PANEL_INSET * 2, imgW - MyDraw.PANEL_INSET * 2);

    // Fits the ship's bounding box into five sixths of the preview, e.g. imgW 300 gives a
    // 250-pixel box. The draw offsets centre the ship's width and height times 16 inside that box
    // in scaled units.
    int maxSize = imgW * 5 / 6;
    double scale = StrictMath.min(maxSize / a.getBBWidth(), maxSize / a.getBBHeight());
    d.shift(x + imgW / 2 - maxSize / 2, y + imgW / 2 - maxSize / 2);
    d.scale(scale, scale);
    	a.draw(d, maxSize * 1.0 / scale / 2 - a.getWidth() * 16 / 2, maxSize * 1.0 / scale / 2 - a.getHeight() * 16 / 2, 0, true, false, true, e.arms, false, null, 1.0f, TimeOfDay.ofName("DAY").ambient, 1.0f, Clr.WHITE);
    d.resetTransforms();
    g.clearClip();
    
    y += imgW + MyDraw.UI_SPACING;
    // Narrowed to leave room for two icon buttons, or three for ships, which also get the prefix
    // button.
    nameF.render(x, y, w - MyDraw.ICON_BUTTON_SZ * 2 - MyDraw.BUTTON_SPACING * 2 - (a.type == ShipType.BUILDING ? 0 : MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING), d, sm, hs, cursor);
    
    d.hook(
        x, y,
        w - MyDraw.ICON_BUTTON_SZ * 2 - MyDraw.BUTTON_SPACING * 2,
        MyDraw.textFieldH(),
        new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) { public void run(Input in, Pt p, Hook.Type type) {
    		quantityF.focus = false;
    		nameF.focus = true;
    	} }
    );
    
    int x2 = x + w - MyDraw.ICON_BUTTON_SZ;
    // A free current name comes back first from randomNames, so entry 1 is a different name.
    d.iconButton(x2, y, die, new Runnable() { public void run() {
        String name = nameF.getText();
        String prefix = "";
        if (Pattern.matches("^[A-Z]{2,5} .+", name)) {
            prefix = name.split(" ")[0] + " ";
            name = name.substring(prefix.length());
        }
        if (e.prefix != null) {
            prefix = e.prefix;
        }
        if (randomTries++ > 3) {
            nameF.setText(fullyRandomName(name, prefix));
        } else {
            nameF.setText(randomNames(name, prefix, 2).get(1));
        }
    } }, true);
    d.tooltip(x2, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Random_Name_Tooltip"));
    x2 -= MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;
    d.iconButton(x2, y, oneTwoThree, new Runnable() { public void run() {
        String name = nameF.getText();
        String prefix = "";
        if (Pattern.matches("^[A-Z]{2,5} .+", name)) {
            prefix = name.split(" ")[0] + " ";
            name = name.substring(prefix.length());
        }
        if (e.prefix != null) {
            prefix = e.prefix;
        }
        // Replaces the name with the next free number. The button is enabled only when the field
        // has text.
        nameF.setText(numberedNames(name, prefix, 1).get(0));
    } }, !nameF.getText().isEmpty());
    d.tooltip(x2, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Numbered_Name_Tooltip"));
    
    x2 -= MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;
    if (a.type != ShipType.BUILDING) {
        d.iconButton(x2, y, hms, new Runnable() { public void run() {
        selectPrefix = true;
        if (e.prefix == null) {
            prefixF.setText("");
        } else {
            prefixF.setText(e.prefix.trim());
        }
        } }, true);
        d.tooltip(x2, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Edit_Prefix"));
    }

    y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
    // The scroll bar takes whatever height remains after the preview, name field, button row and
    // spacing.
    ssbx = x; ssby = y; ssbw = w; ssbh = h - imgW - MyDraw.UI_SPACING * 3 - MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_H - MyDraw.textFieldH();
    suggestionsSB.draw(d, x, y, w, ssbh, nameSuggestions, this);
    y += ssbh + MyDraw.UI_SPACING;
    
    int bw = d.bw(Lang._t("OK"));
    x2 = x + w - bw;
    d.button(x2, y, bw, Lang._t("OK"), null, new Runnable() { public void run() {
        if (ok.multipleAllowed(getQuantity())) {
            doOK(nameF.getText(), getQuantity());
        }
    } }, !nameF.getText().isEmpty() && ok.multipleAllowed(getQuantity()));
    if (shipyardLevel > 0) {
        // Shows time per unit as 100*cost/(100+bonus)/shipyardLevel in integer steps; e.g. cost
        // 200, bonus 25, level 2 gives 20000/125 = 160, then 80. The guard above also keeps
        // shipyardLevel from being zero here.
        d.tooltip(x2, y, bw, MyDraw.BUTTON_H, (getQuantity() < 2 ? "" : (getQuantity() + "x ")) + WorldMap.describeTime(100 * City.constructionUnitCost(a.getCost()) / (100 + EmpireStat.PRODUCTION_PERCENTAGE_BONUS.get(e.bonuses).intValue()) / shipyardLevel, e.bonuses));
    }
    bw = d.bw(Lang._t("Cancel"));
    x2 -= bw + MyDraw.BUTTON_SPACING;
    d.button(x2, y, bw, Lang._t("Cancel"), cancel);

    if (ok.canHaveMultiple()) {
	quantityF.render(x, y, qfw, d, sm, hs, cursor);
	d.hook(
	    x, y,
	    qfw,
	    MyDraw.textFieldH(),
	    new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) { public void run(Input in, Pt p, Hook.Type type) {
    		quantityF.focus = true;
    		nameF.focus = false;
    	} }
	);
	x += qfw + MyDraw.BUTTON_SPACING;

        // Minus is enabled only above 1. Plus is enabled only while the callback accepts one more
        // unit.
        d.iconButton(x, y, minus, new Runnable() { public void run() {
			quantityF.setText("" + (getQuantity() - 1));
		} }, getQuantity() > 1);
	x += MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;
        d.iconButton(x, y, plus, new Runnable() { public void run() {
			quantityF.setText("" + (getQuantity() + 1));
		} }, ok.multipleAllowed(getQuantity() + 1));
	x += MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;

        // The mode toggles are disabled until more than one unit is requested.
        d.iconToggle(x, y, oneTwoThree, new Runnable() { public void run() {
            if (numberMultiple) {
                numberMultiple = false;
            } else {
                numberMultiple = true;
                randomiseMultiple = false;
            }
        } }, numberMultiple, getQuantity() > 1);
        d.tooltip(x, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Numbered_Names_Tooltip"));
	x += MyDraw.ICON_BUTTON_SZ + MyDraw.BUTTON_SPACING;
        
        d.iconToggle(x, y, die, new Runnable() { public void run() {
            if (randomiseMultiple) {
                randomiseMultiple = false;
            } else {
                randomiseMultiple = true;
                numberMultiple = false;
            }
        } }, randomiseMultiple, getQuantity() > 1);
        d.tooltip(x, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Random_Names_Tooltip"));
    }
    }
    
    public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
        // While the prefix sub-panel is open it takes all keys. Escape closes it without changes
        // and Enter applies the entry.
        if (selectPrefix) {
            if (in.keyPressed("ESCAPE")) {
                selectPrefix = false;
                return;
            }
            if (in.keyPressed("ENTER")) {
                confirmPrefix();
                return;
            }
            prefixF.input(in, cursor, click, ms);
            return;
        }
        if (in.keyPressed("ESCAPE")) {
            cancel.run();
            return;
        }
        if (ok.canHaveMultiple() && in.keyPressed("TAB")) {
            // Flipping both flags swaps which field has focus when one of them holds it.
            nameF.focus = !nameF.focus;
            quantityF.focus = !quantityF.focus;
        }
        if (!nameF.getText().isEmpty() && ok.multipleAllowed(getQuantity()) && in.keyPressed("ENTER")) {
            doOK(nameF.getText(), getQuantity());
            return;
        }
        nameF.input(in, cursor, click, ms);
        if (ok.canHaveMultiple()) {
            quantityF.input(in, cursor, click, ms);
        }
        // Keeps the clone's name in step with the field, so the preview shows the typed name while
        // originalA is untouched.
        a.setName(nameF.getText());
        // Only tick the suggestions scroll bar once render has laid it out.
        if (ssbx != 0) {
            suggestionsSB.tick(in, ssbx, ssby, ssbw, ssbh);
        }
    }

	/**
	 * Every row has the same height, whatever its text or the available width.
	 */
	public strictfp int getHeight(String t, MyDraw d, int availableWidth) {
		return AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
	}

	public strictfp void draw(final String t, MyDraw d, int x, int y, int width) {
		d.text(t, AGame.FOUNT, x, y);
		// Clicking a row copies the suggestion into both the name field and the clone.
		d.hook(x, y, width, AGame.FOUNT.height, new Hook(new Hook.Type[] { Hook.Type.MOUSE_1_CLICKED }) { public void run(Input in, Pt p, Hook.Type type) {
			nameF.setText(t);
			a.setName(t);
		} });
	}

}
