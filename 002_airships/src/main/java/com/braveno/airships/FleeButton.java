/*
 * A button shown during campaign combat or its setup. After a confirmation dialog, it makes the
 * player's side surrender and ends the combat. It reads Withdraw for raids and Flee otherwise, and
 * it is disabled when no side is assigned or the side has already surrendered.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.IOException;

public class FleeButton extends UniScreen.Button {
	public strictfp boolean visible(UniScreen us) {
		return us.intent instanceof CampaignCombatIntent || us.intent instanceof CampaignCombatSetupIntent;
	}

	public strictfp boolean enabled(UniScreen us) {
		return us.mySide != null && !us.mySide.surrendered;
	}

	public strictfp String text(UniScreen us) {
		return us.combat != null && us.combat.isRaid ? Lang._t("Withdraw") : Lang._t("Flee");
	}
	
	/**
	 * Runs only from the dialog's ok callback, and it dereferences mySide and combat without
	 * checks.
	 */
	private strictfp void doSurrender(UniScreen us) {
		us.mySide.surrendered = true;
		us.combat.combatFinished = true;
		if (us.intent instanceof CampaignCombatSetupIntent) {
			us.mySide.fledInSetup = true;
		} else {		
			// Outside setup the combat recording is saved. A failed save is reported, but the
			// surrender still stands.
			try {
				us.combat.saveRecording();
			} catch (IOException e) {
				e.printStackTrace();
				us.g.showError(Lang._t("Unable_to_save_combat_recording."));
			}
		}
		if (us.combat.isRaid) {
			// Leaving a raid sets the loot amount to its maximum.
			us.combat.lootAmount = us.combat.maxLootAmount;
		}
	}

	public strictfp void click(Input in, final UniScreen us) {
		us.confirmDialog = new ConfirmDialog() {
			public String text() { return Lang._t("Exit_combat_"); }
			public String okText() { return Lang._t("OK"); }
			public String cancelText() { return Lang._t("Cancel"); }
			public void ok(UniScreen us) {
				doSurrender(us);
				us.confirmDialog = null;
			}
			public void cancel(UniScreen us) {
				us.confirmDialog = null;
			}
		};
	}
}
