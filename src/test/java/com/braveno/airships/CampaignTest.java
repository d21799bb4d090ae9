/*
 * Tests the conquest campaign over the shipped data. It covers a new game driven through the menus
 * by a GameScript, a save written and read back, and direct calls into generated worlds for
 * battles, raids, chases, income, research and spies. Setup deletes a fixed user folder under the
 * temp directory, writes an empty prefs file, points the data and game directories, loads all data
 * and makes one AirshipGame the shared instance. Every world built by newWorld is given that game.
 * Orders go in as Client.msg messages through execute, and time passes through step(TICK_MS) or
 * Empire.tick.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The conquest campaign: a new game from the main menu, a world saved and loaded back, and the rules it runs on
 * (battles, income, research, spies).
 */
public class CampaignTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The class-wide limit of 600 s ends the run if a menu script or a world loop never finishes.
	 */
	@ClassRule public static final Timeout hang = Timeout.seconds(600);
	private static AirshipGame g;

	@BeforeClass public static void loadData() throws IOException {
		File user = new File(System.getProperty("java.io.tmpdir"), "campaign-test-user");
		// Deleting the folder first removes saves and snapshots left by an earlier run.
		FileUtils.deleteQuietly(user);
		FileUtils.write(new File(user, "prefs.json"), "{}", "UTF-8");
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", user.getPath());
		AirshipGame.PREFS = new AirshipsPrefs();
		Loadable.load();
		g = new AirshipGame();
		// The game is set as the shared instance before any world is built from it.
		AirshipGame.instance = g;
	}

	/** A new small world, generated step by step as WorldGenScreen does. */
	private static CampaignWorld newWorld(long seed) {
		// The only setup entry is the player's empire, Testland, whose arms are drawn from a
		// Random seeded like the world.
		CampaignWorld cw = new CampaignWorld(seed, MapSize.ofName("SMALL"), DifficultyLevel.ofName("NORMAL"), g,
			Collections.singletonList(new StrategicSetupInfo("Testland", CoatOfArms.getRandom(new Random(seed), HeraldicStyle.ofName("player")), null, null)),
			0, Locale.ENGLISH, SeaLevelSetting.ofName("MIXED"), MonsterSetting.ofName("DEFAULT"), TechSpeedSetting.ofName("NORMAL"), 0, false);
		cw.map.campaignWorldDuringGen = cw;
		// Each doSetup call does one step of generation and returns true when it is done. The loop
		// has no other bound than the class timeout, and campaignWorldDuringGen points back at the
		// world only while it runs.
		while (!cw.map.doSetup()) { }
		cw.map.campaignWorldDuringGen = null;
		return cw;
	}

	/**
	 * The new game job in a window: Conquest, New Game, a small map, Start game; the strategic map that follows shows a
	 * new world with the player's empire and others with cities, and its preview shows them.
	 */
	@Test public void aNewGameFromTheMainMenuOpensTheStrategicMapOfANewWorld() throws IOException {
		GameScript s = new GameScript(tmp, 20000, false);
		// The one-slot array lets the lambdas keep the setup screen they see, because a lambda can
		// only capture effectively final locals.
		GameSetupScreen[] setup = new GameSetupScreen[1];
		s.steps.add(s.click("Start", () -> s.g.s instanceof MainMenu));
		s.steps.add(s.click("Conquest", () -> s.hook("New Game") != null));
		// The assignment inside the condition stores the screen; the != null check only keeps the
		// condition true.
		s.steps.add(s.click("New Game", () -> s.g.s instanceof GameSetupScreen && (setup[0] = (GameSetupScreen) s.g.s) != null));
		s.steps.add(s.click("Small", () -> setup[0].mapSize == MapSize.ofName("SMALL")));
		s.steps.add(s.click("Start game", () -> s.g.s instanceof StrategicScreen));
		s.steps.add(in -> { in.quit(); return false; });
		s.run();
		assertNull(s.failure);
		CampaignWorld cw = ((StrategicScreen) s.g.s).w;
		MapSize size = MapSize.ofName("SMALL");
		// The small map gives as many empires as its size says, and the player's empire is the
		// first of them.
		assertEquals(size.empires, cw.map.empires.size());
		assertSame(cw.map.empires.get(0), cw.player);
		assertEquals(setup[0].empireNameField.getText(), cw.player.name);
		assertTrue(cw.player.playerControlled);
		for (Empire e : cw.map.empires) {
			assertFalse(e.cities.get(0).isTown);
			assertNotNull(e.cities.get(0).ground);
			assertFalse(e.cities.get(0).getDefences().isEmpty());
			assertTrue(e.getMoney() >= 0);
			if (e != cw.player) { assertFalse(e.playerControlled); }
		}
		assertEquals(size.nests, cw.map.nests.size());
		assertFalse(cw.player.getFleets().isEmpty());
		// The preview is rebuilt from the world's fixed and variable JSON. It must agree with the
		// world on the player's name, the empire count and each empire's city count.
		SavePreviewInfo p = new SavePreviewInfo(SavePreviewInfo.toJSONFixed(cw), SavePreviewInfo.toJSONVariable(cw));
		assertEquals(cw.player.name, p.player.name);
		assertEquals(cw.map.empires.size(), p.empires.size());
		for (int i = 0; i < p.empires.size(); i++) {
			assertEquals(cw.map.empires.get(i).cities.size(), p.empires.get(i).cities.size());
		}
		assertFalse(p.land.isEmpty());
	}

	@Test public void aSavedGameLoadsBackEqualAndGoesOnTheSame() throws IOException {
		CampaignWorld cw = newWorld(6);
		cw.speed = CampaignWorld.Speed.NORMAL;
		// The world runs for at most 200 ticks and stops early if a battle starts, so the save
		// holds a world that has moved on but is not in combat.
		for (int i = 0; i < 200 && cw.combatInfo == null; i++) { cw.step(CampaignWorld.TICK_MS); }
		File dir = new File(AGame.getGameDirectory(), "saves/test.json");
		// The save file is written through an IODirectory keyed by the map's world ID.
		StrategicScreen.write(new IODirectory(dir, cw.map.worldID), cw);

		com.braveno.catengine.util.Utils.Pair<JSONObject, InPipe> p = OpenGameMission.load(dir);
		assertTrue(CampaignWorld.READABLE_VERSIONS.contains(p.a.getInt("version")));
		CampaignWorld back = new CampaignWorld(p.a, g, false, p.b);
		assertEquals(cw.player.id, back.player.id);
		// JSONObject.similar compares the two states by content regardless of key order. Both
		// worlds are then stepped together for up to 100 ticks and must still match, so the load
		// keeps everything that later steps depend on.
		assertTrue(SavedStateOutPipe.toJSON(cw).similar(SavedStateOutPipe.toJSON(back)));
		for (int i = 0; i < 100 && cw.combatInfo == null && back.combatInfo == null; i++) {
			cw.step(CampaignWorld.TICK_MS);
			back.step(CampaignWorld.TICK_MS);
		}
		assertTrue(SavedStateOutPipe.toJSON(cw).similar(SavedStateOutPipe.toJSON(back)));
	}

	/** Lets time run until the player's next battle; other battles end with the player's foe surrendering. */
	private static CombatInfo nextBattle(CampaignWorld cw, Fleet fleet) {
		// The loop runs for up to 40000 ticks. A battle not started by the given fleet is settled
		// by making the side opposite the player surrender (1 - index: index 0 gives side 1),
		// running the post-combat step and clearing combatInfo so time can go on. Null is returned
		// if the fleet's battle never comes.
		for (int i = 0; i < 40000; i++) {
			cw.step(CampaignWorld.TICK_MS);
			CombatInfo ci = cw.combatInfo;
			if (ci == null) { continue; }
			if (ci.attackingFleet == fleet) { return ci; }
			ci.combat.sides.get(1 - ci.playerCombatSideIndex(cw)).surrendered = true;
			cw.immediatePostCombat();
			cw.combatInfo = null;
		}
		return null;
	}

	@Test public void anAttackOnACityStartsABattleWhoseResultChangesTheMap() {
		CampaignWorld cw = newWorld(9);
		Fleet fleet = cw.player.getFleets().get(0);
		City target = null;
		// Only the first town that the player does not own and that the fleet can reach becomes
		// the target.
		for (City c : cw.map.cities()) {
			if (target == null && c.isTown && cw.map.owner(c) != cw.player && fleet.canTravelTo(c, cw.map, cw.player)) { target = c; }
		}
		Empire foe = cw.map.owner(target);
		cw.execute(Client.msg("travel").put("empire", cw.player.id).put("fleet", fleet.id).put("destination", target.id)
			.put("ships", new JSONArray().put(fleet.actives.get(0).networkID)));
		// The fleet heading for the target is found by its destination, because the order sends
		// only the first active ship.
		Fleet attackers = null;
		for (Fleet f : cw.player.getFleets()) {
			if (f.destination == target) { attackers = f; }
		}

		CombatInfo ci = nextBattle(cw, attackers);
		assertSame(target, ci.defendingLoc);
		// The player attacks, so the player's combat side is side 0.
		assertEquals(0, ci.playerCombatSideIndex(cw));
		assertTrue(ci.combat.sides.get(0).getAllShips().containsAll(attackers.getAllShips()));
		assertTrue(ci.combat.sides.get(1).getAllShips().containsAll(target.getDefences()));

		// A module destroyed in the battle is lost: the ship's module count then differs from its design, which is
		// when a city offers to repair it.
		Airship hurt = attackers.actives.get(0);
		Module gun = null;
		for (Module m : hurt.modules) {
			if (m.type.isWeapon()) { gun = m; }
		}
		// The gun is zeroed while the battle is still open, and then the defenders surrender.
		gun.hp = 0;
		ci.combat.sides.get(1).surrendered = true;
		cw.immediatePostCombat();
		cw.combatInfo = null;
		assertTrue(attackers.actives.contains(hurt));
		assertFalse(hurt.modules.contains(gun));
		assertEquals(hurt.getOriginalDesign().modules.size() - 1, hurt.modules.size());
		// The foe is checked only if it is still listed, since it may have been removed from the
		// map.
		if (cw.map.empires.contains(foe)) { assertFalse(foe.cities.contains(target)); }
		assertSame(cw.player, cw.map.owner(target));
		assertTrue(target.takeoverNeeded);
		assertSame(target, attackers.location);
		// The conquest must be the latest news item.
		assertEquals(Lang._t("x_conquers_y", cw.player.name, target.name), cw.news.get(cw.news.size() - 1).text);
	}

	@Test public void aQuicklyResolvedRaidTakesOneUnitOfLootPerVictory() {
		CampaignWorld cw = newWorld(10);
		// The victim is the second empire, and its first city is raided by the last nest that has
		// a type.
		Empire victim = cw.map.empires.get(1);
		City city = victim.cities.get(0);
		MonsterNest nest = null;
		for (MonsterNest n : cw.map.nests) {
			if (n.type != null) { nest = n; }
		}
		Fleet raiders = new Fleet(city, cw.map);
		// Each armed defender is cloned into the raiding fleet, and every defence is removed from
		// the city. Together with dropping the victim's fleets at the city, this leaves nothing to
		// resist the raid.
		for (Airship d : new ArrayList<Airship>(city.getDefences())) {
			if (d.isArmedOrHasTroops()) { raiders.actives.add(d.clone()); }
			city.removeDefence(d);
		}
		nest.getFleets().add(raiders);
		victim.getFleets().removeIf(f -> f.location == city);
		int money = nest.money;
		// No defence left: the raid wins every round it may (1 + 2 + 3 = 6 victories), each worth a unit of loot.
		cw.map.quickResolveRaid(nest, raiders, victim, city, new Random(1));
		// Each of the 6 victories adds 650 to the nest's money and one unit of economic damage to
		// the city.
		assertEquals(money + 6 * 650, nest.money);
		assertEquals(6, city.economicDamage);
	}

	/** An empire that falls takes only its own fleets with it: the chase of another empire's fleet goes on. */
	@Test public void aFallenEmpireEndsOnlyTheChasesOfItsOwnFleets() {
		CampaignWorld cw = newWorld(9);
		Fleet chaser = cw.player.getFleets().get(0);
		Fleet target = cw.map.empires.get(1).getFleets().get(0);
		// The player's first fleet chases the second empire's first fleet, and then the third
		// empire, which is not part of the chase, is removed.
		chaser.intercept(target);
		cw.map.removeEmpire(cw.map.empires.get(2));
		assertSame(target, chaser.interceptTarget);
	}

	@Test public void incomeComesEveryPeriodAndResearchFinishesATech() {
		CampaignWorld cw = newWorld(7);
		Empire e = cw.player;
		// Setting moneyMs to 0 restarts the income period. After MS_PER_INCOME - 1 ms nothing is
		// paid, and the last millisecond pays exactly the balance computed beforehand.
		e.moneyMs = 0;
		int money = e.getMoney(), balance = e.incomeBalance(cw.map);
		e.tick(Empire.MS_PER_INCOME - 1, cw.map);
		assertEquals(money, e.getMoney());
		e.tick(1, cw.map);
		assertEquals(money + balance, e.getMoney());

		Tech.Choice c = null;
		for (Tech t : Loadable.all(Tech.class)) {
			// The chosen tech is the first available one that has none of its choices taken yet,
			// and the last of its choices is picked.
			if (c == null && t.available(e) && Collections.disjoint(e.techs, t.choices)) { c = t.choices.get(t.choices.size() - 1); }
		}
		cw.execute(Client.msg("research").put("empire", e.id).put("choice", c.name));
		assertSame(c, e.research);
		// Progress is set one short of the cost, so one day's tick completes the research.
		e.researchProgress = e.researchCost(c) - 1;
		Bonus b = c.bonuses.list().get(0);
		assertFalse(e.hasBonus(b));
		e.tick(WorldMap.MS_PER_DAY, cw.map);
		assertTrue(e.techs.contains(c));
		assertTrue(e.hasBonus(b));
		assertNull(e.research);
		// Asking for another choice of a tech already researched is refused, and research stays
		// null.
		cw.execute(Client.msg("research").put("empire", e.id).put("choice", c.tech.choices.get(0).name));
		assertNull("one choice of a tech only", e.research);
	}

	/** A source whose rolls are all the same. */
	private static Random rolling(final int roll) {
		return new Random() {
			// Only nextInt(int) is overridden: it returns roll for any bound, even one outside it,
			// while other Random methods draw as usual.
			@Override public int nextInt(int bound) { return roll; }
		};
	}

	@Test public void aSpyActionSucceedsOrFailsByItsChanceAndACaughtSpyIsLost() {
		CampaignWorld cw = newWorld(8);
		Empire e = cw.player, victim = cw.map.empires.get(1);
		City target = victim.cities.get(0);
		cw.execute(Client.msg("placeSpy").put("empire", e.id).put("city", target.id));
		Spy spy = e.getSpyFor(target);
		// The action is unavailable at first; the test then sets infiltrationTimeout to 0 before
		// using it.
		assertFalse(Spy.CitySpyAction.SABOTAGE_PRODUCTION.available(spy, target, cw.map));
		spy.infiltrationTimeout = 0;
		// A construction entry gives the target city production to sabotage.
		target.constructing.add(new MapLocation.ConstructionEntry(victim.cities.get(0).getDefences().get(0).clone(), 100, 99));
		e.setMoney(10000);
		Spy.CitySpyAction a = Spy.CitySpyAction.SABOTAGE_PRODUCTION;
		int cost = a.cost(spy, e, target, cw.map), chance = a.successChance(spy, e, target, cw.map);
		assertTrue(chance > 0);

		target.constructionProgress = 500;
		// A roll of twice the chance fails: with a chance of 40 the roll is 80. The money is still
		// taken, the progress stays at 500 and the spy is kept.
		cw.map.r = rolling(chance * 2);
		cw.execute(Client.msg("citySpyAction").put("empire", e.id).put("city", target.id).put("action", a.name()));
		assertEquals(10000 - cost, e.getMoney());
		assertEquals("a failure changes nothing", 500, target.constructionProgress);
		assertSame(spy, e.getSpyFor(target));

		// A roll one below the chance succeeds (39 for a chance of 40), which resets the
		// construction progress and puts the city on alert.
		cw.map.r = rolling(chance - 1);
		cw.execute(Client.msg("citySpyAction").put("empire", e.id).put("city", target.id).put("action", a.name()));
		assertEquals(0, target.constructionProgress);
		assertTrue("the city is on alert", target.alertAmount > 0);
		// Index 1 is the second result on each side, after the failed attempt's.
		assertEquals(Lang._t("spy_done_" + a.name(), target.name), e.spyActionResults.get(1).textFor(e));
		assertEquals(Lang._t("spy_suffered_" + a.name(), target.name), victim.spyActionResults.get(1).textFor(victim));

		int halved = a.successChance(spy, e, target, cw.map);
		assertTrue(halved < chance);
		// A roll equal to the lowered chance fails, and this time the spy is caught and removed.
		cw.map.r = rolling(halved);
		cw.execute(Client.msg("citySpyAction").put("empire", e.id).put("city", target.id).put("action", a.name()));
		assertNull("caught", e.getSpyFor(target));
	}
}
