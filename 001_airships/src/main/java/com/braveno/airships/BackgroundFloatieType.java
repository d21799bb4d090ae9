/*
 * An immutable floatie type read from JSON. It holds a weight for random picking, a horizontal
 * speed, bob amplitude and period, an appearance, and a colour to substitute together with its
 * candidate replacements.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class BackgroundFloatieType extends Loadable {
	public final int weight;
	public final double xSpeed;
	public final double yAmplitude;
	public final int yPeriod;
	public final Appearance app;
	public final Clr subColor;
	public final ArrayList<Clr> replacementColors = new ArrayList<Clr>();
	
	public BackgroundFloatieType(JSONObject o) {
		super(o.getString("name"));
		weight = o.getInt("weight");
		xSpeed = o.getDouble("xSpeed");
		yAmplitude = o.getDouble("yAmplitude");
		yPeriod = o.getInt("yPeriod");
		app = new Appearance(o.getJSONObject("appearance"));
		// replacementColors is read only when subColor is present. Without subColor both fields
		// become magenta, so the list holds exactly one entry.
		if (o.has("subColor")) {
			JSONObject co = o.getJSONObject("subColor");
			subColor = new Clr(co.getInt("r"), co.getInt("g"), co.getInt("b"));
			
			JSONArray colorArray = o.getJSONArray("replacementColors");
			for (int i = 0; i < colorArray.length(); i++) {
				co = colorArray.getJSONObject(i);
				replacementColors.add(new Clr(co.getInt("r"), co.getInt("g"), co.getInt("b")));
			}
		} else {
			subColor = new Clr(255, 0, 255);
			replacementColors.add(new Clr(255, 0, 255));
		}
	}
}
