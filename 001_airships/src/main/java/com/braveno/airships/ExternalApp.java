/*
 * An appearance placed at a grid offset, with a JSON reader and a horizontal mirror that plug into
 * BonusableValue as construct and derive steps.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class ExternalApp {
	public final Appearance app;
	public final int dx, dy;

	public ExternalApp(Appearance app, int dx, int dy) {
		this.app = app;
		this.dx = dx;
		this.dy = dy;
	}
	
	public static class FromJSON implements BonusableValue.FromJSON<ExternalApp> {
		@Override
		public strictfp ExternalApp construct(JSONObject ea, BonusSet b) {
			// Missing "x" or "y" default to 0; "appearance" is required.
			return new ExternalApp(new Appearance(ea.getJSONObject("appearance")), ea.optInt("x", 0), ea.optInt("y", 0));
		}
	}
	
	public static class Flip implements BonusableValue.Derive<ExternalApp, ExternalApp> {
		public final int w;

		public Flip(int w) {
			this.w = w;
		}

		@Override
		public strictfp ExternalApp derive(ExternalApp ea) {
			// Mirrors the left offset inside width w, e.g. w 10, appearance width 3 and dx 2 give
			// 10 - 3 - 2 = 5; dy is kept.
			int fromRight = w - ea.app.width() - ea.dx;
			return new ExternalApp(ea.app.flip(), fromRight, ea.dy);
		}
	}
}
