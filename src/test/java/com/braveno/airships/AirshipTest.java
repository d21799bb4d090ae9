/*
 * Tests one small airship design, built in code from the shipped game data: its JSON round trip,
 * clone, drawing, deletion through the ships list, arena snapshots, placement rules, refit cost
 * and saved repair cap. The one-time setup points the static and game directories at the data
 * folder and at a temp user folder, creates the prefs and only then loads the data. Every ofName
 * lookup in the tests runs after that load. design() builds the shared ship, and parts() flattens
 * a ship to one string so that two ships compare with a single assertEquals.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A ship built from the shipped data: its design JSON, its stats, its drawing and the rules for placing modules. */
public class AirshipTest {
	@BeforeClass public static void loadData() throws IOException {
		// An empty prefs.json is written into a fixed folder under the temp directory before the
		// prefs object is created; this class does not clear that folder first.
		File user = new File(System.getProperty("java.io.tmpdir"), "airship-test-user");
		FileUtils.write(new File(user, "prefs.json"), "{}", "UTF-8");
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", user.getPath());
		AirshipGame.PREFS = new AirshipsPrefs();
		// The load comes last, after both directory properties and the prefs are set.
		Loadable.load();
	}

	/**
	 * Adding the propeller at x -1 shifts the whole grid one tile right: the propeller then sits
	 * at 0,0 and the design is 7 tiles wide. The cannon added at 4,1 is therefore found at 5,1
	 * afterwards.
	 */
	private static Airship design() {
		Airship s = new Airship(ShipType.AIRSHIP, Locale.ENGLISH, new Random(1));
		s.setBaseBonuses(BonusSet.empty());
		s.quickAddModule(ModuleType.ofName("SUSPENDIUM_CHAMBER"), 0, 0);
		s.quickAddModule(ModuleType.ofName("BRIDGE"), 2, 0);
		s.quickAddModule(ModuleType.ofName("QUARTERS"), 2, 1);
		s.quickAddModule(ModuleType.ofName("CANNON"), 4, 1);
		s.quickAddModule(ModuleType.ofName("AMMO"), 4, 0);
		s.quickAddModule(ModuleType.ofName("PROPELLER"), -1, 0);
		// These tile coordinates are taken after the propeller's shift.
		s.tileAt(5, 1).armour.setType(ArmourType.ofName("MED_WOOD"));
		s.tileAt(3, 1).armour.window = true;
		s.tileAt(3, 1).armour.paint = PaintType.RED;
		s.addDecal(DecalType.ofName("STRIPE"), 1, 1, 1).paint = PaintType.BLUE;
		s.repair();
		return s;
	}

	/**
	 * Every module, tile and decal is written with its saved fields, followed by the derived
	 * stats. Two ships give equal strings only if all of these agree and the lists come in the
	 * same order.
	 */
	private static String parts(Airship s) {
		StringBuilder b = new StringBuilder();
		for (Module m : s.modules) { b.append(m.type.name).append(m.x).append(',').append(m.y).append(' '); }
		for (Tile t : s.tiles) { b.append(t.x).append(',').append(t.y).append(t.armour.type.name).append(t.armour.window).append(t.armour.paint).append(' '); }
		for (Decal d : s.decals) { b.append(d.type.name).append(d.x).append(',').append(d.y).append(d.layer).append(d.paint).append(' '); }
		return b + " cost " + s.getCost() + " mass " + s.getMass() + " ceiling " + s.serviceCeiling() + " speed " + s.getSpeed()
			+ " crew " + s.getOriginalAllQuartered() + " ammo " + s.getOriginalAmmoCapacity() + " upkeep " + s.maintenanceCost();
	}

	@Test public void aDesignsJSONGivesBackItsPartsAndStatsAndIsDrawn() throws IOException {
		Airship s = design();
		assertEquals(7, s.getWidth());
		assertEquals(ModuleType.ofName("PROPELLER"), s.moduleAt(0, 0).type);
		assertTrue(s.serviceCeiling() > 0);
		assertTrue(s.getSpeed() > 0);
		assertNull(s.uselessReason());
		assertNull(s.harmlessReason());
		// The JSON goes through a string and is parsed again, so the rebuilt ship sees only what
		// survives as text.
		JSONObject o = new JSONObject(s.toJSON(null).toString());
		assertEquals(parts(s), parts(new Airship(o)));
		assertEquals(parts(s), parts(new Airship(o, true)));
		assertEquals(parts(s), parts(s.clone()));

		BufferedImage img = ShipDrawer.drawShip(new Airship(o));
		// The top-left pixel is taken as the sky colour. Each tile's centre must differ from it:
		// BORDER plus 16 px per tile plus 8, so tile 3,1 is probed at BORDER+56, BORDER+24.
		int sky = img.getRGB(0, 0);
		for (Tile t : s.tiles) {
			assertNotEquals(t.toString(), sky, img.getRGB(ShipDrawer.BORDER + t.x * 16 + 8, ShipDrawer.BORDER + t.y * 16 + 8));
		}
	}

	@Test public void aDesignFileDeletedThroughItsListsBackendIsGone() throws IOException {
		ConstructionBackend b = ShipEditorUtils.shipsList(ShipType.AIRSHIP, null);
		// The list's root folder comes from getFile with an empty path. The file is written there
		// directly and then removed through the backend.
		File f = new File(b.getFile(Collections.<String>emptyList()), "Scrapped.json");
		FileUtils.write(f, design().toJSON(null).toString(), "UTF-8");
		b.delete(FileScreen.splitPath("Scrapped.json"));
		assertFalse(f.exists());
	}

	@Test public void theArenaKeepsTheSnapshotsOfAFightInTheGameDirectory() {
		Airship kite = new Airship(ShipType.AIRSHIP, Locale.ENGLISH, new Random(1));
		kite.setBaseBonuses(BonusSet.empty());
		kite.quickAddModule(ModuleType.ofName("BRIDGE"), 0, 0);
		kite.setName("Kite");
		// Unarmed on both sides, so the fight ends after its first snapshot.
		Arena.fight(kite, kite);
		// The first snapshot is named after both ships with the index 0, under setups in the game
		// directory.
		assertTrue(new File(AGame.getGameDirectory(), "setups/Kite vs Kite 0.png").exists());
	}

	@Test public void eachPlacementRuleRefusesAModule() {
		Airship s = design();
		ModuleType ammo = ModuleType.ofName("AMMO");
		// The ammo store fits right of the cannon at 6,0, but not on the cannon at 5,1, and not at
		// 9,0 where nothing supports it.
		assertTrue(s.canAddModule(ammo, 6, 0));
		assertFalse("overlap", s.canAddModule(ammo, 5, 1));
		assertFalse("no support", s.canAddModule(ammo, 9, 0));
		assertFalse("wrong ship type", s.canAddModule(ModuleType.ofName("SMALL_TRACKS"), 6, 0));
		Airship land = new Airship(ShipType.LANDSHIP, Locale.ENGLISH, new Random(1));
		assertFalse("wrong ship type", land.canAddModule(ModuleType.ofName("SUSPENDIUM_CHAMBER"), 0, 0));
		land.quickAddModule(ModuleType.ofName("SMALL_TRACKS"), 0, 0);
		// Once the landship has tracks, ammo fits above them at 0,-1 but not at 1,1.
		assertTrue(land.canAddModule(ammo, 0, -1));
		assertFalse("obstructs the tracks", land.canAddModule(ammo, 1, 1));
		// An ammo store at x 62 takes the grid to its edge. Another ammo store still fits at 63,0,
		// but a cannon placed there would go outside the grid.
		land.quickAddModule(ammo, 62, -1);
		assertTrue(land.canAddModule(ammo, 63, 0));
		assertFalse("outside the grid", land.canAddModule(ModuleType.ofName("CANNON"), 63, 0));

		// Adding at x -2 shifts every module 2 tiles right and moves the ship 32 px left (16 px a
		// tile), so the cannon goes from 5 to 7. Removing the new module, now at 0,0, undoes both
		// changes.
		double x = s.getX();
		Module cannon = s.moduleAt(5, 1);
		s.quickAddModule(ammo, -2, 0);
		assertEquals(7, cannon.x);
		assertEquals(x - 32, s.getX(), 0);
		s.removeModule(s.moduleAt(0, 0));
		assertEquals(5, cannon.x);
		assertEquals(x, s.getX(), 0);
	}

	@Test public void refitAndRepairCostOnlyWhatTheOtherShipLacks() {
		Airship s = design();
		Airship damaged = s.clone();
		// Removing the propeller shifts the copy back one tile, so its cannon is at 4,1.
		damaged.removeModule(damaged.moduleAt(0, 0));
		damaged.moduleAt(4, 1).hp = 0;
		assertEquals(0, s.getRefitCostFrom(s.clone()));
		// The damaged copy lacks the propeller, which is priced with two NONE armour tiles, and it
		// has a cannon at 0 hp. The sum is scaled by the airship cost multiplier and rounded up.
		int propeller = ModuleType.ofName("PROPELLER").getCost(s.currentBonuses) + 2 * ArmourType.ofName("NONE").getCost(s.currentBonuses);
		int cannon = ModuleType.ofName("CANNON").getCost(s.currentBonuses);
		assertEquals((int) StrictMath.ceil((propeller + cannon) * ShipType.AIRSHIP.costMult), s.getRefitCostFrom(damaged));
	}

	@Test public void aSavedShipKeepsTheRepairCapOfItsWorstDamage() {
		Airship s = design();
		Module gun = s.moduleAt(5, 1);
		// lowestHP 0 records the worst damage, and hp is set to the cap that follows from it. The
		// reloaded module must report the same cap, so the worst damage survives the save.
		gun.lowestHP = 0;
		gun.hp = gun.getMaxRepairToHP();
		Module back = new Airship(new JSONObject(s.toJSON(null).toString())).moduleAt(5, 1);
		assertEquals(gun.getMaxRepairToHP(), back.getMaxRepairToHP());
	}
}
