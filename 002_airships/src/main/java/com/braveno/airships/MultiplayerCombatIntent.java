/*
 * Runs a networked combat screen. Each tick first checks the connection: if it is lost mid-fight,
 * the code tries a full reconnect, saves the recording and opens a resume screen, or else returns
 * to the main menu with an error. While connected it runs the base tick, and once a desync is
 * confirmed it saves the recording and opens a resume screen. Leaving awards achievements for a
 * win and then goes to the meta lobby or the multiplayer menu.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.IOException;

public strictfp class MultiplayerCombatIntent extends CombatIntent {
	public final boolean returnToMetaLobbyScreen;
	
	public MultiplayerCombatIntent(boolean returnToMetaLobbyScreen) {
		this.returnToMetaLobbyScreen = returnToMetaLobbyScreen;
	}
	
	@Override public void doLeave(UniScreen us) {
		if (us.mySide != null && us.combat.won(us.mySide)) {
			Achievement.achieve(Achievement.MULTIPLAYER);
			if (us.combat.pointsLimit == 200) { Achievement.achieve(Achievement.MULTIPLAYER_200); }
		}
		if (returnToMetaLobbyScreen) {
			us.g.s = new MetaLobbyScreen(us.g, null);
			us.g.sendMessage(Client.msg("changeChannel").put("id", 0));
			us.g.helloSent = false;
		} else {
			us.g.s = new MainMenu(us.g, MainMenu.Submenu.MULTIPLAYER);
		}
	}
	
	@Override public void tick(Input in, int ms, UniScreen us) {
		if (!us.g.isConnected() && !us.combat.isFinished()) {
			// The player ID is read before reconnecting, and this earlier ID is the one handed to
			// the resume screen.
			int oldID = us.g.playerID();
			if (us.g.completelyReconnectClient()) {
				try {
					us.combat.saveRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
				us.g.s = new ResumeScreen(us.g, us, oldID, true, 1, us.combat.combatName);
			} else {
				us.g.s = new MainMenu(us.g, MainMenu.Submenu.MAIN);
				us.g.showError(Lang._t("Connection_lost"));
			}
			return;
		}
		
		super.tick(in, ms, us);
		if (us.combat.desyncConfirmed) {
			try {
				us.combat.saveRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
			us.g.s = new ResumeScreen(us.g, us, us.g.playerID(), false, 0, us.combat.combatName);
		}
	}
	
	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
}
