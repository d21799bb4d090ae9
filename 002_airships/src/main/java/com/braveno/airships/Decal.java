/*
 * A decal placed at x, y on a layer, with optional paint, and its round trip to and from JSON. The
 * reading constructor defaults enabled to true and layer to 1 when those keys are absent, and the
 * paint key is written only when paint is set.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class Decal implements JSONAble {
	public DecalType type;
	public int x, y, layer;
	public boolean enabled = true;
	public PaintType paint;
	/**
	 * The value is random per instance and transient, so it is not stored in JSON and each loaded
	 * decal gets a fresh one.
	 */
	public transient int animOffset = AGame.ANIM_R.nextInt(100000);
	
	public Decal(DecalType type, int x, int y, int layer) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.layer = layer;
	}
	
	public Decal(JSONObject o) {
		type = DecalType.ofName(o.getString("type"));
		x = o.getInt("x");
		y = o.getInt("y");
		enabled = o.optBoolean("enabled", true);
		layer = o.optInt("layer", 1);
		if (o.has("paint")) {
			paint = PaintType.valueOf(o.getString("paint"));
		}
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject o = new JSONObject()
				.put("type", type.name)
				.put("x", x)
				.put("y", y)
				.put("enabled", enabled)
				.put("layer", layer);
		if (paint != null) {
			o.put("paint", paint.name);
		}
		return o;
	}
}
