/*
 * Standalone tool that scans the game log and writes each compressed state that follows a
 * "DesyncState" marker line as indented JSON. The files are numbered from 0 in the order the
 * states appear.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DesyncHarvester {
	public static void main(String[] args) throws IOException {
		String[] ss = FileUtils.readFileToString(new File("/home/someuser/.airshipsgame/log.txt"), "ASCII").split("\n");
		boolean stateNext = false;
		int n = 0;
		for (String s : ss) {
			// Only the line right after a marker is decoded, and then the flag is reset.
			if (stateNext) {
				JSONObject o = new JSONObject(Compression.decompressFromString(s));
				FileUtils.write(new File("/home/someuser/Desktop/d" + (n++) + ".json"), o.toString(4), "UTF-8");
				stateNext = false;
			} else if (s.equals("DesyncState")) {
				stateNext = true;
			}
		}
	}
}
