/*
 * Handles the setup phase of a multiplayer campaign battle. A 30-second countdown runs while
 * placeShip, reserveShip, surrender and combatReady commands arrive through execCommand. update
 * counts down and sends this client's ready command once the countdown reaches zero. It leaves if
 * any side has surrendered, and otherwise calls start when every player-controlled side has sent
 * ready. start replaces this intent with a MultiplayerCampaignCombatIntent, gives tactical AI to
 * non-player sides and begins combat initialisation. If start is still blocked well past the
 * countdown, a resync request and error report go out once.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;

import org.json.JSONObject;

/** Intent for preparing for combat on the campaign map. */
public strictfp class MultiplayerCampaignCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, HasCombatInfo, HasStrategicScreen {
	/**
	 * Milliseconds, since update subtracts the tick's ms from it.
	 */
	public static final int COUNTDOWN_LENGTH = 30000;
	public StrategicScreen ss;
	public CombatInfo ci;
	public boolean spectate;
	public boolean first = true;
	public int countdownLeft = COUNTDOWN_LENGTH;
	/**
	 * Milliseconds spent after the countdown hit zero; compared against 8000 in update.
	 */
	public int countdownOverdue = 0;
	public boolean readySent;
	/**
	 * Index 0 is the attacker and 1 the defender, matching canStart. Set only by combatReady
	 * commands in execCommand.
	 */
	public boolean[] sideHasSentReady = new boolean[2];
	public boolean needResyncSent = false;
	/**
	 * Makes execCommand record startFrameNumber only the first time canStart becomes true.
	 */
	public boolean prevCanStart = false;

	public MultiplayerCampaignCombatSetupIntent(StrategicScreen ss, CombatInfo ci, boolean spectate) {
		this.ss = ss;
		this.ci = ci;
		this.spectate = spectate;
	}

	/**
	 * Only a player-controlled Empire that has not sent ready blocks the start. AI or non-Empire
	 * sides never wait.
	 */
	private boolean canStart() {
		FleetOwner f = ci.attacker(ss.w.map);
		if (f instanceof Empire && ((Empire) f).playerControlled && !sideHasSentReady[0]) {
			return false;
		}
		f = ci.defender(ss.w.map);
		if (f instanceof Empire && ((Empire) f).playerControlled && !sideHasSentReady[1]) {
			return false;
		}
		return true;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomToFit(in, us, 1);
			first = false;
		}
		ss.w.tick(ms, ss);
	}
	
	public void update(int ms) {
		UniScreen us = ss.combatUniScreen;
		
		if (us.g.s != us) { us.combat.sounds.clear(); }
		
		// The countdown is clamped at zero, and the whole tick counts as overdue on the tick it
		// reaches zero. For example, with 50 ms left and ms 80 the countdown becomes 0 and
		// countdownOverdue grows by 80.
		countdownLeft = StrictMath.max(0, countdownLeft - ms);
		if (countdownLeft == 0) {
			countdownOverdue += ms;
		}
		// Spectators never send ready, and readySent limits it to one command. The side index is
		// the position of mySide in the combat's side list.
		if (!spectate && countdownLeft == 0 && !readySent) {
			us.combat.giveCommand(Client.msg("combatReady").put("combatID", us.combat.conquestID).put("side", us.combat.sides.indexOf(us.mySide)));
			readySent = true;
		}
		
		// Surrender is checked before start, so a surrender during setup returns to the map
		// without starting the battle.
		if (canLeave(us)) {
			leave(us);
			return;
		}
		
		if (canStart()) {
			start(us);
			return;
		} else {
			// Fires at most once per setup, after more than 8000 ms overdue and only while the
			// world holds fewer than 10 queued frames. It sets both resync flags on the world.
			if (countdownOverdue > 8000 && !needResyncSent && ss.w.frameQueueSize() < 10) {
				String report = "Countdown overdue:\nreadySent " + readySent + "\nsideHasSentReady " + sideHasSentReady[0] + " " + sideHasSentReady[1] + "\nspectate " + spectate + "\nframeQueueSize " + ss.w.frameQueueSize() + "\naccumulatedMs " + ss.w.accumulatedMs;
				if (ss.w.player != null) {
					report += "\nplayer: " + ss.w.player.id + " " + ss.w.player.name + " " + ss.w.player.playerName;
				}
				report += "\nattacker: " + ci.attacker(ss.w.map).getName() + " , defender: " + ci.defender(ss.w.map).getName();
				us.g.reportError(report, null, null, false, true);
				us.g.sendMessage(Client.msg("needResync").put("subtype", "countdownOverdue").put("info", report));
				ss.w.needResyncSentOrReceived = true;
				ss.w.needResync = true;
				needResyncSent = true;				
			}
		}
	}
	
	/**
	 * Out-of-range sides are ignored. combatReady is checked against the two-entry ready array,
	 * the other commands against the combat's side count.
	 */
	public void execCommand(JSONObject cmd, long frameNumber) {
		String type = cmd.getString("type");
		if (type.equals("combatReady")) {
			int side = cmd.getInt("side");
			if (side >= 0 && side < sideHasSentReady.length) {
				sideHasSentReady[side] = true;
			}
		}
		
		if (type.equals("surrender")) {
			int side = cmd.getInt("side");
			if (isValidSide(side)) {
				ci.combat.sides.get(side).surrendered = true;
			}
		}

		// Pulls the ship out of reserve if it is there, then sets its position and flip. Its move
		// and flip targets are set to the same values, so no movement is pending, and the
		// placement is stored in lastPlaced fields. version is bumped even when the ship was
		// already active.
		if (type.equals("placeShip") && isValidSide(cmd.getInt("side"))) {
			Combat.Side s = ci.combat.sides.get(cmd.getInt("side"));
			Airship a = s.getShip(cmd.getString("ship"));
			if (a != null) {
				if (s.reserve.contains(a)) {
					s.reserve.remove(a);
					s.ships.add(a);
				}
				a.version++;
				a.setX(cmd.getDouble("x"));
				a.setY(cmd.getDouble("y"));
				a.moveTo = new Pt(a.getX(), a.getY());
				a.setFlipped(cmd.getBoolean("flipped"), ci.combat);
				a.flipTo =cmd.getBoolean("flipped");
				a.lastPlaced = new Pt(a.getX(), a.getY());
				a.lastPlacedFlipped = a.flipped;
				a.resetWeaponBarrels();
				a.resetTentacles();
			}
		}
		if (type.equals("reserveShip") && isValidSide(cmd.getInt("side"))) {
			Combat.Side s = ci.combat.sides.get(cmd.getInt("side"));
			Airship a = s.getShip(cmd.getString("ship"));
			// Only an active ship is moved to reserve; a repeated command for the same ship does
			// nothing.
			if (a != null && s.ships.contains(a)) {
				s.ships.remove(a);
				s.reserve.add(a);
			}
		}
		System.out.println("exec " + type + " canStart " + canStart());

		// The start frame comes from the command's frame number, taken the first time any command
		// leaves canStart true.
		if (canStart() && !prevCanStart) {
			ci.combat.startFrameNumber = frameNumber;
			prevCanStart = true;
		}
	}
	
	private boolean isValidSide(int side) {
		return side >= 0 && side < ci.combat.sides.size();
	}
	
	private boolean canLeave(UniScreen us) {
		for (Combat.Side s : us.combat.sides) {
			if (s.surrendered) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same leave steps as the combat intent's doLeave, except that it clears the world's
	 * setup-intent reference.
	 */
	public void leave(UniScreen us) {
		ss.w.multiplayerCampaignCombatSetupIntent = null;
		if (us.g.s == ss.combatUniScreen) {
			us.g.s = ss;
		}
		ss.w.immediatePostCombat();
		ss.postCombat();
	}
	
	/**
	 * The new combat intent is installed as us.intent first, because the cast at the end of this
	 * method relies on us.intent being that CombatIntent.
	 */
	public void start(UniScreen us) {		
		ss.w.multiplayerCampaignCombatSetupIntent = null;
		ss.w.frameAccumulatedMs = 0;
		ss.w.multiplayerCampaignCombatIntent = new MultiplayerCampaignCombatIntent(ss, ci, spectate);
		// Carries over whether the initial zoom already happened in setup.
		ss.w.multiplayerCampaignCombatIntent.first = first;
		us.intent = ss.w.multiplayerCampaignCombatIntent;
		
		FleetOwner attacker = ci.attacker(ss.w.map);
		if (!(attacker instanceof Empire) || !((Empire) attacker).playerControlled) {
			us.combat.sides.get(0).usingAI = true;
			// Same attacker surrender rule that update in the combat intent applies later.
			boolean doesSurrender = attacker instanceof Empire && ci.defendingLoc != null;
			for (Airship as : us.combat.sides.get(0).ships) {
				as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(0), us.combat.sides.get(1));
				as.ai.quality = ss.w.map.difficulty.enemyAI;
				as.ai.doesSurrender = doesSurrender;
			}
		}
		FleetOwner defender = ci.defender(ss.w.map);
		if (!(defender instanceof Empire) || !((Empire) defender).playerControlled) {
			us.combat.sides.get(1).usingAI = true;
			// A non-Empire defender never surrenders. An Empire defender gets a surrender factor
			// of 8 if it has more than one city and the location is not a city or is a town, and
			// 60 otherwise. For example, an empire with three cities defending a non-town city
			// gets 60, and an empire with one city always gets 60.
			boolean doesSurrender = false;
			int surrenderFactor = 8;
			if (defender instanceof Empire) {
				Empire de = (Empire) defender;
				doesSurrender = true;
				surrenderFactor =
					de.cities.size() > 1 && (!(ci.defendingLoc instanceof City) || ((City) ci.defendingLoc).isTown) ?
					8 : 60;
			}
			for (Airship as : us.combat.sides.get(1).ships) {
				as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(1), us.combat.sides.get(0));
				as.ai.quality = ss.w.map.difficulty.enemyAI;
				as.ai.doesSurrender = doesSurrender;
				as.ai.baseSurrenderFactor = surrenderFactor;
			}
		}
		
		us.tool = UniScreen.NAVIGATE;
		
		us.combat.partiallyRepairAllShips(false, false);

		us.combat.initWheelsLegsTentaclesAndBarrels();

		us.combat.physics = null;
		((CombatIntent) us.intent).initCombatProcess = new InitCombatProcess(us.combat);
	}

	/**
	 * Side 0 places in the left rectangle and side 1 in the right; any other index gets null.
	 */
	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) {
			case 0: return SingleCombatSetupIntent.LEFT_RECT;
			case 1: return SingleCombatSetupIntent.RIGHT_RECT;
			default: return null;
		}
	}

	@Override
	public boolean showOutside() {
		return false;
	}

	@Override
	public boolean showDecals() {
		return true;
	}

	@Override
	public boolean drawAsBlueprint() {
		return false;
	}

	@Override
	public boolean allowMultiSelect() {
		return true;
	}

	@Override
	public CombatInfo getCombatInfo() {
		return ci;
	}

	@Override
	public StrategicScreen getStrategicScreen() {
		return ss;
	}
}
