/*
 * Keeps five numbered groups of airships and shows them as panels below the top bar. tick reads
 * keys each frame: Ctrl plus a digit stores the current selection in that group, and a bare digit
 * replaces the selection with the group's ships that are still on the player's side. Pressing or
 * holding a digit sets highlightGroupNumber and highlightTime, which draw uses to show that one
 * group for a short while. Holding Ctrl sets highlightGroups, which makes draw show all groups.
 * Both panels and input are off under the defence, espionage, city-view, ship-edit and
 * mission-edit intents, and outside the navigate tool.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class SelectionGroupsFloat implements UniScreen.InfoPanel {
	/**
	 * Index i is the group bound to digit key i+1. The constructor fills all N_GROUPS slots, so
	 * get(i) never fails for i below N_GROUPS.
	 */
	public final ArrayList<ArrayList<Airship>> selectionGroups = new ArrayList<ArrayList<Airship>>();
	public static final int N_GROUPS = 5;

	private boolean highlightGroups = false;
	private int highlightGroupNumber = 0;
	private int highlightTime = 0;

	public SelectionGroupsFloat() {
		for (int i = 0; i < N_GROUPS; i++) {
			selectionGroups.add(new ArrayList<Airship>());
		}
	}

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.intent instanceof DefencesIntent || us.intent instanceof EspionageIntent || us.intent instanceof ViewCityIntent || us.intent instanceof EditShipIntent || us.intent instanceof EditMissionIntent) {
			return;
		}

		// Nothing is drawn unless Ctrl is held or a single-group highlight still has time left.
		if (us.tool != UniScreen.NAVIGATE || !highlightGroups && highlightTime <= 0) {
			return;
		}
		if (us.mySide == null) {
			return;
		}

		// The width left after side clearances and the gaps between groups is split evenly. For
		// example, width 1000 with clearance 20 and spacing 10 gives 1000-40-40 = 920, so each
		// group is 184 wide.
		int totalW = sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING * (N_GROUPS - 1);
		int groupW = totalW / N_GROUPS;

		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int x = MyDraw.SIDE_CLEARANCE;
		d.heavilyBorderedText(Lang._t("Selection_groups_info"), AGame.FOUNT, AGame.FOUNT_OUTLINE, Clr.WHITE, Clr.BLACK, x, y, sm.width);
		y += AGame.FOUNT.height + MyDraw.UI_SPACING;

		for (int i = 0; i < N_GROUPS; i++) {
			if (highlightGroups || highlightGroupNumber == i && highlightTime > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(Lang._t("Group_x", i + 1)).append("\n");
				boolean empty = true;
				for (Airship s : selectionGroups.get(i)) {
					// Ships no longer in the player's fleet stay in the list but are not shown. A
					// group with none left shows the empty label.
					if (us.mySide.ships.contains(s)) {
						sb.append("\n").append(s.getName());
						empty = false;
					}
				}
				if (empty) {
					sb.append("\n").append(Lang._t("_empty_"));
				}
				int innerW = groupW - 2 * MyDraw.PANEL_INSET;
				int innerH = (int) d.textSize(sb.toString(), AGame.FOUNT, x, y, innerW).height;
				int groupH = innerH + 2 * MyDraw.PANEL_INSET;
				d.drawPanel(x, y, groupW, groupH);
				d.text(sb.toString(), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, innerW);
			}
			x += groupW + MyDraw.UI_SPACING;
		}
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// highlightGroups is reset first, so it is only true while Ctrl is down in this tick.
		// highlightTime counts down by the elapsed milliseconds and may go below zero.
		highlightGroups = false;
		highlightTime -= ms;
		if (us.intent instanceof DefencesIntent || us.intent instanceof EspionageIntent || us.intent instanceof ViewCityIntent || us.intent instanceof EditShipIntent || us.intent instanceof EditMissionIntent) {
			return;
		}
		if (us.mySide == null) {
			return;
		}

		if (us.tool != UniScreen.NAVIGATE || us.textInputOccurring()) {
			return;
		}

		highlightGroups = in.keyDown("LCONTROL") || in.keyDown("RCONTROL");
		for (int i = 0; i < N_GROUPS; i++) {
			if (in.keyPressed("" + (1 + i))) {
				ArrayList<Airship> group = selectionGroups.get(i);
				// A press shows that group for 1000 ms.
				highlightGroupNumber = i; highlightTime = 1000;
				if (highlightGroups) {
					group.clear();
					if (us.selectedShip != null) {
						// A single selected ship takes priority over the multi-selection list.
						group.add(us.selectedShip);
					} else {
						group.addAll(us.selectedShips);
					}
					in.play("ready", 0.8, us.g.volume, 0, 0);
				} else if (!group.isEmpty()) {
					ArrayList<Airship> available = new ArrayList<Airship>();
					for (Airship s : group) {
						// Only ships still on the player's side are selected. If none remain, the
						// current selection is kept.
						if (us.mySide.ships.contains(s)) {
							available.add(s);
						}
					}
					if (!available.isEmpty()) {
						us.selectedShip = null;
						us.selectedShips.clear();
						us.selectedLF = null;
						// One ship goes into selectedShip and several go into selectedShips, which
						// matches the priority used when storing a group.
						if (available.size() == 1) {
							us.selectedShip = available.get(0);
						} else {
							us.selectedShips.addAll(available);
						}
						in.play("ready", 1.2, us.g.volume, 0, 0);
					}
				}
			}
			if (in.keyDown("" + (1 + i))) {
				highlightGroupNumber = i;
				// Holding a digit keeps its group shown for at least 50 ms past the current tick.
				highlightTime = StrictMath.max(highlightTime, 50);
			}
		}
	}

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt loc, ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}
