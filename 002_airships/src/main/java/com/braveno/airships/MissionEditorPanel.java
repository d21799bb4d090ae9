package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

/**
 * Panel of the mission editor, on the left under the top bar (hidden while the landscape editor is open): the
 * sequence's name and description, the mission's intro, victory and defeat texts (in the current language), the
 * player's side and budget, each side's arms (edited in the CoatEditor), and what stops the mission from being played.
 */
public strictfp class MissionEditorPanel implements UniScreen.InfoPanel {
	private final TextField nameF = new TextField(100), descF = new TextField(true, null), budgetF = new TextField(false, "0123456789", 7);
	private final EnumMap<MissionSequence.Mission.TextSlot, TextField> textFs = new EnumMap<>(MissionSequence.Mission.TextSlot.class);
	/** The mission whose fields the text fields hold. */
	private MissionSequence.Mission shown;
	/** The field whose hook took this step's click, or null. */
	private TextField clickedF;

	public MissionEditorPanel() {
		nameF.help = Lang._t("Mission_name");
		descF.help = Lang._t("Mission_description");
		budgetF.help = Lang._t("Budget");
		for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
			TextField f = new TextField(true, null);
			f.help = Lang._t("mission_text_" + ts.name());
			textFs.put(ts, f);
		}
		focus(null);
	}

	/** Gives the keyboard to f alone, or to none of the fields if f is null. */
	private void focus(TextField f) {
		nameF.focus = f == nameF;
		descF.focus = f == descF;
		budgetF.focus = f == budgetF;
		for (TextField tf : textFs.values()) { tf.focus = f == tf; }
	}

	/** A hook on f's area as drawn that names it as the field clicked. */
	private void focusHook(MyDraw d, final TextField f, int x, int y, int w, int h) {
		d.hook(x, y, w, h, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type t) { clickedF = f; }
		});
	}

	/** What stops the mission from being played, or null: no name to show it by, no enemy ship, no player ship and no budget to buy one. */
	public static String getProblem(MissionSequence missionSequence, MissionSequence.Mission mission) {
		if (missionSequence.dir == null && named(missionSequence.name).isEmpty()) {
			return Lang._t("Mission_needs_a_name");
		}
		if (mission.combat.sides.get(mission.playerSideIndex == 0 ? 1 : 0).ships.isEmpty()) {
			return Lang._t("Mission_needs_enemy_ships");
		}
		if (mission.combat.sides.get(mission.playerSideIndex).ships.isEmpty() && mission.playerBudget <= 0) {
			return Lang._t("Mission_needs_player_ships_or_budget");
		}
		return null;
	}

	/** The text in the current language, else in English, else "". */
	private static String named(HashMap<Locale, String> texts) {
		String t = texts.containsKey(Lang.currentLocale) ? texts.get(Lang.currentLocale) : texts.get(Locale.ENGLISH);
		return t == null ? "" : t.trim();
	}

	private boolean active(UniScreen us) {
		return us.intent instanceof EditMissionIntent && !us.hideUI && !us.panel(LandscapeEditorPanel.class).enabled;
	}

	private boolean typing(UniScreen us) {
		if (!active(us)) { return false; }
		boolean f = nameF.focus || descF.focus || budgetF.focus;
		for (TextField tf : textFs.values()) { f |= tf.focus; }
		return f;
	}

	@Override public boolean arrowKeysInUse(UniScreen us) { return typing(us); }

	@Override public boolean chatEnabled(UniScreen us) { return typing(us); }

	@Override public boolean doScroll(UniScreen us, int i, Pt cursor, ScreenMode sm) { return false; }

	@Override public void tick(Input in, int ms, UniScreen us) {
		// A click gives the keyboard to the field it was on, or takes it from all of them.
		if (in.clicked() != null) { focus(clickedF); }
		clickedF = null;
		if (!active(us)) { return; }
		EditMissionIntent emi = (EditMissionIntent) us.intent;
		MissionSequence seq = emi.missionSequence;
		MissionSequence.Mission m = emi.mission;
		if (shown != m) {
			shown = m;
			// A new sequence is shown (and offered for saving) by its name, so it has one, empty until typed.
			if (seq.dir == null && seq.name.isEmpty()) { seq.name.put(Lang.currentLocale, ""); }
			// The arms shown and edited are those the sides fight under (the arms editor keeps the two in step).
			for (int i = 0; i < m.sideArms.length && i < m.combat.sides.size(); i++) { m.sideArms[i] = m.combat.sides.get(i).arms; }
			nameF.setText(named(seq.name));
			descF.setText(named(seq.description));
			budgetF.setText(m.playerBudget > 0 ? String.valueOf(m.playerBudget) : "");
			for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
				textFs.get(ts).setText(m.getText(ts));
			}
		}
		if (input(nameF, in, ms)) { seq.name.put(Lang.currentLocale, nameF.getText()); emi.modified(); }
		if (input(descF, in, ms)) { seq.description.put(Lang.currentLocale, descF.getText()); emi.modified(); }
		if (input(budgetF, in, ms)) {
			m.playerBudget = budgetF.getText().isEmpty() ? 0 : Integer.parseInt(budgetF.getText());
			emi.modified();
		}
		for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
			if (input(textFs.get(ts), in, ms)) { m.texts.get(ts).put(Lang.currentLocale, textFs.get(ts).getText()); emi.modified(); }
		}
	}

	/** Gives the field its input; whether its text changed. */
	private static boolean input(TextField f, Input in, int ms) {
		String before = f.getText();
		f.input(in, in.cursor(), in.clicked(), ms);
		return !before.equals(f.getText());
	}

	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		if (!active(us)) { return; }
		final EditMissionIntent emi = (EditMissionIntent) us.intent;
		final MissionSequence.Mission m = emi.mission;
		// At most 3/10 of the screen, so that both sides' placement areas stay in view.
		int w = StrictMath.min(320, sm.width * 3 / 10);
		int armsSz = 40;
		int lineH = AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
		int fieldH = MyDraw.textFieldH() + MyDraw.BUTTON_SPACING;
		int boxH = AGame.FOUNT.lineHeight * 2 + MyDraw.PANEL_INSET * 2;
		int sideH = MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING + armsSz;
		String problem = getProblem(emi.missionSequence, m);
		int problemH = problem == null ? 0 : (int) StrictMath.ceil(d.textSize(problem, AGame.FOUNT, 0, 0, w).height) + MyDraw.UI_SPACING;
		int h = lineH + fieldH * 2 + (boxH + MyDraw.BUTTON_SPACING) * 4 + lineH + sideH + problemH;
		int x = MyDraw.SIDE_CLEARANCE, y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		d.drawShadowedWindow(x, y, w + MyDraw.WINDOW_INSET * 2, h + MyDraw.WINDOW_INSET * 2);
		// Clicks on the panel don't reach the tool below it.
		d.hook(x, y, w + MyDraw.WINDOW_INSET * 2, h + MyDraw.WINDOW_INSET * 2, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.MOUSE_2_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type t) {}
		});
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		d.text(MyDraw.TITLE_C + Lang._t("Mission"), AGame.FOUNT, x, y);
		y += lineH;
		nameF.render(x, y, w, d, sm, hs, cursor);
		focusHook(d, nameF, x, y, w, MyDraw.textFieldH());
		y += fieldH;
		descF.render(x, y, w, boxH, d, sm, hs, cursor);
		focusHook(d, descF, x, y, w, boxH);
		y += boxH + MyDraw.BUTTON_SPACING;
		for (MissionSequence.Mission.TextSlot ts : MissionSequence.Mission.TextSlot.values()) {
			textFs.get(ts).render(x, y, w, boxH, d, sm, hs, cursor);
			focusHook(d, textFs.get(ts), x, y, w, boxH);
			y += boxH + MyDraw.BUTTON_SPACING;
		}
		budgetF.render(x, y, w, d, sm, hs, cursor);
		focusHook(d, budgetF, x, y, w, MyDraw.textFieldH());
		y += fieldH;
		d.text(Lang._t("Your_Side"), AGame.FOUNT, x, y);
		y += lineH;
		// Per side: whether it is the player's (toggle), its arms and the button to edit them.
		for (int i = 0; i < 2; i++) {
			final int side = i;
			int sx = x + i * (w / 2);
			d.toggle(sx, y, w / 2 - MyDraw.BUTTON_SPACING, Lang._t("Side_" + (i + 1)), null, new InputRunnable() {
				@Override public void run(Input in) {
					m.playerSideIndex = side;
					us.mySide = us.combat.sides.get(side);
					emi.modified();
				}
			}, m.playerSideIndex == i, true);
			m.sideArms[i].draw(d, sx, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING, armsSz);
			d.button(sx + armsSz + MyDraw.BUTTON_SPACING, y + MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING + (armsSz - MyDraw.BUTTON_H) / 2,
					w / 2 - armsSz - MyDraw.BUTTON_SPACING * 2, Lang._t("Edit_arms"), new Runnable() {
				@Override public void run() {
					emi.modified();
					us.g.s = new CoatEditor(us.g, m, side, us);
				}
			});
		}
		y += sideH + MyDraw.UI_SPACING;
		if (problem != null) {
			d.text(MyDraw.ERROR_C + problem, AGame.FOUNT, x, y, w);
		}
	}
}
