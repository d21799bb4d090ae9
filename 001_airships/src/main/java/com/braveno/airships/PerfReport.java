/*
 * Gathers combat performance statistics: ship and module counts at construction, screen size, and
 * ms-per-frame histograms for ticks and renders. countTickTime and countRenderTime are called once
 * per frame and also keep running totals. toString turns the statistics into indented JSON, and
 * hasBadPerformance judges them against a 500 ms average.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class PerfReport {
	/**
	 * There are nine histogram buckets: bucket i counts times below FRAME_TIME_BOUNDARIES[i] that
	 * missed all earlier buckets, and the last counts 256 ms and up. For example, 10 ms lands in
	 * bucket 3 (<16) and 0 ms in bucket 0.
	 */
	public static final int[] FRAME_TIME_BOUNDARIES = new int[] { 2, 4, 8, 16, 32, 64, 128, 256 };
	public final int[] tickTimeCounts = new int[FRAME_TIME_BOUNDARIES.length + 1];
	public final int[] renderTimeCounts = new int[FRAME_TIME_BOUNDARIES.length + 1];
	public int totalTickMs;
	public int totalRenderMs;
	public int totalTickFrames;
	public int totalRenderFrames;
	public int numShips;
	public int numModules;
	public int screenW;
	public int screenH;
	
	/**
	 * Counts are taken once here, so ships or modules added or lost later are not reflected.
	 */
	public PerfReport(Combat c, ScreenMode sm) {
		for (Combat.Side s : c.sides) {
			numShips += s.ships.size();
			for (Airship ship : s.ships) {
				numModules += ship.modules.size();
			}
		}
		screenW = sm.width;
		screenH = sm.height;
	}
	
	public void countTickTime(int ms) {
		totalTickMs += ms;
		totalTickFrames++;
		for (int i = 0; i < FRAME_TIME_BOUNDARIES.length; i++) {
			if (ms < FRAME_TIME_BOUNDARIES[i]) {
				tickTimeCounts[i]++;
				return;
			}
		}
		tickTimeCounts[tickTimeCounts.length - 1]++;
	}
	
	public void countRenderTime(int ms) {
		totalRenderMs += ms;
		totalRenderFrames++;
		for (int i = 0; i < FRAME_TIME_BOUNDARIES.length; i++) {
			if (ms < FRAME_TIME_BOUNDARIES[i]) {
				renderTimeCounts[i]++;
				return;
			}
		}
		renderTimeCounts[tickTimeCounts.length - 1]++;
	}
	
	public String toString() {
		JSONObject o = new JSONObject();
		String tcReport = "";
		JSONArray tickCounts = new JSONArray();
		for (int i = 0; i < tickTimeCounts.length; i++) {
			tickCounts.put(tickTimeCounts[i]);
			// Each entry reads "boundary: count, ", with "+" for the overflow bucket; the
			// substring below drops the final ", ".
			tcReport += ((i == tickTimeCounts.length - 1) ? "+" : (FRAME_TIME_BOUNDARIES[i] + "")) + ": " + tickTimeCounts[i] + ", ";
		}
		o.put("tickCounts", tickCounts);
		o.put("tickCountReport", tcReport.substring(0, tcReport.length() - 2));
		String rcReport = "";
		JSONArray renderCounts = new JSONArray();
		for (int i = 0; i < renderTimeCounts.length; i++) {
			renderCounts.put(renderTimeCounts[i]);
			rcReport += ((i == renderTimeCounts.length - 1) ? "+" : (FRAME_TIME_BOUNDARIES[i] + "")) + ": " + renderTimeCounts[i] + ", ";
		}
		o.put("renderCounts", renderCounts);
		o.put("renderCountReport", rcReport.substring(0, rcReport.length() - 2));
		o.put("numShips", numShips);
		o.put("numModules", numModules);
		// Averages use integer division by frames + 1, so 1000 ms over 9 frames gives 100.
		o.put("avgTickTime", totalTickMs / (totalTickFrames + 1));
		o.put("avgRenderTime", totalRenderMs / (totalRenderFrames + 1));
		o.put("tickFrames", totalTickFrames);
		o.put("renderFrames", totalRenderFrames);
		o.put("screenW", screenW);
		o.put("screenH", screenH);
		o.put("lighting", Appearance.useLighting && !Appearance.useSimpleGraphics && !Appearance.shaderLoadFailed);
		return o.toString(4);
	}

	public boolean hasBadPerformance() {
		// Fewer than 10 frames of either kind, or a zero total, never counts as bad. Otherwise
		// either average above 500 ms does.
		if (totalTickFrames < 10 || totalRenderFrames < 10 || totalRenderMs == 0 || totalTickMs == 0) { return false; }
		
		return
			totalTickMs / (totalTickFrames + 1) > 500 ||
			totalRenderMs / (totalRenderFrames + 1) > 500;
	}
}
