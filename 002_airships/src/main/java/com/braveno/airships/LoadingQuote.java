package com.braveno.airships;

import com.braveno.catengine.Img;
import org.json.*;

/**
 * A quote shown while a campaign world is generated, loaded from the data files: a picture of who
 * said it and the translation key of the text. Keys: name, text (translation key), img {src, x, y,
 * w, h}.
 */
public strictfp class LoadingQuote extends Loadable {
	public final Img img;
	public final String text;

	public LoadingQuote(JSONObject o) {
		super(o.getString("name"));
		text = o.getString("text");
		JSONObject io = o.getJSONObject("img");
		img = new Img(io.getString("src"), io.getInt("x"), io.getInt("y"), io.getInt("w"), io.getInt("h"), false);
	}

	/** One quote. */
	public static strictfp class Quote {
		public final Img img;
		public final String text;

		public Quote(Img img, String text) {
			this.img = img;
			this.text = text;
		}
	}

	/** A quote picked at random, not from a seeded source since it only decorates the screen. */
	public static Quote getRandom() {
		java.util.ArrayList<LoadingQuote> qs = Loadable.all(LoadingQuote.class);
		LoadingQuote q = qs.get(AGame.ANIM_R.nextInt(qs.size()));
		return new Quote(q.img, q.text);
	}
}
