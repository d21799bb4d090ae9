package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A coat of arms of an empire, a city or a player. */
public strictfp class CoatOfArms {
	public Charge[] charge;
	public Bonus customBonus;
	public ArmsLayout layout;
	public String[] specialCharge;

	public CoatOfArms() {
	}

	public CoatOfArms(Object obj) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String blazon() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static ArrayList<Bonus> chargeBonuses() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CoatOfArms copy() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void draw(MyDraw d, double v1, double v2, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void draw(MyDraw d, int i1, int i2, int i3, CoatOfArms.TinctureSlot tinctureSlot) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean equals(CoatOfArms arms) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Charge getActiveCharge() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Bonus getBonus() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getBonusOrTechDesc() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static CoatOfArms getConsistentAndSafe() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Tincture getFirstColour() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Tincture getFirstMetal() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public org.newdawn.slick.Color getMixedColor() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static CoatOfArms getRandom(Random r, HeraldicStyle heraldicStyle) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Tech.Choice getTech() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Tincture getTincture(CoatOfArms.TinctureSlot tinctureSlot) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean hasSpecialCharge() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setCharge(Charge charge, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setLayout(Object obj) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setSpecialCharge(String s, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setTincture(Tincture tincture, CoatOfArms.TinctureSlot tinctureSlot) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static CoatOfArms spectatorArms() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject toJSON() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Tincture getTincture(int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** Class Layout of CoatOfArms. */
	public static strictfp class Layout {
		public int charges;
		public int tinctures;

		public void drawLayout(MyDraw d, int i1, int i2) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public String getName() {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}

	/** The places in a coat of arms a tincture can be set to. */
	public strictfp enum TinctureSlot {
		TINCTURE0, TINCTURE1;

		public static CoatOfArms.TinctureSlot chargeTOf(int i) {
			throw new UnsupportedOperationException("missing: campaign");
		}

		public static CoatOfArms.TinctureSlot tinctureOf(int i) {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}
}
