/*
 * Standalone tool that loads every ship design from the "landships" and "ships" folders and plays
 * simulated battles between all designs costing at most 300, then prints win counts. fight
 * balances the number of ships on each side until the total costs are within 15% of each other. It
 * then places the two fleets facing each other over a bedrock strip and ticks the combat up to
 * 10000 times. Every 100 ticks it saves a PNG snapshot drawn by drawCombat.
 */
package com.braveno.airships;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class Arena {
  public static BufferedImage drawCombat(Combat c) {
    // The 3200 shift on x puts world x from -3200 to 3200 across the 6400-pixel width.
    BufferedImage img = new BufferedImage(6400, 3200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    
    g.translate(3200, 512);
    
    Color c2 = Color.GREEN;
    for (Combat.Side s : c.sides) {
      int j = 0;
      for (Airship a : s.ships) {
        // Side 0 starts green and side 1 red. Each further ship on a side is lightened by 10 in
        // red and green and by 3 in blue, capped at 255, so the third green ship is (20, 255, 6).
        g.setColor(new Color(StrictMath.min(255, c2.getRed() + j * 10), StrictMath.min(255, c2.getGreen() + j * 10), StrictMath.min(255, c2.getBlue() + j * 3)));
        j++;
        for (Tile t : a.tiles) {
          // Each tile is a 16-pixel square offset from the ship's position.
          int x = a.getIntX() + a.gridXToWorldX(t.x, 1) * 16;
          int y = a.getIntY() + t.y * 16;
          g.fillRect(x, y, 16, 16);
        }
        g.setColor(Color.BLACK);
        g.drawString(a.getName(), (int) (a.getX() + a.getBBWidth() / 2.0), (int) (a.getY() + a.getBBHeight() / 2.0));
      }
      c2 = Color.RED;
    }
    
    g.setColor(Color.DARK_GRAY);
    for (LandFormation lf : c.landFormations) {
      for (int y = 0; y < lf.grid.length; y++) {
        for (int x = 0; x < lf.grid[0].length; x++) {
          // Every grid cell is filled dark gray, whatever it holds.
          g.fillRect((int) lf.getX() + x * 16, (int) lf.getY() + y * 16, 16, 16);
        }
      }
    }
    
    return img;
  }
  
  public static void main(String[] args) {
    // The game data, without mods, as ShipDrawer loads it.
    Mod.overrideModsToLoad(new ArrayList<String>(), null);
    Loadable.load();
    ArrayList<Airship> designs = new ArrayList<Airship>();
    for (String n : new String[] { "landships", "ships" }) {
      File shipsDir = new File(AGame.getGameDirectory(), n);
      for (File f : shipsDir.listFiles()) {
        // Hidden and non-JSON files are skipped. Files that fail to parse are reported and left
        // out.
        if (!f.getName().startsWith(".") && f.getName().endsWith(".json")) {
          try {
            designs.add(new Airship(new JSONObject(FileUtils.readFileToString(f, "UTF-8"))));
          } catch(Exception e) { System.out.println(f.getName() + " is not loadable."); }
        }
      }
    }
    
    // Win counts run parallel to designs and are found by indexOf.
    int[] wins = new int[designs.size()];
    
    for (Airship da : designs) {
      if (da.getCost() > 300) { continue; }
      // Every ordered pair is played, including a design against itself, and each pairing is
      // fought twice with the sides swapped. A pair of different designs is therefore fought four
      // times and a design against itself twice.
      for (Airship db : designs) {
        if (db.getCost() > 300) { continue; }
        boolean bwins = fight(da, db);
        System.out.println(da.getName() + " vs " + db.getName() + ": " + (bwins ? db.getName() : da.getName()) + " wins");
        wins[designs.indexOf(bwins ? db : da)]++;
        // Swaps the two designs for the second fight. The two assignments after it restore them,
        // so the rest of the inner loop still uses the outer design as da.
        Airship tmp = db;
        db = da;
        da = tmp;
        bwins = fight(da, db);
        System.out.println(da.getName() + " vs " + db.getName() + ": " + (bwins ? db.getName() : da.getName()) + " wins");
        wins[designs.indexOf(bwins ? db : da)]++;
        da = db;
        db = tmp;
      }
    }
    
    for (Airship d : designs) {
      System.out.println(wins[designs.indexOf(d)] + " wins for " + d.getName());
    }
  }

  // True if a or b fit into each other by 15%.
  // Self-symmetrical.
  static boolean within15percent(double d) {
    // The bounds are reciprocals, so a ratio and its inverse give the same answer.
    return d <= 1.15 && d >= 1/1.15;
  }
    
  public static boolean fight(Airship designA, Airship designB) {
    int numA = 1;
    int numB = 1;
    // Adds a ship to the cheaper side until the costs match or either count reaches 12. With A at
    // 100 and B at 250, the counts go 2:1, 3:1, 3:2, 4:2 and stop at 5:2, where both sides cost
    // 500.
    while (numA < 12 && numB < 12 && !within15percent(1.0 * numA * designA.getCost() / numB / designB.getCost())) {
      if (numA * designA.getCost() > numB * designB.getCost()) {
        numB++;
      } else {
        numA++;
      }
    }
    
    System.out.println(numA + " " + designA.getName() + " (" + (numA * designA.getCost()) + ") vs " + numB + " " + designB.getName() + " (" + (numB * designB.getCost()) + ")");
    
    Random r = new Random();
    
    int bWins = 0;
    // Runs a single battle, so the result is true exactly when side B wins it.
    for (int i2 = 0; i2 < 1; i2++) {
      Combat c = new Combat(null, TimeOfDay.ofName("DAY"));
      // The fixed seed is printed on failure, so the failing run can be named.
      long seed = -167288957399612368L;
      c.setRandomSeed(seed);
      for (int i = 0; i < numA; i++) {
        Airship ship = designA.clone();
        if (ship.type.onGround) {
          // Ground ships stand in one row leftward from -1600, with 20-unit gaps, 50 above the
          // ground line at y = 512.
          ship.setX(-1600.0 - i * (ship.getBBWidth() + 20));
          ship.setY(512.0 - ship.getBBHeight() - 50);
        } else {
          ship.setX(-1600.0 - (i / 3) * (ship.getBBWidth() + 20));
          // Air ships are stacked in columns of three at 95% of their service ceiling. For
          // example, i = 4 goes to column 1, row 1.
          ship.setY(512.0 - ship.serviceCeiling() * 0.95 + (i % 3) * (ship.getBBHeight() + 20));
        }
        // Each AI is given its own side first and the enemy side second.
        ship.ai = new TacticalAI(ship, c, c.sides.get(0), c.sides.get(1));
        // Side A faces unflipped and side B flipped, so the two fleets face each other.
        ship.flipped = false;
        ship.flipTo = false;
        ship.repair();
        c.sides.get(0).ships.add(ship);
      }
      for (int i = 0; i < numB; i++) {
        Airship ship = designB.clone();
        if (ship.type.onGround) {
          ship.setX(1600.0 + i * (ship.getBBWidth() + 20));
          ship.setY(512.0 - ship.getBBHeight() - 50);
        } else {
          ship.setX(1600.0 + (i / 3) * (ship.getBBWidth() + 20));
          ship.setY(512.0 - ship.serviceCeiling() * 0.95 + (i % 3) * (ship.getBBHeight() + 20));
        }
        ship.ai = new TacticalAI(ship, c, c.sides.get(1), c.sides.get(0));
        ship.flipped = true;
        ship.flipTo = true;
        ship.repair();
        c.sides.get(1).ships.add(ship);
      }
      
      LandFormation ground = new LandFormation(-3200.0, 512.0, 400, 2, LandscapeType.ofName("GRASSLAND"));
      for (int y = 0; y < ground.grid.length; y++) {
        for (int x = 0; x < ground.grid[0].length; x++) {
          // The whole grid is overwritten with bedrock.
          ground.grid[y][x] = LandBlockType.ofName("BEDROCK");
        }
      }
      ground.crop();
      ground.immobile = true;
      c.landFormations.add(ground);
            
      int i = 0;
      try {
        // Each tick advances the combat by 16 ms.
        for (; i < 10000 && !c.isFinished(); i++) {
          if (i % 100 == 0) {
            BufferedImage img = drawCombat(c);
            File setups = new File(AGame.getGameDirectory(), "setups");
            setups.mkdirs();
            ImageIO.write(img, "PNG", new File(setups, designA.getName() + " vs " + designB.getName() + " " + i + ".png"));
          }
          c.tick(16, c.sides.get(0), false, 1);
          // Sounds queued by the tick are discarded, as nothing plays them in this tool.
          c.sounds.clear();
        }
      } catch(Exception e) {
        e.printStackTrace();
        System.out.println(designA.getName() + " vs " + designB.getName() + " tick " + i + " with seed " + seed);
        // Any exception prints the matchup, tick and seed, then ends the whole program.
        Runtime.getRuntime().exit(0);
      }
      // Only a reported win for side B counts for B. In every other case fight returns false and
      // main credits design A.
      if (c.won(c.sides.get(1))) {
        bWins++;
      }
    }
    return bWins > 0;
  }
}
