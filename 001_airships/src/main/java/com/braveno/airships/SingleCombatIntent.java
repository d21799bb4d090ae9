/*
 * Handles leaving a single combat. A finished combat reports performance and returns at once to
 * the design-and-fight menu. An unfinished one first shows a confirmation dialog whose OK does the
 * same. doLeave saves the combat recording before switching screens.
 */
package com.braveno.airships;

public strictfp class SingleCombatIntent extends CombatIntent {
	@Override
	public void doLeave(UniScreen us) {
		if (us.combat != null) {		
			// A failed save is printed and ignored, so leaving still proceeds.
			try { us.combat.saveRecording(); }
			catch (Exception e) { e.printStackTrace(); }
		}
		us.g.s = new MainMenu(us.g, MainMenu.Submenu.DESIGN_AND_FIGHT);
	}

	@Override
	public void leave(UniScreen us) {
		if (us.combat != null && us.combat.combatFinished) {
			us.g.reportPerformance(perfRep);
			doLeave(us);
			return;
		}
		
		us.confirmDialog = new ConfirmDialog() {
			@Override public String text() { return Lang._t("Exit_combat_"); }
			@Override public String okText() { return Lang._t("OK"); }
			@Override public String cancelText() { return Lang._t("Cancel"); }

			@Override
			public void ok(UniScreen us) {
				us.g.reportPerformance(perfRep);
				doLeave(us);
			}

			@Override
			public void cancel(UniScreen us) {
				// Cancel only clears the dialog and stays in combat.
				us.confirmDialog = null;
			}
		};			
	}

	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
}
