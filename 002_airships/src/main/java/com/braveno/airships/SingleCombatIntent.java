/*
 * Combat intent for a standalone battle. Leaving a finished combat reports performance and returns
 * to the design-and-fight menu directly. Leaving one still in progress first asks for confirmation
 * through a dialog. Combat ticks are skipped while the chat overlay is showing.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class SingleCombatIntent extends CombatIntent {
	public SingleCombatIntent() {}
	@Override
	public void doLeave(UniScreen us) {
		if (us.combat != null) {
			// A failure to save the recording is printed and does not stop the return to the menu.
			try {
				us.combat.saveRecording();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		us.g.s = new MainMenu(us.g, MainMenu.Submenu.DESIGN_AND_FIGHT);
	}
	
	@Override
	public void combatTick(Input in, int ms, final UniScreen us) {
		// Skipping super.combatTick freezes the combat while chat is open.
		if (!us.g.isShowingChatOverlay()) {
			super.combatTick(in, ms, us);
		}
	}

	@Override
	public void leave(final UniScreen us) {
		// A finished combat leaves at once. Otherwise the same report and leave steps run only if
		// the dialog is confirmed, and cancelling just closes the dialog.
		if (us.combat != null && us.combat.combatFinished) {
			us.g.reportPerformance(perfRep, us.combat.recording);
			doLeave(us);
		} else {
			us.confirmDialog = new ConfirmDialog() {
				@Override public String text() { return Lang._t("Exit_combat_"); }
				@Override public String okText() { return Lang._t("OK"); }
				@Override public String cancelText() { return Lang._t("Cancel"); }
				@Override public void ok(UniScreen us2) {
					us2.g.reportPerformance(perfRep, us2.combat.recording);
					doLeave(us2);
				}
				@Override public void cancel(UniScreen us2) { us2.confirmDialog = null; }
			};
		}
	}

	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
}
