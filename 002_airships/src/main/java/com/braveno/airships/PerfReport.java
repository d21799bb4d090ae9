/*
 * Collects per-frame tick and render durations for one combat into histograms and running totals,
 * alongside ship, module and screen counts taken at construction. Callers feed each frame's
 * milliseconds through the count methods, then read the JSON summary or the slow-performance
 * check.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerfReport {
	/**
	 * Exclusive upper bounds in ms: eight bounds give nine buckets, and the last bucket holds 256
	 * ms and more.
	 */
	public static final int[] FRAME_TIME_BOUNDARIES = {2, 4, 8, 16, 32, 64, 128, 256};
	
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
	 * Ship and module totals are summed across all sides once here, so later fleet changes are not
	 * reflected.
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
	
	/**
	 * Adds to the first bucket whose bound exceeds ms. For example, 5 ms fails 2 and 4 and lands
	 * in bucket 2 (under 8), 300 ms falls through to the last bucket, and negatives land in bucket
	 * 0.
	 */
	public strictfp void countTickTime(int ms) {
		totalTickMs += ms;
		++totalTickFrames;
		for (int i = 0; i < FRAME_TIME_BOUNDARIES.length; ++i) {
			if (ms < FRAME_TIME_BOUNDARIES[i]) {
				++tickTimeCounts[i];
				return;
			}
		}
		++tickTimeCounts[tickTimeCounts.length - 1];
	}
	
	public strictfp void countRenderTime(int ms) {
		totalRenderMs += ms;
		++totalRenderFrames;
		for (int i = 0; i < FRAME_TIME_BOUNDARIES.length; ++i) {
			if (ms < FRAME_TIME_BOUNDARIES[i]) {
				++renderTimeCounts[i];
				return;
			}
		}
		++renderTimeCounts[tickTimeCounts.length - 1];
	}
	
	@Override
	public strictfp String toString() {
		JSONObject o = new JSONObject();
		String tcReport = "";
		JSONArray tickCounts = new JSONArray();
		for (int i = 0; i < tickTimeCounts.length; ++i) {
			tickCounts.put(tickTimeCounts[i]);
			// Each entry is labelled by its exclusive bound and the last by "+". The trailing ", "
			// is cut off below.
			tcReport += (i == tickTimeCounts.length - 1 ? "+" : (FRAME_TIME_BOUNDARIES[i] + "")) + ": " + tickTimeCounts[i] + ", ";
		}
		o.put("tickCounts", tickCounts);
		o.put("tickCountReport", tcReport.substring(0, tcReport.length() - 2));
		String rcReport = "";
		JSONArray renderCounts = new JSONArray();
		for (int i = 0; i < renderTimeCounts.length; ++i) {
			renderCounts.put(renderTimeCounts[i]);
			rcReport += (i == renderTimeCounts.length - 1 ? "+" : (FRAME_TIME_BOUNDARIES[i] + "")) + ": " + renderTimeCounts[i] + ", ";
		}
		o.put("renderCounts", renderCounts);
		o.put("renderCountReport", rcReport.substring(0, rcReport.length() - 2));
		o.put("numShips", numShips);
		o.put("numModules", numModules);
		// Dividing by frames plus one avoids division by zero. For example, 100 ms over 9 frames
		// reports 10.
		o.put("avgTickTime", totalTickMs / (totalTickFrames + 1));
		o.put("avgRenderTime", totalRenderMs / (totalRenderFrames + 1));
		o.put("tickFrames", totalTickFrames);
		o.put("renderFrames", totalRenderFrames);
		o.put("screenW", screenW);
		o.put("screenH", screenH);
		o.put("lighting", Appearance.useLighting && !Appearance.useSimpleGraphics && !Appearance.shaderLoadFailed);
		return o.toString(4);
	}
	
	public strictfp boolean hasBadPerformance() {
		// Fewer than ten samples of either kind, or a zero total, gives no verdict.
		if (totalTickFrames < 10 || totalRenderFrames < 10 || totalRenderMs == 0 || totalTickMs == 0) {
			return false;
		}
		return (totalTickMs / (totalTickFrames + 1)) > 500 || (totalRenderMs / (totalRenderFrames + 1)) > 500;
	}
}
