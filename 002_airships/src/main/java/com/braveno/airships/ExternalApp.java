/*
 * Holds an Appearance placed at a pixel offset (dx, dy). FromJSON builds one from JSON, and Flip
 * mirrors one horizontally inside a container of width w.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class ExternalApp {
	public final Appearance app;
	public final int dx;
	public final int dy;
	public ExternalApp(Appearance app, int dx, int dy) {
		this.app = app;
		this.dx = dx;
		this.dy = dy;
	}
	
	public static class FromJSON implements BonusableValue.FromJSON<ExternalApp> {
		public strictfp ExternalApp construct(JSONObject ea, BonusSet bonuses) {
			// A missing x or y key defaults to 0, but the appearance object is required.
			return new ExternalApp(new Appearance(ea.getJSONObject("appearance")), ea.optInt("x", 0), ea.optInt("y", 0));
		}
	}
	
	public static class Flip implements BonusableValue.Derive<ExternalApp, ExternalApp> {
		public final int w;
		public Flip(int w) {
			this.w = w;
		}
		
		public strictfp ExternalApp derive(ExternalApp ea) {
			// Mirrors the left offset so the part keeps its distance from the right edge. For
			// example, w=64, width 10 and dx=4 give 64-10-4=50.
			int fromRight = w - ea.app.width() - ea.dx;
			return new ExternalApp(ea.app.flip(), fromRight, ea.dy);
		}
	}
}
