/*
 * Base for ship-editing intents: tick does per-frame housekeeping for the edited ship, while
 * modified, undo and redo keep a bounded history of Airship clones. Subclasses say where the ship
 * lives through getShip and doSetShip; setShip is final, so replacing the ship clears history
 * first. currentShipCopy holds a clone of the ship as it stood after the last recorded change,
 * which modified pushes onto undos before taking a fresh copy. tick also autosaves on a timer,
 * alternating between two files, and then hands control to the current EditMode.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

import static com.braveno.airships.ShipEditorUtils.shipErrors;
import static com.braveno.airships.ShipEditorUtils.shipsList;

public abstract class EditShipIntent implements UniScreen.Intent, SingleShipIntent {
  public boolean justSaved = true;
  public boolean lastModificationWasBig = true;
  
  public boolean pleaseZoomToShip = false;
  public EditMode mode = EditMode.MODULES;
  public abstract Empire getPlayerEmpire();
  public boolean firstTick = true;
  
  @Override
  public strictfp void tick(Input in, int ms, UniScreen us) {
    // The zoom request is honoured only from the second tick on, after the first tick has run.
    if (pleaseZoomToShip && !firstTick) {
      ZoomToFitButton.zoomToEditShip(in, us);
      pleaseZoomToShip = false;
    }
    Airship ship = getShip(us);
    // Drops selections whose decals or modules are no longer on the ship, e.g. after undo swaps in
    // a clone.
    selectedDecals.retainAll(ship.decals);
    selectedModules.retainAll(ship.modules);
    // Without this copy, the first modified call would push null onto undos.
    if (currentShipCopy == null) { currentShipCopy = ship.clone(); }
    
    long t = System.currentTimeMillis();
    // Autosaves at most every 20 s and only for ships with more than five modules; the timer
    // resets whenever a save is attempted, even if it fails.
    if (t >= lastAutosaved + AUTOSAVE_INTERVAL && ship.modules.size() > 5) {
      autosave(us);
      lastAutosaved = t;
    }
    
    // Ground ships in a city are snapped to their placement height every tick.
    if (ship.type.onGround && us.city != null) {
      ship.setY(PlaceShipTool.getPlacement(ship, ship.getX(), ship.getY(), ship.flipped, us, true).y);
    }
    
    boolean errorFree = shipErrors(ship, false, false, 0, null, null, us).isEmpty();
    // The sound plays only on the change into an error-free state; prevErrorFree starts false, so
    // a ship that is already valid sounds once on the first tick.
    if (errorFree && !prevErrorFree) {
      in.play("spin_up", 1, 1 * us.g.volume, 0, 0);
    }
    prevErrorFree = errorFree;
    
    firstTick = false;
    
    mode.tick(us, in);
  }
  // =================================================================================
  // UNDOS AND REDOS =================================================================
  // =================================================================================
  private final ArrayList<Airship> undos = new ArrayList<>(), redos = new ArrayList<>();
  /**
   * Clone of the ship after the last recorded change; modified pushes it onto undos.
   */
  private Airship currentShipCopy = null;
  
  public boolean prevErrorFree;
  
  @Override
  public final strictfp void setShip(UniScreen us, Airship ship) {
    // Replacing the ship discards all history along with the old snapshot.
    currentShipCopy = ship == null ? null : ship.clone();
    undos.clear();
    redos.clear();
    doSetShip(us, ship);
  }
    
  public abstract void doSetShip(UniScreen us, Airship ship);
  
  public strictfp boolean canUndo() {
    return !undos.isEmpty();
  }
  
  public strictfp boolean canRedo() {
    return !redos.isEmpty();
  }
  
  public strictfp void undo(UniScreen us) {
    if (canUndo()) {
      // The live ship goes to the front of redos, so redos holds the nearest state at index 0
      // while undos has its newest entry at the end.
      redos.add(0, getShip(us));
      Airship ship = undos.get(undos.size() - 1);
      doSetShip(us, ship);
      undos.remove(undos.size() - 1);
      // A fresh copy makes the next edit record this restored state.
      currentShipCopy = ship.clone();
    }
  }
  
  public strictfp void redo(UniScreen us) {
    if (canRedo()) {
      undos.add(getShip(us));
      Airship ship = redos.get(0);
      doSetShip(us, ship);
      redos.remove(0);
      currentShipCopy = ship.clone();
    }
  }
  // =================================================================================
  // PUBLICLY USEFUL STUFF============================================================
  // =================================================================================
  public strictfp Airship getOriginal(UniScreen us) {
    return null;
  }
  
  @Override
  public strictfp ShipType type(UniScreen us) {
    return getShip(us).type;
  }
  
  public strictfp void centerShip(UniScreen us) {
    pleaseZoomToShip = true;
  }
  
  @Override
  public strictfp void justSaved(UniScreen us) {
    justSaved = true;
  }
  
  @Override
  public strictfp void modified(UniScreen us, boolean big) {
    justSaved = false;
    // Consecutive small edits collapse into one undo step: after a big edit, small edits A, B and
    // C push only the copy taken before A, so a single undo reverts all three.
    if (big || lastModificationWasBig || undos.isEmpty()) {
      undos.add(currentShipCopy);
    }
    // History keeps at most 40 entries, dropping the oldest.
    if (undos.size() > 40) { undos.remove(0); }
    lastModificationWasBig = big;
    // Any new edit discards redo history.
    redos.clear();
    currentShipCopy = getShip(us).clone();
  }
  
  /**
   * Arms of the city's owner, otherwise the game's best coat of arms.
   */
  public strictfp CoatOfArms getArms(UniScreen us) {
    if (us.city != null) {
      return us.wm.owner(us.city).arms;
    }
    return us.g.getBestCOA();
  }
  // =================================================================================
  // OPTIONS =========================================================================
  // =================================================================================
  public HashSet<Module> selectedModules = new HashSet<>();
  public HashSet<Decal> selectedDecals = new HashSet<>();
  public boolean hasSelectedModule, hasPlacedModule, hasRemovedModule, hasSelectedArmour, hasPlacedArmour;
  public boolean hasSelectedDecal, hasPlacedDecal, hasRemovedDecal, hasSelectedPaint, hasPlacedPaint, hasFilledPaint;
  
  @Override
  public strictfp boolean showOutside() {
    return mode != EditMode.MODULES;
  }

  @Override
  public strictfp boolean showDecals() {
    return true;
  }
  
  @Override
  public strictfp boolean drawAsBlueprint() {
    return true;
  }
  
  @Override
  public strictfp boolean allowMultiSelect() {
    return false;
  }
  // =================================================================================
  // AUTOSAVING ======================================================================
  // =================================================================================
  private long lastAutosaved = System.currentTimeMillis();
  public static final int AUTOSAVE_INTERVAL = 20000;
  /**
   * Static, so all edit intents share the alternation between AUTOSAVE.json and AUTOSAVE_2.json.
   */
  public static boolean autosaveFile2 = false;
  
  public strictfp void autosave(UniScreen us) {
    try {
      Airship ship = getShip(us);
      if (ship == null) { return; }
      ConstructionBackend backend = shipsList(((SingleShipIntent) us.intent).type(us), null);
      // The file comes from the ship type's construction backend; a null file skips the save.
      File f = backend.getFile(FileScreen.splitPath("AUTOSAVE" + (autosaveFile2 ? "_2" : "") + ".json"));
      if (f == null) { return; }
      FileUtils.write(f, ship.toJSON(null).toString(4), "UTF-8");
      // Flipped only after a successful write, so a failed save retries the same file next time.
      autosaveFile2 = !autosaveFile2;
    } catch (OutOfMemoryError oome) {
      oome.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      us.g.reportError("NPE in autosave", e, null, false, true);
    }
  }
}
