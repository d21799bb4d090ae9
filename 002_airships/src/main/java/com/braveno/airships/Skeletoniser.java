/*
 * Loads 3x3 neighbourhood patterns from the removeables.txt resource when the class initialises,
 * then reports whether a cell's surroundings match one of them. The static block parses each
 * pattern and expands it into its four rotations and their mirrored forms. Each form passes
 * through add, which keeps RMS free of duplicates. canRemove compares the eight neighbours of a
 * cell against every stored pattern, then tries four fixed shapes that reach two cells out; maps
 * are indexed as map[y][x].
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Skeletoniser {
 public static void main(String[] argh) {
  
 }
 
 /**
  * Turns the grid a quarter turn anticlockwise into a new array: the right column becomes the top
  * row, so a set cell at [0][2] moves to [0][0] and one at [0][0] moves to [2][0].
  */
 static boolean[][] rotate(boolean[][] grid) {
  return new boolean[][] {
   {grid[0][2], grid[1][2], grid[2][2]},
   {grid[0][1], grid[1][1], grid[2][1]},
   {grid[0][0], grid[1][0], grid[2][0]}
  };
 }
 
 /**
  * Flips left to right into a new array, so columns 0 and 2 swap and the middle column stays.
  */
 static boolean[][] mirror(boolean[][] grid) {
  return new boolean[][] {
   {grid[0][2], grid[0][1], grid[0][0]},
   {grid[1][2], grid[1][1], grid[1][0]},
   {grid[2][2], grid[2][1], grid[2][0]},
  };
 }
 
 /**
  * Distinct patterns in load order; because add drops repeats, a symmetric pattern contributes
  * fewer than eight entries.
  */
 static final ArrayList<boolean[][]> RMS = new ArrayList<boolean[][]>();
 
 static {
  BufferedReader reader = null;
  try {
   reader = new BufferedReader(new InputStreamReader(
     MainMenu.class.getResourceAsStream("removeables.txt")));
   
   boolean[][] grid = new boolean[][] {
     {false, false, false},
     {false, false, false},
     {false, false, false}
   };
   int row = 0;
   String line;
   // Each pattern is three lines, of which only the first three characters are read, with x
   // meaning set, followed by a --- line. A fourth row before ---, or a line shorter than three
   // characters, throws and surfaces as the RuntimeException below. Rows after the last --- are
   // never added.
   while ((line = reader.readLine()) != null) {
    if (line.equals("---")) {
     // 0
     add(grid);
     grid = rotate(grid);
     // 90
     add(grid);
     grid = rotate(grid);
     // 180
     add(grid);
     grid = rotate(grid);
     // 270
     add(grid);
     // The fourth quarter turn brings the grid back to its starting orientation, so the mirrored
     // series begins from the unrotated pattern.
     grid = rotate(grid);
     grid = mirror(grid);
     // Mirror
     add(grid);
     grid = rotate(grid);
     // M 90
     add(grid);
     grid = rotate(grid);
     // M 180
     add(grid);
     grid = rotate(grid);
     // M 270
     add(grid);
     // A fresh array is required because the current one was just handed to add and may be stored
     // in RMS; writing the next pattern into it would alter that entry.
     grid = new boolean[][] {
     {false, false, false},
     {false, false, false},
     {false, false, false}
   };
     row = 0;
     continue;
    }
    grid[row][0] = line.substring(0, 1).equals("x");
    grid[row][1] = line.substring(1, 2).equals("x");
    grid[row][2] = line.substring(2, 3).equals("x");
    row++;
   }
  } catch (Exception e) {
   throw new RuntimeException("Could not load removables.txt game data!");
  } finally {
   try { reader.close(); } catch (Exception e) {}
  }
 }
 
 /**
  * Returns true when the eight neighbours of (x, y) equal some pattern in RMS, with the centre
  * cell ignored, or when one of the extended shapes matches. Callers must keep x and y at least
  * one cell from every edge, since the pattern loop reads all eight neighbours without range
  * checks.
  */
 public static boolean canRemove(int x, int y, boolean[][] map) {
  for (int i = 0; i < RMS.size(); i++) {
   boolean[][] pattern = RMS.get(i);
   if (pattern[0][0] == map[y - 1][x - 1] &&
       pattern[0][1] == map[y - 1][x] &&
       pattern[0][2] == map[y - 1][x + 1] &&
       
       pattern[1][0] == map[y][x - 1] &&
       pattern[1][2] == map[y][x + 1] &&
       
       pattern[2][0] == map[y + 1][x - 1] &&
       pattern[2][1] == map[y + 1][x] &&
       pattern[2][2] == map[y + 1][x + 1]) {
    return true;
   }
  }
  // Special cases that look two cells beyond the 3x3 neighbourhood.
  if (x > 1 && y < map.length - 2 &&
      map[y - 1][x - 1] &&
      !map[y - 1][x + 1] &&
      
      map[y][x - 2] &&
      
      map[y + 1][x - 1] &&
      map[y + 1][x + 1] &&
      map[y + 2][x]) {
   // Reached when NW, SW, SE, the cell two to the west and the cell two to the south are set and
   // NE is clear; x > 1 and y < map.length - 2 keep the x - 2 and y + 2 reads in range.
   return true;
  }
  // Left-right mirror of the first shape: NE set and NW clear, with the cell two to the east in
  // place of two to the west.
  if (x < map[0].length - 2 && y < map.length - 2 &&
      map[y - 1][x + 1] &&
      !map[y - 1][x - 1] &&
      
      map[y][x + 2] &&
      
      map[y + 1][x + 1] &&
      map[y + 1][x - 1] &&
      map[y + 2][x]) {
   return true;
  }
  // Upside-down form of the first shape: SW set and SE clear, NW and NE set, and the cell two to
  // the north required, guarded by y > 1.
  if (x > 1 && y > 1 &&
      map[y + 1][x - 1] &&
      !map[y + 1][x + 1] &&
      
      map[y][x - 2] &&
      
      map[y - 1][x - 1] &&
      map[y - 1][x + 1] &&
      map[y - 2][x]) {
   return true;
  }
  // Upside-down form of the second shape, needing the cells two to the east and two to the north.
  if (x < map[0].length - 2 && y > 1 &&
      map[y + 1][x + 1] &&
      !map[y + 1][x - 1] &&
      
      map[y][x + 2] &&
      
      map[y - 1][x + 1] &&
      map[y - 1][x - 1] &&
      map[y - 2][x]) {
   return true;
  }
  return false;
 }

 /**
  * Linear scan comparing all nine cells, centre included. An equal pattern already present makes
  * the call do nothing; otherwise the array itself is appended.
  */
 static void add(boolean[][] pattern) {
  for (boolean[][] other : RMS) {
   if (pattern[0][0] != other[0][0]) { continue; }
   if (pattern[0][1] != other[0][1]) { continue; }
   if (pattern[0][2] != other[0][2]) { continue; }
   
   if (pattern[1][0] != other[1][0]) { continue; }
   if (pattern[1][1] != other[1][1]) { continue; }
   if (pattern[1][2] != other[1][2]) { continue; }
   
   if (pattern[2][0] != other[2][0]) { continue; }
   if (pattern[2][1] != other[2][1]) { continue; }
   if (pattern[2][2] != other[2][2]) { continue; }
   return;
  }
  RMS.add(pattern);
 }
}
