/*
 * A toggle bound to the screen's allOutside flag, so its state is whatever that shared flag holds.
 * It is hidden while spectating multiplayer campaign combat or its setup, and in challenge combat.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ToggleShowOutsideButton extends UniScreen.Button {
	@Override
	public boolean visible(UniScreen us) {
		if (us.intent instanceof MultiplayerCampaignCombatIntent && ((MultiplayerCampaignCombatIntent) us.intent).spectate) {
				return false;
		}
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent && ((MultiplayerCampaignCombatSetupIntent) us.intent).spectate) {
				return false;
		}
		if (us.intent instanceof ChallengeCombatIntent) {
			return false;
		}
		if (us.intent instanceof DefencesIntent) {
			return true;
		}
		// Besides hiding the button, this clears the flag, so every visibility check made without
		// a combat resets it.
		if (us.combat == null) {
			us.allOutside = false;
			return false;
		}
		return true;
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Show_outsides");
	}

	@Override
	public void click(Input in, UniScreen us) {
		us.allOutside = !us.allOutside;
	}

	@Override
	public boolean isToggle() {
		return true;
	}

	@Override
	public boolean selected(UniScreen us) {
		return us.allOutside;
	}
}
