/*
 * Base for ship-editing intents: keeps the edit mode, module and decal selections, disabled techs
 * and an undo/redo history of ship clones. currentShipCopy holds a snapshot of the ship before the
 * next edit; modified pushes it onto the undo list and takes a fresh clone, while undo, redo and
 * setShip replace it. tick prunes stale selections, autosaves every 20 seconds to one of two
 * alternating files, keeps ground ships placed, plays a sound when the ship becomes error-free and
 * advances module timers only while it stays so.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public abstract strictfp class EditShipIntent implements UniScreen.Intent, SingleShipIntent {
	public boolean justSaved = true;
	// Consecutive minor modifications share a single undo step.
	public boolean lastModificationWasBig = true;
	public boolean pleaseZoomToShip;
	
	public EditMode mode = EditMode.MODULES;
	public boolean firstTick = true;
	public boolean prevErrorFree;
	/**
	 * undos has the oldest entry at index 0; redos has the next redo at index 0.
	 */
	private final ArrayList<Airship> undos = new ArrayList<Airship>();
	private final ArrayList<Airship> redos = new ArrayList<Airship>();
	// Separate copy of the current ship, pushed onto the undo list on the next modification
	private Airship currentShipCopy = null;
	private long lastAutosaved = System.currentTimeMillis();
	public static final int AUTOSAVE_INTERVAL = 20000;
	public static boolean autosaveFile2 = false;
	
	public EditShipIntent() {}
	
	public abstract Empire getPlayerEmpire();
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Zooming waits until after the first tick.
		if (pleaseZoomToShip && !firstTick) {
			ZoomToFitButton.zoomToEditShip(in, us);
			pleaseZoomToShip = false;
		}
		Airship ship = getShip(us);
		if (!canSelectModulesAndDecals()) {
			selectedDecals.clear();
			selectedModules.clear();
		}
		// Drops selected items that are no longer part of the ship.
		selectedDecals.retainAll(ship.decals);
		selectedModules.retainAll(ship.modules);
		if (currentShipCopy == null) {
			currentShipCopy = ship.clone();
		}
		long t = System.currentTimeMillis();
		// Ships with five or fewer modules are never autosaved.
		if (t >= (lastAutosaved + AUTOSAVE_INTERVAL) && ship.modules.size() > 5) {
			autosave(us);
			lastAutosaved = t;
		}
		
		if (ship.type.onGround && us.city != null) {
			ship.setY(PlaceShipTool.getPlacement(ship, ship.getX(), ship.getY(), ship.flipped, us, true).y);
		}
		
		boolean errorFree = ShipEditorUtils.shipErrors(ship, false, false, 0, null, null, us).isEmpty();
		// The sound plays only on the change from having errors to being error-free.
		if (errorFree && !prevErrorFree) {
			in.play("spin_up", 1.0, 1.0 * us.g.volume, 0.0, 0.0);
		}
		if (errorFree) {
			for (Module m : ship.modules) {
				m.time += ms;
			}
		}
		prevErrorFree = errorFree;
		firstTick = false;
		
		mode.tick(us, in);
	}
	
	public abstract void doSetShip(UniScreen us, Airship s);
	
	@Override
	public final void setShip(UniScreen us, Airship s) {
		// A new ship starts a fresh history with its own snapshot.
		currentShipCopy = s == null ? null : s.clone();
		undos.clear();
		redos.clear();
		doSetShip(us, s);
	}

	public boolean canUndo() { return !undos.isEmpty(); }
	public boolean canRedo() { return !redos.isEmpty(); }

	/**
	 * The current ship goes to the front of redos, and a clone of the restored ship becomes the
	 * snapshot so later edits cannot alter a history entry.
	 */
	public void undo(UniScreen us) {
		if (canUndo()) {
			redos.add(0, getShip(us));
			Airship a = undos.get(undos.size() - 1);
			doSetShip(us, a);
			undos.remove(undos.size() - 1);
			currentShipCopy = a.clone();
		}
	}

	public void redo(UniScreen us) {
		if (canRedo()) {
			undos.add(getShip(us));
			Airship a = redos.get(0);
			doSetShip(us, a);
			redos.remove(0);
			currentShipCopy = a.clone();
		}
	}
	
	public Airship getOriginal(UniScreen us) { return null; }
	@Override public ShipType type(UniScreen us) { return getShip(us).type; }
	
	public void centerShip(UniScreen us) { pleaseZoomToShip = true; }
	@Override public void justSaved(UniScreen us) { justSaved = true; }

	@Override
	public void modified(UniScreen us, boolean big) {
		justSaved = false;
		// Runs of minor edits share one step: after a big edit the first minor one pushes, later
		// minor ones do not; the list is capped at 40 by dropping the oldest.
		if (big || lastModificationWasBig || undos.isEmpty()) {
			undos.add(currentShipCopy);
		}
		if (undos.size() > 40) {
			undos.remove(0);
		}
		lastModificationWasBig = big;
		redos.clear();
		currentShipCopy = getShip(us).clone();
	}
	
	public CoatOfArms getArms(UniScreen us) {
		if (us.city != null) {
			return us.wm.owner(us.city).arms;
		}
		return us.g.getBestCOA();
	}
	
	public void autosave(UniScreen us) {
		try {
			Airship ship = getShip(us);
			if (ship == null) return;
			ConstructionBackend backend = ShipEditorUtils.shipsList(((SingleShipIntent) us.intent).type(us), null);
			// Alternates between AUTOSAVE.json and AUTOSAVE_2.json, flipping only after a
			// successful write.
			File f = backend.getFile(FileScreen.splitPath("AUTOSAVE" + (autosaveFile2 ? "_2" : "") + ".json"));
			if (f == null) { return; }
			FileUtils.write(f, ship.toJSON(null).toString(4), "UTF-8");
			autosaveFile2 = !autosaveFile2;
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			us.g.reportError("NPE in autosave", e, null, false, true);
		}
	}
	
	@Override public boolean showOutside() { return mode != EditMode.MODULES; }
	@Override public boolean showDecals() { return true; }
	@Override public boolean drawAsBlueprint() { return true; }

	public HashSet<Module> selectedModules = new HashSet<Module>();
	public HashSet<Decal> selectedDecals = new HashSet<Decal>();
	public HashSet<Tech.Choice> disabledTechs = new HashSet<Tech.Choice>();
	
	public boolean hasSelectedModule;
	public boolean hasPlacedModule;
	public boolean hasRemovedModule;
	public boolean hasSelectedArmour;
	public boolean hasPlacedArmour;
	public boolean hasSelectedDecal;
	public boolean hasPlacedDecal;
	public boolean hasRemovedDecal;
	public boolean hasSelectedPaint;
	public boolean hasPlacedPaint;
	public boolean hasFilledPaint;

	@Override public boolean allowMultiSelect() { return false; }
	public boolean canSelectModulesAndDecals() { return true; }

	/**
	 * True when no tech provides the bonus or its provider is not disabled.
	 */
	public boolean hasTechBonus(Bonus required) {
		Tech.Choice c = Tech.findProvider(required);
		return c == null || !disabledTechs.contains(c);
	}
}
