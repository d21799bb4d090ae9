/*
 * Runs three command-line developer tools, LightGen, CombatLayoutPrinter and OutlineRenderer, on
 * files in a temporary folder. The tests then read the images and fonts back and check chosen
 * pixels and metrics. The outline test works on the shipped sans12 font under 002_airships/data.
 * It compares the result with that source font, read the same way through Fount.fromStream.
 */
package com.braveno.airships;

import static org.junit.Assert.*;

import com.braveno.catengine.Fount;
import com.braveno.catengine.Img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The developer tools that take file arguments: light images, combat layouts and outlined fonts. */
public class DevToolsTest {
	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	private File out(String name) {
		return new File(tmp.getRoot(), name);
	}

	@Test public void lightGenWritesASquareLightFadingFromTheCentreTowardsTheRight() throws IOException {
		LightGen.main(new String[] { "100", out("light.png").getPath() });
		BufferedImage img = ImageIO.read(out("light.png"));
		assertEquals(100, img.getWidth());
		assertEquals(100, img.getHeight());
		// The centre (50, 50) is full white, x 75 is half bright, and x 25 on the left is black;
		// only the one middle row is checked.
		assertEquals(0xffffff, img.getRGB(50, 50) & 0xffffff);
		assertEquals(0x7f7f7f, img.getRGB(75, 50) & 0xffffff);
		assertEquals(0, img.getRGB(25, 50) & 0xffffff);
	}

	@Test public void combatLayoutPrinterDrawsEachSidesTilesMirroringFlippedShips() throws IOException {
		String tiles = "\"tiles\": [{\"x\": 0, \"y\": 0}, {\"x\": 1, \"y\": 0}, {\"x\": 2, \"y\": 1}]";
		File combat = out("combat.json");
		FileUtils.write(combat, "{\"sides\": ["
				+ "{\"ships\": [{\"name\": \"Kite\", \"networkID\": \"1\", \"x\": 0, \"y\": 0, \"flipped\": false, " + tiles + "}]},"
				+ "{\"ships\": [{\"name\": \"Hawk\", \"networkID\": \"2\", \"x\": 200, \"y\": 0, \"flipped\": true, " + tiles + "}]}]}", "UTF-8");
		CombatLayoutPrinter.main(new String[] { combat.getPath(), out("layout.png").getPath() });
		BufferedImage img = ImageIO.read(out("layout.png"));
		// The origin of the drawing is at (3200, 400); tiles are 16 px.
		int ox = 3200 + 8, oy = 400 + 8;
		assertTrue("side 1 green", green(img.getRGB(ox, oy)) > red(img.getRGB(ox, oy)));
		assertEquals("no tile (0, 1)", 0xffffff, img.getRGB(ox, oy + 16) & 0xffffff);
		assertNotEquals("tile (2, 1)", 0xffffff, img.getRGB(ox + 32, oy + 16) & 0xffffff);
		// Flipped: tile x 2 drawn at x 0, tile x 0 at x 2.
		assertTrue("side 2 red", red(img.getRGB(ox + 200, oy + 16)) > green(img.getRGB(ox + 200, oy + 16)));
		// The flipped ship starts 200 px to the right, so x 232 is two tiles in; row 1 stays white
		// there, while x 200 in the same row is drawn red.
		assertEquals("flipped: no tile (2, 1)", 0xffffff, img.getRGB(ox + 232, oy + 16) & 0xffffff);
	}

	/**
	 * Red and green bytes of a packed RGB int, used to tell the two sides' colours apart.
	 */
	private static int red(int rgb) { return (rgb >> 16) & 0xff; }

	private static int green(int rgb) { return (rgb >> 8) & 0xff; }

	/**
	 * Counts a font's glyphs as its extended ones plus every non-null slot of imgs, so two fonts
	 * can be compared whatever characters they hold.
	 */
	private static int glyphs(Fount f) {
		int n = f.extended.size();
		for (Img i : f.imgs) {
			if (i != null) { n++; }
		}
		return n;
	}

	@Test public void outlineRendererWritesAFontWithEveryGlyphGrownByItsOutline() throws IOException {
		File font = new File("002_airships/data/images/sans12.png");
		File metrics = new File("002_airships/data/fontmetrics/sans12");
		OutlineRenderer.main(new String[] { font.getPath(), metrics.getPath(), out("o.png").getPath(), out("o.fnt").getPath() });
		Fount src = Fount.fromStream(null, new FileInputStream(metrics));
		Fount outlined = Fount.fromStream(null, new FileInputStream(out("o.fnt")));
		BufferedImage img = ImageIO.read(out("o.png"));

		// The output sheet is twice as wide as the source image.
		assertEquals(ImageIO.read(font).getWidth() * 2, img.getWidth());
		// letterSpacing shrinks by 5, while the width and height of each glyph grow by 5, as
		// checked on 'A' below.
		assertEquals(src.letterSpacing - 5, outlined.letterSpacing);
		assertEquals(glyphs(src), glyphs(outlined));
		Img a = outlined.imgs['A'];
		assertEquals(src.imgs['A'].srcWidth + 5, a.srcWidth);
		assertEquals(src.imgs['A'].srcHeight + 5, a.srcHeight);
		int opaque = 0;
		for (int y = a.srcY; y < a.srcY + a.srcHeight; y++) {
			for (int x = a.srcX; x < a.srcX + a.srcWidth; x++) {
				// Alpha is the top byte, shifted down unsigned; any non-zero value counts the
				// pixel as drawn inside A's source rectangle.
				if ((img.getRGB(x, y) >>> 24) != 0) { opaque++; }
			}
		}
		assertTrue("the A is drawn in its place", opaque > 0);
	}
}
