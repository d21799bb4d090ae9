/*
 * Base for screen intents that run a battle: tick first advances any init process, then lazily
 * creates achievements and a performance report, ticks achievements for the player's side unless a
 * cheat command was used, and steps the simulation. Placement is limited to one fixed rectangle,
 * and leaving reports performance before the subclass's doLeave runs.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public abstract strictfp class CombatIntent implements UniScreen.Intent, RestrictsShipPlacement {
	public static final Rect2D RECT = new Rect2D(-3200, -1088, 3200, 1728);
	public static final int TICK_LENGTH = 16;
	public CombatSpeed prevSpeed = CombatSpeed.NORMAL;
	public int time = 0;
	public int accumulatedTime = 0;
	public ArrayList<CombatAchievement> achievements;
	public PerfReport perfRep;
	public InitCombatProcess initCombatProcess;

	public boolean isBlocked() {
		return false;
	}

	public boolean spectate() {
		return false;
	}

	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) { return RECT; }

	/**
	 * While an init process exists it takes the whole tick and publishes its progress; the tick on
	 * which it finishes is also taken, so combat starts on the next one.
	 */
	public boolean runInitProcess(UniScreen us) {
		if (initCombatProcess != null) {
			GenericProgress p = initCombatProcess.tick();
			if (!p.done) {
				us.genericProgress = p;
			} else {
				initCombatProcess = null;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (runInitProcess(us)) { return; }
		if (isBlocked()) { return; }
		if (achievements == null) {
			achievements = CombatAchievement.get();
		}
		if (achievements != null && us.mySide != null && !us.combat.usedCheatCommand) {
			for (CombatAchievement a : achievements) {
				a.tick(us.combat, us.mySide);
			}
		}
		if (perfRep == null) {
			perfRep = new PerfReport(us.combat, in.mode());
		}
		combatTick(in, ms, us);
	}
	
	public void combatTick(Input in, int ms, UniScreen us) {
		// Speed repeats the fixed-step loop mult times with time divided by div; e.g. ms 34 with
		// mult 1 and div 1 adds 34, runs two 16-unit steps and carries 2 to the next frame.
		for (int iter = 0; iter < us.combat.speed.mult; iter++) {
			time += ms / us.combat.speed.div;
			accumulatedTime += ms / us.combat.speed.div;
			while (accumulatedTime >= TICK_LENGTH / us.combat.speed.div) {
				us.combat.tick(TICK_LENGTH / us.combat.speed.div, us.mySide, us.getTimeOfDay().effect.lightning, us.combat.speed.mult);
				accumulatedTime -= TICK_LENGTH / us.combat.speed.div;
			}
		}
		
		// A lost connection shows an error and sends the game to the multiplayer menu.
		if (us.combat.connectionLost()) {
			us.g.showError(Lang._t("Connection_lost"));
			us.g.s = new MainMenu(us.g, MainMenu.Submenu.MULTIPLAYER);
		}
	}
	
	public void leave(UniScreen us) {
		us.g.reportPerformance(perfRep, us.combat.recording);
		doLeave(us);
	}
	
	public abstract void doLeave(UniScreen us);

	@Override
	public boolean drawAsBlueprint() {
		return false;
	}
	
	public boolean allowMultiSelect() {
		return true;
	}
}
