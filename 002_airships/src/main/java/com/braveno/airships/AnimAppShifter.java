/*
 * Developer utility that reads an animation-appearance JSON array and adds fixed offsets to the x
 * and y of every image in its first entry. It prints the shifted JSON with an indent of 4 and does
 * not write the file back.
 */
package com.braveno.airships;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnimAppShifter {

	public static void main(String[] args) throws IOException {
		String src = "/home/user/Desktop/Projects/Airships/data/AnimationAppearance/tankman.json";
		int dx = 842, dy = 687;
		JSONArray l = new JSONArray(FileUtils.readFileToString(new File(src)));
		JSONObject o = l.getJSONObject(0);
		JSONArray imgs = o.getJSONArray("images");
		for (int i = 0; i < imgs.length(); i++) {
			JSONObject img = imgs.getJSONObject(i);
			img.put("x", img.getInt("x") + dx);
			img.put("y", img.getInt("y") + dy);
		}
		System.out.println(l.toString(4));
	}
	
}
