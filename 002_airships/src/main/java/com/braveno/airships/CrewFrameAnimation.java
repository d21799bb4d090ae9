/*
 * Builds a frame animation from a JSON object: all frames are cut from one "src" image, with
 * interval defaulting to 160 ms, the offsets to 0 and loop to true.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class CrewFrameAnimation {
	public final Img[] frames;
	public final int interval;
	public final int dx;
	public final int dy;
	public final boolean loop;
	
	public CrewFrameAnimation(JSONObject o) {
		interval = o.optInt("interval", 160);
		dx = o.optInt("dx", 0);
		dy = o.optInt("dy", 0);
		loop = o.optBoolean("loop", true);
		JSONArray framesA = o.getJSONArray("frames");
		frames = new Img[framesA.length()];
		String src = o.getString("src");
		for (int i = 0; i < frames.length; i++) {
			JSONObject fo = framesA.getJSONObject(i);
			frames[i] = new Img(src,
					fo.getInt("x"),
					fo.getInt("y"),
					fo.getInt("w"),
					fo.getInt("h"),
					fo.optBoolean("flipped", false));
		}
	}
	
	/**
	 * Total play time of a one-shot animation, e.g. 6 frames at 160 ms give 960 ms.
	 */
	public int getLengthOr0IfLooping() {
		return loop ? 0 : interval * frames.length;
	}
}
