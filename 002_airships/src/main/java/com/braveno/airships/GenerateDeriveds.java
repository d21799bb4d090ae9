package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Generates, for each spritesheet bundle:
 * <ul>
 * <li>Time-of-day lightmap images and a blueprint image, baked from the bump map
 * <li>Fragment sheet and fragment bump images
 * <li>Damaged sheet, damaged bump and damaged time-of-day images
 * </ul>
 * and writes the collected fragment mapping to fragments.txt.
 */
public strictfp class GenerateDeriveds {
  /**
   * Offline tool. An empty mod list means only base data is baked, and output goes to data/images
   * under the working directory.
   */
  public static void main(String[] args) throws Exception {
    Mod.overrideModsToLoad(new ArrayList<String>(), null);
	
	Loadable.load();
	
	File imgsF = new File("data/images");
	
	String mapping = "";
	
	for (SpritesheetBundle ssb : Loadable.all(SpritesheetBundle.class)) {
		mapping += bake(ssb, imgsF);
	}
	
	// Overwritten each run with the mappings of all bundles concatenated in load order.
	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(imgsF, "fragments.txt")), "UTF-8"));
	bw.write(mapping);
	bw.close();
  }

  /**
   * Writes the derived images of one bundle into imgsF (see the class comment) and returns its
   * part of the fragment mapping ("" if it has no fragments).
   */
  public static String bake(SpritesheetBundle ssb, File imgsF) throws Exception {
	String mapping = "";
	if (ssb.bump != null) {
		System.out.println("BUMPING " + ssb.name);
		for (TimeOfDay tod : TimeOfDay.getOriginals()) {
			ImageIO.write(LightmapBakery.bake(ssb.name, ssb.bump, tod), "PNG", new File(imgsF, ssb.name + tod.name + ".png"));
		}
		ImageIO.write(LightmapBakery.bakeBlueprint(ssb.name), "PNG", new File(imgsF, ssb.name + "BLUEPRINT.png"));
	}
	// Fragments also require a bump map. A bundle with fragments but no bump gets no fragment
	// or damaged output.
	if (ssb.fragments != null && ssb.bump != null) {
		System.out.println("FRAGGING " + ssb.name);
		FragmentGen.FragmentInfo fi = FragmentGen.generate(ssb);
		ImageIO.write(fi.sheet, "PNG", new File(imgsF, ssb.name + "FRAGMENTS.png"));
		// Bump-derived files are named after the bump sheet, not the bundle.
		ImageIO.write(fi.bump, "PNG", new File(imgsF, ssb.bump + "FRAGMENTS.png"));
		mapping = fi.mapping;
		Utils.Pair<BufferedImage, BufferedImage> p = DamagedAppGen.generate(ssb.name, ssb.bump, ssb.fragments);
		ImageIO.write(p.a, "PNG", new File(imgsF, ssb.name + "DAMAGED.png"));
		ImageIO.write(p.b, "PNG", new File(imgsF, ssb.bump + "DAMAGED.png"));
		// Damaged lightmaps are baked from the generated damaged images, so this must follow
		// DamagedAppGen.
		for (TimeOfDay tod : TimeOfDay.getOriginals()) {
			ImageIO.write(LightmapBakery.bake(p.a, p.b, tod), "PNG", new File(imgsF, ssb.name + "DAMAGED" + tod.name + ".png"));
		}
	}
	return mapping;
  }
}
