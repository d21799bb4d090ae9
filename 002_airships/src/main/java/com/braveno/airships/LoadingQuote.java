package com.braveno.airships;

import com.braveno.catengine.Img;

/**
 * Quotes shown while a campaign world is generated: a picture of who said it and the
 * translation key of the text.
 */
public strictfp class LoadingQuote {
	/** One quote. */
	public static strictfp class Quote {
		public final Img img;
		public final String text;

		public Quote(Img img, String text) {
			this.img = img;
			this.text = text;
		}
	}

	/** A quote picked at random. */
	public static Quote getRandom() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
