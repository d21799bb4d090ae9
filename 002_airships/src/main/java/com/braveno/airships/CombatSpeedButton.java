/*
 * Toggle toolbar button for one CombatSpeed. In single player a click sets the combat speed
 * directly. In multiplayer it sends a "setCombatSpeed" vote with the player's ID, and selection
 * and the indicator follow the speedVoters map instead. In both cases a running speed is first
 * saved as the intent's prevSpeed, which lets the pause hotkey return to it.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;
import com.braveno.catengine.Input;

public strictfp class CombatSpeedButton extends UniScreen.Button {
	public final CombatSpeed sp;

	public CombatSpeedButton(CombatSpeed sp) {
		this.sp = sp;
	}
	
	private final Img indicator = new Img("ui",208, 512, 16, 16, false);
	
	private boolean isMultiplayer(UniScreen us) {
		return
			us.intent instanceof MultiplayerCampaignCombatIntent ||
			us.intent instanceof MultiplayerCombatIntent;
	}

	public boolean visible(UniScreen us) {
		// Multiplayer hides speeds that are not MP-capable. A multiplayer campaign combat also
		// hides every speed button from spectators, and challenge combats never show them.
		if (isMultiplayer(us) && !sp.isMPCapable()) {
			return false;
		}
		if (us.intent instanceof MultiplayerCampaignCombatIntent) {
			return !((MultiplayerCampaignCombatIntent)us.intent).spectate;
		} else {
			return (
				(us.intent instanceof SingleCombatIntent) ||
				(us.intent instanceof CampaignCombatIntent) ||
				(us.intent instanceof MissionCombatIntent) ||
				(us.intent instanceof MultiplayerCombatIntent) ||
				(us.intent instanceof MultiplayerCampaignCombatIntent)
			) && !(us.intent instanceof ChallengeCombatIntent);
		}
	}
	@Override
	public void renderExtra(UniScreen us, MyDraw d, int x, int y, int w, int h) {
		if (us.combat == null || us.combat.speedVoters == null) { return; }
		if (us.combat.speed == sp) {
			d.blit(indicator, MyDraw.TITLE, x + (w / 2) - indicator.srcWidth / 2, MyDraw.TOP_BAR_H);
		} else if (us.combat.speedVoters.containsValue(sp)) {
			d.blit(indicator, MyDraw.WIN_SHADOW, x + (w / 2) - indicator.srcWidth / 2, MyDraw.TOP_BAR_H);
		}
	}
	
	public boolean isToggle() { return true; }
	public boolean selected(UniScreen us) {
		if(us.combat.speedVoters == null)
			return us.combat.speed == sp;
		return us.combat.speedVoters.containsKey(us.g.playerID()) && us.combat.speedVoters.get(us.g.playerID()) == sp;
	}
	
	public Img icon(UniScreen us) { return sp.icon; }
	
	public String text(UniScreen us) { return ""; }
	
	public void click(Input in, UniScreen us) {
		if (us.combat.speed != CombatSpeed.STOP) {
			((CombatIntent) us.intent).prevSpeed = us.combat.speed;
		}
		if (isMultiplayer(us)) {
			us.combat.giveCommand(Client.msg("setCombatSpeed")
			.put("speed", sp.name())
			.put("voterID", us.g.playerID()));
		} else {
			us.combat.speed = sp;
		}
	}
	
	@Override
	public String hotkey(UniScreen us) {
		if(isMultiplayer(us))
			return null;
		// One pause key toggles the speed: while the combat runs it belongs to STOP, and while
		// stopped it belongs to the remembered prevSpeed, so pressing it twice resumes the earlier
		// speed.
		if(sp == CombatSpeed.STOP && us.combat.speed != CombatSpeed.STOP)
			return Keys.get("combat_pause", "SPACE");
		if(sp == ((CombatIntent)us.intent).prevSpeed && us.combat.speed == CombatSpeed.STOP)
			return Keys.get("combat_pause", "SPACE");
		return null;
	}

}
