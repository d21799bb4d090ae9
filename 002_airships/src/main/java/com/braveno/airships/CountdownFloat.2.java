/*
 * Info panel that draws the pre-combat countdown digit and, during multiplayer campaign setup, a
 * setup timer with a waiting notice and optional debug state. Its tick plays a sound as the
 * countdown moves through each step. It takes no chat, scroll or arrow-key input.
 */
package com.braveno.airships;

public strictfp class CountdownFloat implements com.braveno.airships.UniScreen.InfoPanel {
	public void draw(com.braveno.airships.MyDraw d, com.braveno.catengine.util.Pt cursor, com.braveno.catengine.util.ScreenMode sm, com.braveno.catengine.Hooks hs, com.braveno.airships.UniScreen us) {
		if (us.combat == null) { return; }
		if (us.hideUI) { return; }
		if (us.combat.startCountdown > 0) {
			// For example, 2500 / 1024 = 2, plus 1 gives 3, and any value from 1 to 1023 shows 1.
			int secondNumber = us.combat.startCountdown / 1024 + 1;
			com.braveno.catengine.util.Pt sz = d.textSize(secondNumber + "", com.braveno.airships.AGame.HUGE_FOUNT);
			// Centred horizontally; the y position subtracts a third of the text height from a
			// third of the screen height.
			d.text(secondNumber + "", com.braveno.airships.AGame.HUGE_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3 - (int) sz.y / 3);
		}
		if (us.intent instanceof com.braveno.airships.MultiplayerCampaignCombatSetupIntent) {
			com.braveno.airships.MultiplayerCampaignCombatSetupIntent mccsi = (com.braveno.airships.MultiplayerCampaignCombatSetupIntent) us.intent;
			// Integer division truncates, so 4500 shows as 4.
			String text = Lang._t("Setup") + " " + mccsi.countdownLeft / 1000;
			com.braveno.catengine.util.Pt sz = d.textSize(text, com.braveno.airships.AGame.BIGGER_FOUNT);
			d.text(text, com.braveno.airships.AGame.BIGGER_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3);
			// The notice appears only once countdownOverdue exceeds 2000, drawn one BIGGER_FOUNT
			// line below the timer.
			if (mccsi.countdownOverdue > 2000) {
				text = Lang._t("Waiting_for_other_players");
				sz = d.textSize(text, com.braveno.airships.AGame.BIG_FOUNT);
				d.text(text, com.braveno.airships.AGame.BIG_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3 + com.braveno.airships.AGame.BIGGER_FOUNT.lineHeight);
			}
			if (com.braveno.airships.AGame.isDebug()) {
				d.text(
						"needsResyncSent " + mccsi.needResyncSent +
						"\nreadySent " + mccsi.readySent +
						"\nsideHasSentReady " + mccsi.sideHasSentReady[0] + " " + mccsi.sideHasSentReady[1] +
						"\nspectate " + mccsi.spectate +
						"\nframeQueueSize " + mccsi.ss.w.frameQueueSize() +
						"\naccumMs " + mccsi.ss.w.accumulatedMs, com.braveno.airships.AGame.FOUNT, 300, 300);
			}
		}
	}
	
	public void tick(com.braveno.catengine.Input in, int ms, com.braveno.airships.UniScreen us) {
		if (us.combat == null) { return; }
		if (us.combat.startCountdown > 0) {
			// True when adding ms back lands in a higher 1024 block. For example, 1000 with ms 30
			// gives 0 < 1, so the sound plays, while 1500 with ms 30 gives 1 = 1, so it does not.
			if ((us.combat.startCountdown / 1024) < (us.combat.startCountdown + ms) / 1024) {
				in.play("ready", 1.0, us.g.volume, 0, 0);
			}
		}
	}
		
	public boolean chatEnabled(com.braveno.airships.UniScreen us) { return false; }
	public boolean doScroll(com.braveno.airships.UniScreen us, int scrollAmt, com.braveno.catengine.util.Pt cursor, com.braveno.catengine.util.ScreenMode sm) { return false; }
	public boolean arrowKeysInUse(com.braveno.airships.UniScreen us) {
		return false;
	}
}
