package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;
import org.json.*;

/** A time of day and weather of a combat: lighting, sky and clouds, loaded from the data files. */
public strictfp class TimeOfDay extends Loadable {
	public org.newdawn.slick.Color ambient;
	public float ambientAmt;
	public float ambientSaturation;
	public Clr ambientTint;
	public org.newdawn.slick.Color backdropAmbient;
	public float backdropAmbientSaturation;
	public boolean cloudBottomsAligned;
	public TimeOfDay.CloudSet clouds;
	public Clr deepSoilTint;
	public WeatherEffect effect;
	public org.newdawn.slick.Color[] light;
	public float lightStrength;
	public int skyColorBandHeight;
	public Clr[] skyColors;

	public TimeOfDay(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static ArrayList<TimeOfDay> getOriginals() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static TimeOfDay getRandom(Random r, LandscapeType lt, Season season) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static TimeOfDay ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** The cloud appearances a time of day uses. */
	public static strictfp class CloudSet {
		public ArrayList<Appearance> clouds = new ArrayList<>();
	}
}
