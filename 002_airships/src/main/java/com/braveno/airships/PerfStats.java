/*
 * Collects timing counters for one measuring period in static fields that other code adds to, and
 * records named intervals between start and mark calls. check() compares the counters against
 * fixed thresholds and, if any is exceeded, sends one multi-line text report to
 * AirshipGame.instance.reportDebug. Every entry point returns at once unless
 * LaunchSettings.performanceStats is set. clear() resets the period counters but keeps prevGCCost,
 * prevNumGCs and badWorldFrameQueueSizeTicks, so those carry over from one check to the next.
 */
package com.braveno.airships;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public strictfp class PerfStats {
	public static long imageLoadTime;
	public static long worldTickTime;
	public static long numworldTicks;
	public static long syncTime;
	public static long renderTime;
	public static long numRenders;
	public static long inputTime;
	public static long prevGCCost;
	public static long prevNumGCs;
	public static TreeMap<String, Long> syncTimes = new TreeMap();
	public static ArrayList<String> timeEntries = new ArrayList();
	public static boolean didModLoading = false;
	public static int worldFrameQueueSize = 0;
	public static int badWorldFrameQueueSizeTicks = 0;

	/**
	 * Time of the last start or mark call, in milliseconds; mark measures from here.
	 */
	public static long markT;
	public static void start() {
		if (!LaunchSettings.performanceStats) { return; }
		markT = System.currentTimeMillis();
	}
	
	public static void mark(String name) {
		if (!LaunchSettings.performanceStats) { return; }
		long t = System.currentTimeMillis();
		long delta = t - markT;
		// Intervals of 5 ms or less are not recorded but still move markT, so marks 3 ms and 4 ms
		// apart add no entries.
		if (delta > 5) { timeEntries.add(delta + " " + name); }
		markT = t;
	}
	
	public static void clear() {
		if (!LaunchSettings.performanceStats) { return; }
		imageLoadTime = 0;
		worldTickTime = 0;
		numworldTicks = 0;
		syncTime = 0;
		renderTime = 0;
		numRenders = 0;
		inputTime = 0;
		syncTimes.clear();
		timeEntries.clear();
		didModLoading = false;
		worldFrameQueueSize = 0;
	}
	
	public static void check() {
		if (!LaunchSettings.performanceStats) { return; }
		// No report is made for a period flagged as mod loading; clear() resets the flag.
		if (didModLoading) { return; }
		long totalGCCost = 0;
		long totalNumGCs = 0;
		// Stays -1 if reading the beans fails, so the gc threshold cannot trigger.
		long gcCost = -1;
		long numGCs = -1;
		try {
			List<GarbageCollectorMXBean> beanz;
			beanz = ManagementFactory.getGarbageCollectorMXBeans();
		
			// Values are overwritten, not summed: the first valid bean with a nonzero collection
			// time wins, otherwise the last valid bean's values are kept.
			for (GarbageCollectorMXBean bean : beanz) {
				if (!bean.isValid()) { continue; }
				totalGCCost = bean.getCollectionTime();
				totalNumGCs = bean.getCollectionCount();
				if (totalGCCost > 0) { break; }
			}
			// Subtracting the previous totals gives the GC time and count since the last check.
			gcCost = totalGCCost - prevGCCost;
			numGCs = totalNumGCs - prevNumGCs;
			prevGCCost = totalGCCost;
			prevNumGCs = totalNumGCs;
		} catch (Throwable t) {
			// GC data is optional.
		}
		// Render and input limits only count once the current screen's time exceeds 1000.
		boolean expectSmoothInputAndRender = false;
		if (AirshipGame.instance.s instanceof StrategicScreen) {
			StrategicScreen ss = (StrategicScreen) AirshipGame.instance.s;
			expectSmoothInputAndRender = ss.time > 1000;
		}
		if (AirshipGame.instance.s instanceof UniScreen) {
			UniScreen us = (UniScreen) AirshipGame.instance.s;
			expectSmoothInputAndRender = us.time > 1000;
		}
		if (AirshipGame.instance.s instanceof WorldGenScreen) { return; }
		
		// The bad-queue streak only changes in periods that had world ticks, so 51 such checks in
		// a row with a queue above 50 trigger a report.
		if (numworldTicks > 0L) {
			if (worldFrameQueueSize > 50) {
				badWorldFrameQueueSizeTicks++;
			} else { badWorldFrameQueueSizeTicks = 0; }
		}

		if (badWorldFrameQueueSizeTicks > 50 || imageLoadTime > 300 || worldTickTime > 300 || syncTime > 200 || gcCost > 200 || ((renderTime > 400 || inputTime > 400) && expectSmoothInputAndRender)) {
			String info = "imageLoad " + imageLoadTime + "\nworldTick " + worldTickTime + "\n# " + numworldTicks + "\ninput " + inputTime + "\nrender " + renderTime + "\n# " + numRenders + "\ngc " + gcCost + "\nnumGCs " + numGCs + "\ntotal " + totalNumGCs + "\nsync " + syncTime;
			info += "\nframeQueue " + worldFrameQueueSize + " for " + badWorldFrameQueueSizeTicks;
			badWorldFrameQueueSizeTicks = 0;
			info += "\nfree " + Runtime.getRuntime().freeMemory() / 1024 / 1024 + " total " + Runtime.getRuntime().totalMemory() / 1024 / 1024 + " max " + Runtime.getRuntime().maxMemory() / 1024 / 1024;
			// Maximum heap minus the heap currently in use.
			info += "\npresumable free memory " + (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024 / 1024;
			info += "\n" + AirshipGame.instance.s.getClass().getSimpleName();
			if (AirshipGame.instance.s instanceof UniScreen) {
				info += "\n" + ((UniScreen) AirshipGame.instance.s).intent.getClass().getSimpleName();
			}
			info += "\n--";
			for (String s : timeEntries) {
				info += "\n  " + s;
			}
			info += "\n--";
			for (Map.Entry<String, Long> kv : syncTimes.entrySet()) {
				info += "\n  " + kv.getKey() + " " + kv.getValue();
			}
			AirshipGame.instance.reportDebug(info);
		}
	}
}
