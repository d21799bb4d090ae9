/*
 * Button that lets the player leave a campaign combat or its setup. It is shown only for those
 * intents, and a click opens a confirm dialog whose OK marks the player's side surrendered and
 * ends the combat.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.IOException;

public class FleeButton extends UniScreen.Button {
	@Override
	public strictfp boolean visible(UniScreen us) {
		return us.intent instanceof CampaignCombatIntent ||
				us.intent instanceof CampaignCombatSetupIntent;		
	}
	@Override
	public strictfp boolean enabled(UniScreen us) { return us.mySide != null && !us.mySide.surrendered; }
	@Override
	public strictfp String text(UniScreen us) {
		// Raids label the same action "Withdraw".
		return us.combat != null && us.combat.isRaid ? Lang._t("Withdraw") : Lang._t("Flee");
	}
	
	/**
	 * Expects us.mySide and us.combat to be non-null.
	 */
	private strictfp void doSurrender(UniScreen us) {
		us.mySide.surrendered = true;
		us.combat.combatFinished = true;
		// Leaving during setup only sets fledInSetup; during combat the recording is saved, and a
		// failed save shows an error while the surrender still stands.
		if (us.intent instanceof CampaignCombatSetupIntent) {
			us.mySide.fledInSetup = true;
		} else {
			try {
				us.combat.saveRecording();
			} catch (IOException e) {
				e.printStackTrace();
				us.g.showError(Lang._t("Unable_to_save_combat_recording."));
			}
		}
		// In a raid the loot is set to its maximum on withdrawal.
		if (us.combat.isRaid) {
			us.combat.lootAmount = us.combat.maxLootAmount;
		}
	}
	
	@Override
	public strictfp void click(Input in, final UniScreen us) {
		us.confirmDialog = new ConfirmDialog() {
			@Override public String text() { return Lang._t("Exit_combat_"); }
			@Override public String okText() { return Lang._t("OK"); }
			@Override public String cancelText() { return Lang._t("Cancel"); }

			// Surrenders, then closes the dialog; Cancel only closes it.
			@Override public void ok(UniScreen us) {
				FleeButton.this.doSurrender(us);
				us.confirmDialog = null;
			}

			@Override public void cancel(UniScreen us) {
				us.confirmDialog = null;
			}
		};
	}
}
