/*
 * Offline tool that loads all game data and writes derived images into data/images under the
 * working directory. Each spritesheet bundle with a bump map gets a lit sheet for every original
 * time of day, plus a blueprint. Bundles that also have fragments additionally get fragment
 * sheets, damaged sheets and lit damaged sheets. The fragment mappings from all bundles are joined
 * and written to fragments.txt as UTF-8.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public strictfp class GenerateDeriveds {
	public static void main(String[] args) throws Exception {
		Mod.overriddenEnabledModIds = new ArrayList<>();
		Loadable.load();
		File imgsF = new File("data/images");
		
		String mapping = "";
		for (SpritesheetBundle ssb : Loadable.all(SpritesheetBundle.class)) {
			if (ssb.bump != null) {
				System.out.println("BUMPING " + ssb.name);
				for (TimeOfDay tod : TimeOfDay.getOriginals()) {
					ImageIO.write(LightmapBakery.bake(ssb.name, ssb.bump, tod), "PNG", new File(imgsF, ssb.name + tod.name + ".png"));
				}
				ImageIO.write(LightmapBakery.bakeBlueprint(ssb.name), "PNG", new File(imgsF, ssb.name + "BLUEPRINT.png"));
			}
			if (ssb.fragments != null && ssb.bump != null) {
				System.out.println("FRAGGING " + ssb.name);
				FragmentGen.FragmentInfo fi = FragmentGen.generate(ssb);
				ImageIO.write(fi.sheet, "PNG", new File(imgsF, ssb.name + "FRAGMENTS.png"));
				ImageIO.write(fi.bump, "PNG", new File(imgsF, ssb.bump + "FRAGMENTS.png"));
				mapping += fi.mapping;

				// The damaged image and its damaged bump map come back as a pair. They are written
				// out and then relit for each time of day, as the plain bundle was above.
				Utils.Pair<BufferedImage, BufferedImage> p = DamagedAppGen.generate(ssb.name, ssb.bump, ssb.fragments);
				ImageIO.write((RenderedImage) p.a, "PNG", new File(imgsF, ssb.name + "DAMAGED.png"));
				ImageIO.write((RenderedImage) p.b, "PNG", new File(imgsF, ssb.bump + "DAMAGED.png"));
				for (TimeOfDay tod : TimeOfDay.getOriginals()) {
					ImageIO.write(LightmapBakery.bake(p.a, p.b, tod), "PNG", new File(imgsF, ssb.name + "DAMAGED" + tod.name + ".png"));
				}
			}
		}
		
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(imgsF, "fragments.txt")), "UTF-8"));
		bw.write(mapping);
		bw.close();
	}
}
