package com.braveno.airships;

import com.braveno.catengine.Img;
import org.json.*;

/** A generic wreckage fragment image, loaded from the data files. Keys: name, img {src, x, y, w, h} in pixels. */
public strictfp class GenericFragment extends Loadable {
	public Img img;

	public GenericFragment(JSONObject o) {
		super(o.getString("name"));
		img = WeaponAppearance.img(o.getJSONObject("img"));
	}
}
