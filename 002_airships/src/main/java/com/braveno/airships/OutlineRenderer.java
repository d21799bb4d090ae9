/*
 * Command-line tool that builds a thickened copy of a bitmap font from a glyph sheet image (first
 * argument) and its Fount (second). It writes a new square PNG sheet (third) and a UTF-8 metrics
 * file (fourth). All glyphs are gathered into one map keyed by one-character strings and placed
 * left to right in rows. Each glyph is stamped 25 times at offsets 0 to 4 on both axes, so it
 * grows 5 pixels each way. Its position and enlarged size are written as it is placed.
 */
package com.braveno.airships;

import com.braveno.catengine.Fount;
import com.braveno.catengine.Img;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.imageio.ImageIO;

public strictfp class OutlineRenderer {
  public static void main(String[] args) throws IOException {
    BufferedImage srcImg = ImageIO.read(new File(args[0]));
    Fount srcFount = Fount.fromStream(null, new FileInputStream(args[1]));
    // A 512-pixel source gives a 1024 sheet, and any source 1024 or wider gets 2048.
    int newSz = srcImg.getWidth() < 1024 ? srcImg.getWidth() * 2 : 2048;
    BufferedImage trgImg = new BufferedImage(newSz, newSz, BufferedImage.TYPE_INT_ARGB);
    HashMap<String, Img> letters = new HashMap<>();
    for (int i = 0; i < srcFount.imgs.length; i++) {
      if (srcFount.imgs[i] != null) {
        letters.put(new String(new char[] { (char) i }), srcFount.imgs[i]);
      }
    }
    // Extended entries go in after the indexed ones, so an entry with the same character code
    // replaces the indexed glyph.
    for (Integer k : srcFount.extended.keySet()) {
      letters.put(new String(new char[] { (char) (int) k }), srcFount.extended.get(k));
    }
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(args[3])), "UTF-8"));
    out.println("letterSpacing " + (srcFount.letterSpacing - 5));
    out.println("letterXOffset " + (srcFount.letterOffset - 2));
    Graphics2D g = trgImg.createGraphics();
    int x = 4, y = 4;
    int lineH = srcFount.lineHeight + 6;
    for (String letter : letters.keySet()) {
      Img img = letters.get(letter);
      // Wraps when the glyph plus a 4-pixel margin would pass the right edge; rows are lineHeight
      // + 6 apart.
      if (x + img.srcWidth + 4 > newSz) {
        x = 4;
        y += lineH;
      }
      out.println(letter);
      out.println(x + " " + y + " " + (img.srcWidth + 5) + " " + (img.srcHeight + 5));
      for (int dy = 0; dy < 5; dy++) {
        for (int dx = 0; dx < 5; dx++) {
          g.drawImage(
              srcImg,
              x + dx, y + dy, x + dx + img.srcWidth, y + dy + img.srcHeight,
              img.srcX, img.srcY, img.srcX + img.srcWidth, img.srcY + img.srcHeight,
              null);
        }
      }
      // Advances 10 past the source width: 5 for the smear and 5 as a gap.
      x += img.srcWidth + 10;
    }
    out.close();
    ImageIO.write(trgImg, "PNG", new File(args[2]));
  }
}
