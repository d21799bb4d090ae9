/*
 * Controls the screen for editing one mission of a mission sequence: it exposes the mission's
 * enemy AI quality, sets each side's ship placement area and tracks unsaved changes. loadMods
 * switches to the sequence's mod set and, once the reload dialog succeeds, rebuilds the mission's
 * combat and coats of arms from cached JSON. tick drives that dialog until it finishes. leave asks
 * for confirmation through the nested Dialog only when modified() was called after the last
 * justSaved().
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditMissionIntent implements UniScreen.Intent, RestrictsShipPlacement, CombatSettingsIntent {
	public MissionSequence missionSequence;
	public MissionSequence.Mission mission;
	public boolean first = true;
	public ModReloadProgressDialog mrpd;
	public boolean justSaved = true;
	
	public EditMissionIntent(MissionSequence missionSequence, MissionSequence.Mission mission) {
		this.missionSequence = missionSequence;
		this.mission = mission;
	}
	
	public strictfp void loadMods(
		UniScreen us, JSONObject cachedCombat, JSONObject[] cachedArms, Runnable onFail)
	{
		// Every mod ID must resolve before anything changes; if one is missing, the error is shown
		// and the method returns without calling onFail.
		for (String id : missionSequence.modIDs) {
			Mod m = Mod.getById(id);
			if (m == null) {
				us.g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
				return;
			}
		}
		
		Mod.overrideModsToLoad(new ArrayList<>(missionSequence.modIDs), null);
		
		
		// The mod-load UI float is taken out before the components are cleared and then added
		// back, so it survives the reset.
		UniscreenModLoadUI usmlu = us.findFloat(UniscreenModLoadUI.class);
		us.clearComponents();
		us.floats.add(usmlu);
		us.combat = null;
		
		mrpd = new ModReloadProgressDialog(false, new Runnable() {
			public void run() {
				try {
					// The combat and arms are rebuilt from the cached JSON under the newly loaded
					// mods, and mySide is picked again by index because the new combat has new
					// side objects.
					Combat reloadedCombat = new Combat(us.g, cachedCombat);
					us.combat = reloadedCombat;
					mission.combat = reloadedCombat;
					us.mySide = us.combat.sides.get(mission.playerSideIndex);
					mission.sideArms[0] = new CoatOfArms(cachedArms[0]);
					mission.sideArms[1] = new CoatOfArms(cachedArms[1]);
					us.reloadComponents();
				} catch (Exception e) {
					us.g.showError(Lang._t("Unable_to_switch_to_mod_configuration_content_relies_on_it"));
					onFail.run();
				}
			}
		}, new Runnable() {
			public void run() {
				us.g.showError(Lang._t("Unable_to_switch_to_mod_configuration_cannot_load_mods"));
				onFail.run();
			}
		});
	}

	public strictfp void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOut(in, us);
			first = false;
		}
		
		if (mrpd != null) {
			ModReloadProgressDialog currentMrpd = mrpd;
			// The dialog is cleared only if tick reports it finished and no callback replaced mrpd
			// during that tick, so a dialog started from a callback is kept.
			if (mrpd.tick(in) && mrpd == currentMrpd) {
				mrpd = null;
			}
		}
	}

	public strictfp AIQuality getAIQuality() {
		return mission.enemyAIQuality;
	}

	public strictfp void setAIQuality(AIQuality q) {
		mission.enemyAIQuality = q;
	}
	
	/**
	 * Sides 0 and 1 are kept to the left and right placement areas; any other index gets null.
	 */
	public strictfp Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) {
			case 0: return SingleCombatSetupIntent.LEFT_RECT;
			case 1: return SingleCombatSetupIntent.RIGHT_RECT;
			default: return null;
		}
	}
	
	public strictfp void leave(UniScreen us) {
		// justSaved starts true, so leaving before any modified() call exits without a prompt.
		if (justSaved) {
			doLeave(us);
		} else {
			us.confirmDialog = new Dialog();
		}
	}
	
	private static strictfp void doLeave(UniScreen us) {
		us.g.s = new MissionsScreen(us.g);
	}
	
	public strictfp void justSaved() {
		justSaved = true;
	}
	
	public strictfp void modified() {
		justSaved = false;
	}

	public strictfp boolean showOutside() {
		return false;
	}

	public strictfp boolean showDecals() {
		return true;
	}
	
	public strictfp boolean drawAsBlueprint() {
		return false;
	}
	
	public strictfp boolean allowMultiSelect() { return false; }
	
	public static strictfp class Dialog implements ConfirmDialog {
		public String text() { return Lang._t("Leave_without_saving"); }
		public String okText() { return Lang._t("Leave"); }
		public String cancelText() { return Lang._t("Cancel"); }
		/**
		 * Clears the prompt, switches to the missions screen and records the unsaved abandonment.
		 */
		public void ok(UniScreen us) {
			us.confirmDialog = null;
			EditMissionIntent.doLeave(us);
			Analytics.missionAbandonedUnsaved();
		}
		public void cancel(UniScreen us) { us.confirmDialog = null; }
	}
}
