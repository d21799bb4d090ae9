/*
 * Each enum constant is one scripted challenge level: its constructor arguments fix its rules and
 * starting fleets, and its body keeps its own tutorial progress. The screen polls getEditorMessage
 * and getCombatMessage with the UniScreen and shows whatever TutorialMessage comes back, or
 * nothing on null. Button names come back through editorButtonPressed and combatButtonPressed,
 * which move private message indexes, and reset rewinds those indexes and the one-shot flags.
 * updateTypes must run before ships, enemies or editTypes are read, because update is what loads
 * the named ship files and resolves the module type names. Completion is stored in
 * AirshipGame.PREFS and read lazily once per constant.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Utils.Pair;

import java.io.File;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public enum Challenge {
	/**
	 * Constructor arguments in order: boarding enabled, budget, show edit-mode selectors, editable
	 * module type names, combat seed, add rocks, player ship placements, enemy placements, save a
	 * successful design. Here the level has no budget and no editable types, and it places "HMS
	 * Lion" at (-400, 200) against "Small Tower" at (200, 0).
	 */
	TOWER(false, 0, false, new String[0], 888, false, new Pair[] { new Pair(new Pt(-400, 200), "HMS Lion") }, new Pair[] { new Pair(new Pt(200, 0), "Small Tower") }, false) {
		// Latches remembering which scroll methods have already been reported, so each analytics
		// event fires once even though getCombatMessage is polled repeatedly.
		private boolean hasScrolledWithDrag, hasScrolledWithArrows;
		// The scroll checks run before the index test, so scrolling is reported both while the
		// intro is open and after it is dismissed. Once "OK" has been pressed, the method returns
		// null for the rest of the combat.
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (us.hasScrolledWithDrag && !hasScrolledWithDrag) {
				report("hasScrolledWithDrag");
				hasScrolledWithDrag = true;
			}
			if (us.hasScrolledWithArrows && !hasScrolledWithArrows) {
				report("hasScrolledWithArrows");
				hasScrolledWithArrows = true;
			}
			if (combatMessageIndex == 0) {
				return new TutorialMessage("TOWER_combatIntro", "OK");
			}
			return null;
		}

		private int editorMessageIndex = 0;
		// A pathing warning takes priority over every walkthrough page. Otherwise
		// editorMessageIndex picks one of nine pages, 0 to 8; for example, three "Next" presses
		// from the start give index 3, the PROPELLER page with speed highlighted.
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			if (!us.standaloneEditShip.isPathingFullyConnected()) {
				return new TutorialMessage("c_moduleUnreachable");
			}
			switch (editorMessageIndex) {
				case 0:
					return new TutorialMessage("TOWER_editorIntro", "Next");
				case 1:
					return new TutorialMessage("TOWER_editorIntro2", "Prev", "Next");
				case 2:
					return new TutorialMessage("TOWER_SUSPENDIUM_CHAMBER", "Prev", "Next").highlightModule(ModuleType.ofName("SUSPENDIUM_CHAMBER")).highlightServiceCeiling();
				case 3:
					return new TutorialMessage("TOWER_PROPELLER", "Prev", "Next").highlightModule(ModuleType.ofName("PROPELLER")).highlightSpeed();
				case 4:
					return new TutorialMessage("TOWER_COAL_STORE", "Prev", "Next").highlightModule(ModuleType.ofName("COAL_STORE")).highlightCoal();
				case 5:
					return new TutorialMessage("TOWER_CANNON", "Prev", "Next").highlightModule(ModuleType.ofName("CANNON"));
				case 6:
					return new TutorialMessage("TOWER_AMMO", "Prev", "Next").highlightModule(ModuleType.ofName("AMMO")).highlightAmmo();
				case 7:
					return new TutorialMessage("TOWER_QUARTERS", "Prev", "Next").highlightModule(ModuleType.ofName("QUARTERS")).highlightCrewInfo();
				case 8:
					return new TutorialMessage("TOWER_editorOutro", "Prev", "Start");
				// Any index outside 0 to 8 shows nothing. "Start" is not counted by
				// editorButtonPressed, so the outro stays at index 8.
				default:
					return null;
			}
		}

		// The retry flag is ignored; both walkthroughs restart from their first message.
		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		// Only "OK" advances the combat walkthrough; any other name leaves it unchanged.
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		// "Next" and "Prev" step through the editor pages by one; "Start" and any other name
		// change nothing.
		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * Only CANNON is editable; "HMS Bear" at (-200, 0) faces "Small Tower" at (100, 0).
	 */
	ADD_GUNS(false, 0, false, new String[] { "CANNON" }, 4488, false, new Pair[] { new Pair(new Pt(-200, 0), "HMS Bear") }, new Pair[] { new Pair(new Pt(100, 0), "Small Tower") }, false) {
		// One-shot analytics latches; reset clears all of them, so each event can fire once per
		// attempt.
		private boolean cannonPlacementSuccess, cannonPlacementMistake, cannonPlacementMistakeCorrected, moveSelected, goDownReminded;
		
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			// On the first poll after reset, the palette is narrowed to the BASIC category;
			// clearing inited in reset makes this happen again on a retry.
			if (!inited) {
				us.panel(EditPalettePanel.class).openCategories.clear();
				us.panel(EditPalettePanel.class).openCategories.add(ModuleCategory.ofName("BASIC"));
				inited = true;
			}
			if (combatMessageIndex == 0) {
				return new TutorialMessage("ADD_GUNS_combatIntro", "OK").highlightMoveButton().highlightMoveTo(new Pt(-200, 300), false);
			}
			Combat c = us.combat;
			// Reported the first time the active tool is a MoveCommandTool, which is checked only
			// after the intro has been dismissed.
			if (!moveSelected && us.tool instanceof MoveCommandTool) {
				report("moveSelected");
				moveSelected = true;
			}
			// The empty check guards get(0). While the first player ship's y is under 200,
			// guidance stays on screen without pausing: the intro until c.time reaches 20000, then
			// ADD_GUNS_goDown.
			if (!c.sides.get(0).ships.isEmpty() && c.sides.get(0).ships.get(0).getY() < 200) {
				if (c.time < 20000) {
					return new TutorialMessage("ADD_GUNS_combatIntro").dontPauseCombat().highlightMoveButton();
				} else {
					if (!goDownReminded) {
						report("goDownReminded");
						goDownReminded = true;
					}
					return new TutorialMessage("ADD_GUNS_goDown").dontPauseCombat();
				}
			}
			return null;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			// A disconnected ship is checked before an unreachable one. Both count as the same
			// placement mistake, and both point the player at the remove button.
			if (!us.standaloneEditShip.isFullyConnected()) {
				if (!cannonPlacementMistake) {
					report("cannonPlacementMistake");
					cannonPlacementMistake = true;
				}
				return new TutorialMessage("ADD_GUNS_cannonDisconnect").highlightRemoveButton();
			} else if (!us.standaloneEditShip.isPathingFullyConnected()) {
				if (!cannonPlacementMistake) {
					report("cannonPlacementMistake");
					cannonPlacementMistake = true;
				}
				return new TutorialMessage("ADD_GUNS_cannonUnreachable").highlightRemoveButton();
			} else {
				// The correction event needs an earlier mistake in this attempt, so it only marks
				// a real recovery. Success is recorded separately once any CANNON is present on a
				// valid ship.
				if (cannonPlacementMistake && !cannonPlacementMistakeCorrected) {
					report("cannonPlacementMistakeCorrected");
					cannonPlacementMistakeCorrected = true;
				}
				if (!cannonPlacementSuccess && us.standaloneEditShip.hasModuleTypeAny(ModuleType.ofName("CANNON"))) {
					report("cannonPlacementSuccess");
					cannonPlacementSuccess = true;
				}
			}
			if (!us.standaloneEditShip.isPathingFullyConnected()) {
				return new TutorialMessage("c_moduleUnreachable").highlightRemoveButton();
			}
			switch (editorMessageIndex) {
				case 0:
					return new TutorialMessage("ADD_GUNS_editorIntro", "Next");
				case 1:
					return new TutorialMessage("ADD_GUNS_FIRE_POINT", "Prev", "Next").highlightModule(ModuleType.ofName("FIRE_POINT")).highlightWater();
				case 2:
					return new TutorialMessage("ADD_GUNS_editorOutro", "Prev", "Start");
				default:
					return null;
			}
		}
		
		// The ship is ready only once it holds a CANNON module; a ship with no modules returns
		// false.
		@Override public boolean checkEditShipReady(Airship b) {
			for (Module m : b.modules) {
				if (m.type == ModuleType.ofName("CANNON")) {
					return true;
				}
			}
			return false;
		}

		@Override public void reset(boolean retry) {
			cannonPlacementSuccess = false;
			cannonPlacementMistake = false;
			cannonPlacementMistakeCorrected = false;
			moveSelected = false;
			goDownReminded = false;
			editorMessageIndex = 0;
			combatMessageIndex = 0;
			inited = false;
		}

		private int combatMessageIndex = 0;
		private boolean inited = false;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * "HMS Leopard" at (-250, 200) faces "Radiant Fortress" at (150, 0), with nothing to edit.
	 */
	FIRING_ARCS(false, 0, false, new String[0], 138, false, new Pair[] { new Pair(new Pt(-250, 200), "HMS Leopard") }, new Pair[] { new Pair(new Pt(150, 0), "Radiant Fortress") }, false) {
		private boolean collisionMessage, flipMessage, arcsMessage, correctPositioning, firingArcGoodPosition;
		
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("FIRING_ARCS_combatIntro", "OK").highlightMoveButton().highlightMoveTo(new Pt(450, 250), true);
			}
			Combat c = us.combat;
			// For the first 3000 of combat time, every enemy module's shootAccumulator is zeroed
			// on each poll. Because the intro returns earlier, this only happens once "OK" has
			// been pressed.
			if (c.time < 3000) {
				for (Airship b : c.sides.get(1).ships) {
					for (Module m : b.modules) {
						m.shootAccumulator = 0;
					}
				}
			}
			if (!c.sides.get(0).ships.isEmpty() && !c.sides.get(1).ships.isEmpty()) {
				Airship me = c.sides.get(0).ships.get(0);
				Airship en = c.sides.get(1).ships.get(0);
				// Correct positioning means the player ship is more than 60 right of the enemy, is
				// flipped, and has at least one CANNON with a valid target; it is reported once.
				if (!correctPositioning && me.getX() > en.getX() + 60 && me.flipped) {
					boolean oneCannonWithValidTarget = false;
					for (Module m : me.modules) {
						if (m.type == ModuleType.ofName("CANNON") && !m.noValidTarget) {
							oneCannonWithValidTarget = true;
						}
					}
					if (oneCannonWithValidTarget) {
						report("correctPositioning");
						correctPositioning = true;
					}
				}
				// The hints are tried in priority order: a collision warning while braking and
				// able to fly, then the flip hint once past the enemy by 60 after time 5000 and
				// neither flipped nor flipping, then the firing-arc checks.
				if (me.hasBraked > 0 && me.canFly()) {
					if (!collisionMessage) {
						report("collisionMessage");
						collisionMessage = true;
					}					
					return new TutorialMessage("FIRING_ARCS_collision").dontPauseCombat();
				} else if (me.getX() > en.getX() + 60 && c.time > 5000 && !me.flipped && !me.flipTo) {
					if (!flipMessage) {
						report("flipMessage");
						flipMessage = true;
					}
					return new TutorialMessage("FIRING_ARCS_flip").dontPauseCombat();
				} else if (c.time > 20000 || me.getX() > en.getX() + 80) {
					boolean hasFiringArcProblem = false;
					for (Module m : me.modules) {
						if (m.type == ModuleType.ofName("CANNON") && m.noValidTarget) {
							hasFiringArcProblem = true;
							break;
						}
					}
					if (hasFiringArcProblem) {
						// A zero value means no arc problem is being timed. For example, a problem
						// first seen at time 21000 shows FIRING_ARCS_arcs from polls after 24500,
						// and any poll where every cannon has a target restarts the wait.
						if (firingArcProblemStart == 0) {
							firingArcProblemStart = c.time;
						} else if (c.time - firingArcProblemStart > 3500) {
							if (!arcsMessage) {
								report("arcsMessage");
								arcsMessage = true;
							}
							return new TutorialMessage("FIRING_ARCS_arcs").dontPauseCombat();
						}
					} else {
						firingArcProblemStart = 0;
					}
					// The good-position message is reached even while an arc problem is still
					// inside its 3500 grace period.
					if (me.getX() > en.getX() + 80) {
						if (!firingArcGoodPosition) {
							report("firingArcGoodPosition");
							firingArcGoodPosition = true;
						}
						return new TutorialMessage("FIRING_ARCS_goodPosition").dontPauseCombat();
					}
				}
				// When no other hint applies and both sides still have ships, the intro stays up
				// without pausing.
				return new TutorialMessage("FIRING_ARCS_combatIntro").dontPauseCombat().highlightMoveButton();
			}
			// The method returns null once either side has no ships left.
			return null;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			switch (editorMessageIndex) {
				case 0:
					return new TutorialMessage("FIRING_ARCS_editorIntro", "Next");
				case 1:
					return new TutorialMessage("FIRING_ARCS_REPAIR_BAY", "Prev", "Next").highlightModule(ModuleType.ofName("REPAIR_BAY")).highlightRepairSupplies();
				case 2:
					return new TutorialMessage("FIRING_ARCS_editorOutro", "Prev", "Start");
				default:
					return null;
			}
		}

		@Override public void reset(boolean retry) {
			collisionMessage = false;
			flipMessage = false;
			arcsMessage = false;
			correctPositioning = false;
			firingArcGoodPosition = false;
			editorMessageIndex = 0;
			combatMessageIndex = 0;
			firingArcProblemStart = 0;
		}

		private int combatMessageIndex = 0;
		private int firingArcProblemStart = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * Edit-mode selectors and rocks are on, and "HMS Tiger" starts far left at (-1440, 120)
	 * against "Grey Pillar" at (400, 0).
	 */
	UPARMOUR(false, 0, true, new String[0], 93193, true, new Pair[] { new Pair(new Pt(-1440, 120), "HMS Tiger") }, new Pair[] { new Pair(new Pt(400, 0), "Grey Pillar") }, false) {
		private boolean closeEnough, closerYetMessage;
		
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("UPARMOUR_combatIntro", "OK").highlightMoveTo(new Pt(100, 300), false);
			}
			Combat c = us.combat;
			// Latched the first time the first player ship's x reaches -50; after that, the intro
			// guidance at the next check stops.
			if (!closeEnough && !c.sides.get(0).ships.isEmpty() && c.sides.get(0).ships.get(0).getX() >= -50) {
				report("closeEnough");
				closeEnough = true;
			}
			// The closer-yet message is checked before the latch and uses the live position. After
			// time 15000, a ship left of -50 gets it even if it was close enough earlier.
			if (c.time > 15000 && !c.sides.get(0).ships.isEmpty() && c.sides.get(0).ships.get(0).getX() < -50) {
				if (!closerYetMessage) {
					report("closerYetMessage");
					closerYetMessage = true;
				}
				return new TutorialMessage("UPARMOUR_closer_yet").highlightMoveTo(new Pt(100, 300), false).dontPauseCombat();
			}
			if (!closeEnough) {
				return new TutorialMessage("UPARMOUR_combatIntro").highlightMoveTo(new Pt(100, 300), false).dontPauseCombat();
			}
			// This reuses the FIRING_ARCS good-position message for as long as the ship stays at
			// or right of -50.
			if (!c.sides.get(0).ships.isEmpty() && c.sides.get(0).ships.get(0).getX() >= -50) {
				return new TutorialMessage("FIRING_ARCS_goodPosition").dontPauseCombat();
			}
			return null;
		}
		
		// The ship is ready unless the armour type that EditPalettePanel guesses from it is named
		// LT_WOOD.
		@Override public boolean checkEditShipReady(Airship b) {
			return !EditPalettePanel.guessArmourType(b).name.equals("LT_WOOD");
		}

		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			// The cast requires the editor to have been opened with a ChallengeEditShipIntent; any
			// other intent throws ClassCastException.
			ChallengeEditShipIntent esi = (ChallengeEditShipIntent) us.intent;
			// The message depends only on the current edit mode: in ARMOUR mode the outro offers
			// "Start", otherwise the intro highlights the ARMOUR selector.
			if (esi.mode == EditMode.ARMOUR) {
				return new TutorialMessage("UPARMOUR_editorOutro", "Start");
			}
			return new TutorialMessage("UPARMOUR_editorIntro").highlightEditMode(EditMode.ARMOUR);
		}

		@Override public void reset(boolean retry) {
			closeEnough = false;
			closerYetMessage = false;
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int editorMessageIndex = 0;
		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * This level has a budget of 900 and three editable weapon types; "HMS Porcupine" faces
	 * "Intruder".
	 */
	CHOOSE_YOUR_WEAPON(false, 900, true, new String[] { "CANNON", "RIFLE", "GRENADES" }, 191, false, new Pair[] { new Pair(new Pt(-200, 100), "HMS Porcupine") }, new Pair[] { new Pair(new Pt(200, 0), "Intruder") }, false) {
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("CHOOSE_YOUR_WEAPON_combatIntro", "OK");
			}
			Combat c = us.combat;
			// After time 20000, any player weapon without a valid target switches the hint to the
			// arcs message. Otherwise the intro remains visible without pausing, so this method
			// never returns null after the intro.
			if (c.time > 20000 && !c.sides.get(0).ships.isEmpty()) {
				for (Module m : c.sides.get(0).ships.get(0).modules) {
					if (m.type.isWeapon() && m.noValidTarget) {
						return new TutorialMessage("CHOOSE_YOUR_WEAPON_arcs").dontPauseCombat();
					}
				}
			}
			return new TutorialMessage("CHOOSE_YOUR_WEAPON_combatIntro").dontPauseCombat();
		}
		
		// The ship is ready once it holds at least one module whose type is a weapon.
		@Override public boolean checkEditShipReady(Airship b) {
			for (Module m : b.modules) {
				if (m.type.isWeapon()) {
					return true;
				}
			}
			return false;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			switch (editorMessageIndex) {
				case 0: return new TutorialMessage("CHOOSE_YOUR_WEAPON_editorIntro", "Next");
				// The last editor page highlights the budget before "Start".
				case 1: return new TutorialMessage("CHOOSE_YOUR_WEAPON_editorOutro", "Prev", "Start").highlightBudget();
				default: return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * This level has a budget of 850 and five editable weapon types. The SMALL_TRACKS page below
	 * highlights that module in the palette.
	 */
	LANDSHIP(false, 850, true, new String[] { "CANNON", "RIFLE", "GRENADES", "FLAK_CANNON", "DORSAL_TURRET" }, 8888, false, new Pair[] { new Pair(new Pt(-200, 100), "HMS Lancer") }, new Pair[] { new Pair(new Pt(200, 0), "Raider") }, false) {
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("LANDSHIP_combatIntro", "OK");
			}
			return null;
		}
		
		@Override public boolean checkEditShipReady(Airship b) {
			for (Module m : b.modules) {
				if (m.type.isWeapon()) {
					return true;
				}
			}
			return false;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			switch (editorMessageIndex) {
				case 0: return new TutorialMessage("LANDSHIP_editorIntro", "Next");
				case 1: return new TutorialMessage("LANDSHIP_SMALL_TRACKS", "Prev", "Next").highlightModule(ModuleType.ofName("SMALL_TRACKS"));
				case 2: return new TutorialMessage("LANDSHIP_editorOutro", "Prev", "Start");
				default: return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * Three separate "HMS Leopard" placements face "Wastrel" and "Attacker"; each placement gets
	 * its own loaded Airship.
	 */
	MULTISHIP(false, 0, false, new String[0], 7738, false, new Pair[] { new Pair(new Pt(-600, 150), "HMS Leopard"), new Pair(new Pt(-200, 200), "HMS Leopard"), new Pair(new Pt(-400, 100), "HMS Leopard") }, new Pair[] { new Pair(new Pt(150, 100), "Wastrel"), new Pair(new Pt(350, 200), "Attacker") }, false) {
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("MULTISHIP_combatIntro", "OK");
			}
			// After "OK", the intro stays on screen for the whole combat without pausing.
			return new TutorialMessage("MULTISHIP_combatIntro").dontPauseCombat();
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			switch (editorMessageIndex) {
				case 0:
					return new TutorialMessage("MULTISHIP_editorIntro", "Next");
				case 1:
					return new TutorialMessage("MULTISHIP_editorOutro", "Prev", "Start");
				default:
					return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return false; }
	},
	/**
	 * This is the widest editable set yet, with a budget of 1600. A successful design is flagged
	 * for saving.
	 */
	DESIGN(false, 1600, true, new String[] {
		"AMMO", "BRIDGE", "FLAK_CANNON", "DORSAL_TURRET", "CANNON", "FLIPPED_CANNON",
		"RIFLE", "FLIPPED_RIFLE", "COAL_STORE", "CORRIDOR", "FIRE_POINT", "GRENADES",
		"FLIPPED_GRENADES", "HATCH", "PROPELLER", "FLIPPED_PROPELLER", "QUARTERS",
		"REPAIR_BAY", "SUSPENDIUM_CHAMBER"
	}, 433, false, new Pair[] { new Pair(new Pt(-300, 100), "HMS Dragon") }, new Pair[] { new Pair(new Pt(150, 100), "Wastrel"), new Pair(new Pt(350, 200), "Attacker") }, true) {
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("DESIGN_combatIntro", "OK");
			}
			return null;
		}
		
		@Override public boolean checkEditShipReady(Airship b) {
			for (Module m : b.modules) {
				if (m.type.isWeapon()) {
					return true;
				}
			}
			return false;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			// Reachability is checked first. Then a ship with one to three weapons gets
			// DESIGN_moreGuns, which has no button; for example, two cannons show moreGuns, and
			// adding two more brings back the intro with "Start".
			if (!us.standaloneEditShip.isPathingFullyConnected()) {
				return new TutorialMessage("c_moduleUnreachable2");
			}
			int nWeapons = 0;
			for (Module m : us.standaloneEditShip.modules) {
				if (m.type.isWeapon()) {
					nWeapons++;
				}
			}
			if (nWeapons > 0 && nWeapons < 4) {
				return new TutorialMessage("DESIGN_moreGuns");
			}
			switch (editorMessageIndex) {
				case 0: return new TutorialMessage("DESIGN_editorIntro", "Start");
				default: return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return true; }
	},
	/**
	 * Boarding is enabled with a budget of 750, and BARRACKS is the only troop module in the
	 * editable set.
	 */
	BOARDING(true, 750, true, new String[] {
		"BRIDGE", "BARRACKS", "COAL_STORE", "CORRIDOR", "FIRE_POINT",
		"HATCH", "PROPELLER", "QUARTERS", "REPAIR_BAY", "SUSPENDIUM_CHAMBER"
	}, 19, false, new Pair[] { new Pair(new Pt(-200, 100), "HMS Tesseract") }, new Pair[] { new Pair(new Pt(150, 100), "Intruder") }, true) {
		private boolean inited = false;
		private boolean boardCommandGiven = false;
		
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			// Unlike FIRING_ARCS, the enemy shootAccumulator is zeroed before the intro check, so
			// the hold also applies while the intro is still open.
			if (us.combat.time < 3000) {
				for (Airship b : us.combat.sides.get(1).ships) {
					for (Module m : b.modules) {
						m.shootAccumulator = 0;
					}
				}
			}
			if (combatMessageIndex == 0) {
				return new TutorialMessage("BOARDING_combatIntro", "OK").highlightBoardButton();
			}
			if (!us.combat.sides.get(0).ships.isEmpty() && !us.combat.sides.get(1).ships.isEmpty()) {
				Airship me = us.combat.sides.get(0).ships.get(0);
				Airship you = us.combat.sides.get(1).ships.get(0);
				// Latched once the player ship's board target is the first enemy ship; it stays
				// set until reset even if that target later changes.
				if (me.board == you) {
					boardCommandGiven = true;
				}
				if (!boardCommandGiven) {
					return new TutorialMessage("BOARDING_combatIntro").dontPauseCombat();
				}
				// After the board order, the move hint appears whenever the ship reports it is
				// ready for a command; otherwise nothing is shown.
				if (boardCommandGiven && me.readyForCommand()) {
					return new TutorialMessage("BOARDING_nowMove").dontPauseCombat().highlightMoveButton();
				}
			}
			return null;
		}
		
		// The ship is ready only once it holds a BARRACKS module.
		@Override public boolean checkEditShipReady(Airship b) {
			for (Module m : b.modules) {
				if (m.type == ModuleType.ofName("BARRACKS")) {
					return true;
				}
			}
			return false;
		}
		
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			// On the first editor poll after reset, the palette is narrowed to the BASIC and
			// TROOPS categories.
			if (!inited) {
				us.panel(EditPalettePanel.class).openCategories.clear();
				us.panel(EditPalettePanel.class).openCategories.add(ModuleCategory.ofName("BASIC"));
				us.panel(EditPalettePanel.class).openCategories.add(ModuleCategory.ofName("TROOPS"));
				inited = true;
			}
			if (!us.standaloneEditShip.isPathingFullyConnected()) {
				return new TutorialMessage("c_moduleUnreachable2");
			}
			switch (editorMessageIndex) {
				case 0: return new TutorialMessage("BOARDING_editorIntro", "Next");
				case 1: return new TutorialMessage("BOARDING_editorOutro", "Prev", "Start");
				default: return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
			inited = false;
			boardCommandGiven = false;
		}

		private int editorMessageIndex = 0;
		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return true; }
	},
	/**
	 * This level has boarding, a budget of 2000 and the largest editable set; "HMS Phalanx" faces
	 * "Invader", and the winning design is flagged for saving.
	 */
	FINAL_TEST(true, 2000, true, new String[] {
		"AMMO", "BRIDGE", "FLAK_CANNON", "DORSAL_TURRET", "BARRACKS", "CANNON", "RIFLE", "GRENADES",
		"FLIPPED_CANNON", "FLIPPED_RIFLE", "FLIPPED_GRENADES", "SMALL_KEEL", "LARGE_KEEL", "CROWS_NEST",
		"COAL_STORE", "CORRIDOR", "FIRE_POINT", "HATCH", "PROPELLER", "QUARTERS", "REPAIR_BAY", "SUSPENDIUM_CHAMBER"
	}, 90, false, new Pair[] { new Pair(new Pt(-400, 100), "HMS Phalanx") }, new Pair[] { new Pair(new Pt(150, 100), "Invader") }, true) {
		
		@Override public TutorialMessage getCombatMessage(UniScreen us) {
			if (combatMessageIndex == 0) {
				return new TutorialMessage("FINAL_TEST_combatIntro", "OK");
			}
			return null;
		}

		private int editorMessageIndex = 0;
		@Override public TutorialMessage getEditorMessage(UniScreen us) {
			if (!us.standaloneEditShip.isPathingFullyConnected()) {
				return new TutorialMessage("c_moduleUnreachable2");
			}
			switch (editorMessageIndex) {
				case 0: return new TutorialMessage("FINAL_TEST_editorIntro", "Start");
				default: return null;
			}
		}

		@Override public void reset(boolean retry) {
			editorMessageIndex = 0;
			combatMessageIndex = 0;
		}

		private int combatMessageIndex = 0;
		
		@Override public void combatButtonPressed(String name) {
			if (name.equals("OK")) { combatMessageIndex++; }
		}

		@Override public void editorButtonPressed(String name) {
			if (name.equals("Next")) { editorMessageIndex++; }
			if (name.equals("Prev")) { editorMessageIndex--; }			
		}
		
		@Override public boolean canSelectModulesAndDecals() { return true; }
	};
						  
	public boolean boardEnabled;
	public boolean hasEditorIntro2;
	public int budget;
	public boolean showEditModeSelectors;
	public HashSet<ModuleType> editTypes = new HashSet<ModuleType>();
	public long combatSeed;
	public boolean addRocks;
	/**
	 * Both placement arrays stay null until update runs. A slot stays null if its ship file failed
	 * to load.
	 */
	public Pair<Pt, Airship>[] ships;
	public Pair<Pt, Airship>[] enemies;
	private final Pair<Pt, String>[] shipNames;
	private final Pair<Pt, String>[] enemyNames;
	private final String[] editTypeNames;
	public boolean saveSuccessfulDesign;
	
	/**
	 * completed caches the stored flag; completedLoaded records that the preference has already
	 * been read.
	 */
	private boolean completed, completedLoaded;
	
	/**
	 * Ships and types are only loaded when no mods are enabled; otherwise every constant keeps
	 * whatever it already held.
	 */
	public static void updateTypes() {
		if (Mod.getEnabledMods().isEmpty()) {
			for (Challenge c : values()) {
				c.update();
			}
		}
	}
	
	/**
	 * The first call reads the stored flag; later calls use the cached value.
	 */
	public boolean isCompleted() {
		loadCompleted();
		return completed;
	}
	
	/**
	 * This writes only on the first false-to-true change, under a key such as "challenge_TOWER",
	 * so repeated wins do not rewrite the preference.
	 */
	public void complete() {
		if (!completed) {
			completed = true;
			AirshipGame.PREFS.putBoolean("challenge_" + name(), completed);
		}
	}
	
	private void loadCompleted() {
		if (!completedLoaded) {
			completed = AirshipGame.PREFS.getBoolean("challenge_" + name(), false);
			completedLoaded = true;
		}
	}
	
	public abstract TutorialMessage getCombatMessage(UniScreen us);
	public abstract TutorialMessage getEditorMessage(UniScreen us);
	public abstract void reset(boolean retry);
	public abstract void combatButtonPressed(String name);
	public abstract void editorButtonPressed(String name);
	/**
	 * Levels that do not override this accept any ship.
	 */
	public boolean checkEditShipReady(Airship b) { return true; }
	public abstract boolean canSelectModulesAndDecals();
	
	/**
	 * The constructor only stores the names and settings; no files are read while the enum is
	 * initialised.
	 */
	Challenge(boolean boardEnabled, int budget, boolean showEditModeSelectors, String[] editTypeNames, long combatSeed, boolean addRocks, Pair<Pt, String>[] ships, Pair<Pt, String>[] enemies, boolean saveSuccessfulDesign) {
		this.boardEnabled = boardEnabled;
		this.budget = budget;
		this.showEditModeSelectors = showEditModeSelectors;
		this.editTypeNames = editTypeNames;
		this.combatSeed = combatSeed;
		this.addRocks = addRocks;
		shipNames = ships;
		enemyNames = enemies;
		this.saveSuccessfulDesign = saveSuccessfulDesign;
	}
	
	/**
	 * The arrays are rebuilt at the sizes of the name arrays. Each entry is read as UTF-8 JSON
	 * from data/challengeShips/<name>.json under the static game directory, turned into an Airship
	 * and repaired.
	 */
	private void update() {
		this.enemies = new Pair[enemyNames.length];
		this.ships = new Pair[shipNames.length];
		for (int i = 0; i < shipNames.length; i++) {
			Pair<Pt, String> shipEntry = shipNames[i];
			try {
				File f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "challengeShips"), shipEntry.b + ".json");
				Airship ship = new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8")));
				ship.repair();
				this.ships[i] = new Pair(shipEntry.a, ship);
			} catch (Exception e) {
				AirshipGame.instance.reportError("Unable to load challenge ship.", e, null, true);
			}
		}
		for (int i = 0; i < enemyNames.length; i++) {
			Pair<Pt, String> enemyEntry = enemyNames[i];
			try {
				File f = new File(new File(new File(AGame.getStaticGameDirectory(), "data"), "challengeShips"), enemyEntry.b + ".json");
				Airship enemyShip = new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8")));
				enemyShip.repair();
				this.enemies[i] = new Pair(enemyEntry.a, enemyShip);
			} catch (Exception e) {
				AirshipGame.instance.reportError("Unable to load challenge ship.", e, null, true);
			}
		}
		// editTypes is cleared first so that calling update more than once does not pile up stale
		// types.
		editTypes.clear();
		for (String n : editTypeNames) {
			editTypes.add(ModuleType.ofName(n));
		}
	}
	
	/**
	 * Sends the event name together with this challenge constant to Analytics.report.
	 */
	public void report(String type) {
		Analytics.report(type, this);
	}
}
