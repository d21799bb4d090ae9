/*
 * Tests coats of arms over loaded game data. A JSON round trip keeps equality, blazon and bonus,
 * and equality counts only the tincture slots the layout uses. Random arms in two heraldic styles
 * must never put metal next to metal or colour next to colour, neither between adjacent tinctures
 * nor between a charge and its field.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Coats of arms over the game data: what their JSON keeps, and random arms in each style. */
public class CoatOfArmsTest {
	@ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void data() throws Exception {
		System.setProperty("airships.staticDir", new File("002_airships").getAbsolutePath());
		System.setProperty("airships.gameDir", tmp.newFolder("game").getAbsolutePath());
		AirshipGame.PREFS = new AirshipsPrefs();
		Loadable.load();
	}

	@Test public void armsReadBackFromTheirJSONAreTheSameArmsAndOnlyUsedSlotsCount() {
		CoatOfArms a = CoatOfArms.getRandom(new Random(5), HeraldicStyle.ofName("player"));
		a.setLayout(ArmsLayout.PER_PALE);
		// A per pale layout, a special charge and a custom bonus make the round trip cover more
		// than a plain random shield.
		a.setSpecialCharge("Gryphon_of_ann", 1);
		a.customBonus = Bonus.ofName("ROCKETS");
		CoatOfArms b = new CoatOfArms(new JSONObject(a.toJSON().toString()));
		assertEquals(a, b);
		assertEquals(a.blazon(), b.blazon());
		assertEquals(Bonus.ofName("ROCKETS"), b.getBonus());
		// A tincture of a slot the layout does not use is not part of the arms.
		b.setTincture(Tincture.SABLE, CoatOfArms.TinctureSlot.TINCTURE2);
		b.setTincture(Tincture.SABLE, CoatOfArms.TinctureSlot.CHARGE3);
		assertEquals(a, b);
		// TINCTURE1 is changed to a different tincture, ARGENT if it was OR and otherwise OR,
		// which changes a used slot and so breaks equality.
		b.setTincture(b.getTincture(1) == Tincture.OR ? Tincture.ARGENT : Tincture.OR, CoatOfArms.TinctureSlot.TINCTURE1);
		assertNotEquals(a, b);
	}

	@Test public void randomArmsInEachStyleKeepTheRuleOfTincture() {
		Random r = new Random(1);
		for (String style : new String[] { "player", "city" }) {
			// There are 300 draws per style from one shared Random, so the second style continues
			// the sequence the first one left.
			for (int n = 0; n < 300; n++) {
				CoatOfArms a = CoatOfArms.getRandom(r, HeraldicStyle.ofName(style));
				for (int i = 0; i + 1 < a.layout.tinctures; i++) {
					assertNotEquals(a.blazon(), a.getTincture(i).metal, a.getTincture(i + 1).metal);
				}
				for (int i = 0; i < a.layout.charges; i++) {
					// Each charge's tincture is compared with the tincture of the field it lies
					// on, which chargeField gives.
					assertNotEquals(a.blazon(), a.getTincture(a.layout.chargeField(i)).metal, a.getTincture(CoatOfArms.TinctureSlot.chargeTOf(i)).metal);
				}
			}
		}
	}
}
