/*
 * Poses a crew figure from up to twelve body parts, each with an offset, an optional elliptical
 * orbit and a swinging rotation angle, all driven by a time value. draw visits the parts in index
 * order and looks up each part's image in CrewLook.images by part index and this animation's side.
 * It computes the part's position and angle and passes them with the lighting arguments to
 * RotatingShader.draw. A carried resource is drawn at the far end of part 9 when that part is
 * drawn, and otherwise at a fixed offset. The static presets are built by chaining add with
 * Part.place, wave and rotate, and any slot left unset keeps an invisible default part.
 */
package com.braveno.airships;

import com.braveno.catengine.Draw;
import com.braveno.catengine.Img;
import com.braveno.catengine.util.Clr;

import org.newdawn.slick.Image;

public class CrewAnimation {
	public static final int LOOPING = 0;
	
	public int length = 0;
	/**
	 * Slot i holds the part whose image is cl.images[i][side]. The constructor fills every slot,
	 * so draw only meets a null part if add was given one.
	 */
	public Part[] parts = new Part[12];
	public int side;
	
	/**
	 * side is the second index into CrewLook.images for every part this animation draws.
	 */
	public CrewAnimation(int side) {
		this.side = side;
		for (int i = 0; i < 12; i++) {
			parts[i] = new Part();
		}
	}

	/**
	 * Stores a length and returns this so it can start a chain, as GIVE_LEFT and GIVE_RIGHT do
	 * with 500.
	 */
	public CrewAnimation length(int length) {
		this.length = length;
		return this;
	}
	/**
	 * Replaces the slot's default part. partIndex must be 0 to 11 or the array access throws.
	 */
	public CrewAnimation add(int partIndex, Part part) {
		parts[partIndex] = part;
		return this;
	}

	
	/**
	 * Parts are drawn from index 0 up, so a higher index is drawn after a lower one. time is in
	 * the same units as each part's offsets and periods.
	 */
	public void draw(Draw d, double x, double y, CrewLook cl, int time, Resource carrying, Image[] light, float lightStrength, float ambient, Clr ambientTint) {
		boolean resDrawn = false;
		for (int i = 0; i < 12; i++) {
			Part p = parts[i];
			// Slots never given a placed part stay invisible and are skipped, as are parts the
			// look has no image for.
			if (!p.visible) { continue; }
			if (cl.images[i][side] == null) { continue; }
			// The part moves on an ellipse around its offset. For WALK_RIGHT part 6, rotate(0,
			// 800, 1, 0.2) at time 200 gives phase 2π·200/800 = π/2, cos 0 and sin 1, so px = x +
			// 2 and py = y + 5.8 + 0.2.
			double px = x + p.x + Math.cos(2.0 * Math.PI * (time + p.rotationOffset) / p.rotationPeriod) * p.rotationWidth;
			double py = y + p.y + Math.sin(2.0 * Math.PI * (time + p.rotationOffset) / p.rotationPeriod) * p.rotationHeight;

			// 0.5 - 0.5·cos eases from 0 to 1 and back, so the angle swings between the start and
			// end angles. At time + offset = 0 it is at the start, and half a period later it is
			// at the end. For WALK part 5, wave(400, 800, -0.1, 0.1) at time 0 gives cos(π) = -1,
			// factor 1, angle 0.1.
			double angle = p.waveStartAngle + (p.waveEndAngle - p.waveStartAngle) * (0.5 - 0.5 * Math.cos((time + p.waveOffset) * 2.0 * Math.PI / p.wavePeriod));
			Img img = cl.images[i][side];
			// Nearest-neighbour filtering keeps the pixels of the underlying Slick image sharp
			// when it is drawn rotated or scaled.
			if (img.machineImgCache != null) {
				((Image) img.machineImgCache).setFilter(Image.FILTER_NEAREST);
			}
			RotatingShader.draw(
					img,
					d,
					px,
					py,
					angle, false, light, lightStrength, ambient, ambientTint);
			
			// A carried resource is drawn at the far end of part 9.
			if (carrying != null && i == 9) {
				// Turns the vector (0, srcHeight/2) by the part's angle and adds it to the image
				// centre. At angle 0 this gives the bottom centre, px + srcWidth/2 and py +
				// srcHeight.
				double endX = px + img.srcWidth / 2 - Math.sin(angle) * img.srcHeight / 2.0;
				double endY = py + img.srcHeight / 2 + Math.cos(angle) * img.srcHeight / 2.0;
				// Only the first frame of the resource's carry appearance is drawn, shifted by 12
				// and 9 so that it sits on the end point.
				RotatingShader.draw(carrying.carryApp.frames.get(0), d, endX - 12.0, endY - 9.0, 0, false, light, lightStrength, ambient, ambientTint);
				resDrawn = true;
			}
		}
		// Covers poses where part 9 is not placed or has no image, so a carried resource is still
		// shown.
		if (!resDrawn && carrying != null) {
			RotatingShader.draw(carrying.carryApp.frames.get(0), d, x - 10.0, y - 5.0, 0, false, light, lightStrength, ambient, ambientTint);
		}
	}
	
	/**
	 * A mutable part description. The default periods of 100 keep the divisions in draw finite,
	 * and zero radii and angles mean a part stays still. A period of zero would divide by zero.
	 */
	public static class Part {
		public boolean visible = false;
		public double x;
		public double y;
		public double rotationOffset;
		public double rotationPeriod = 100;
		public double rotationWidth;
		public double rotationHeight;
		public double waveOffset;
		public double wavePeriod = 100;
		public double waveStartAngle;
		public double waveEndAngle;

		/**
		 * The only setter that makes a part visible, so every preset part starts with place.
		 */
		public Part place(double x, double y) {
			visible = true;
			this.x = x;
			this.y = y;
			return this;
		}
		/**
		 * rotationWidth and rotationHeight are the ellipse radii on x and y. A negative radius
		 * reverses the direction of travel on that axis.
		 */
		public Part rotate(double rotationOffset, double rotationPeriod, double rotationWidth, double rotationHeight) {
			this.rotationOffset = rotationOffset;
			this.rotationPeriod = rotationPeriod;
			this.rotationWidth = rotationWidth;
			this.rotationHeight = rotationHeight;
			return this;
		}
		/**
		 * Equal start and end angles give a fixed tilt. The period then only affects timing, which
		 * is why many presets pass 100.
		 */
		public Part wave(double waveOffset, double wavePeriod, double waveStartAngle, double waveEndAngle) {
			this.waveOffset = waveOffset;
			this.wavePeriod = wavePeriod;
			this.waveStartAngle = waveStartAngle;
			this.waveEndAngle = waveEndAngle;
			return this;
		}
	}
	
	/**
	 * Presets are shared static instances, and changing one of their parts changes it for every
	 * crew member using that preset.
	 */
	public static final CrewAnimation STANDING = new CrewAnimation(0)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(1, 6))
		.add(5, new Part().place(3, 6))
		.add(9, new Part().place(0, 1))
		.add(7, new Part().place(4, 1))
		;
	
	public static final CrewAnimation STANDING_LEFT = new CrewAnimation(3)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(2, 6))
			.add(5, new Part().place(2, 6))
			.add(9, new Part().place(2, 1))
			.add(7, new Part().place(2, 1))
			;
	
	public static final CrewAnimation STANDING_RIGHT = new CrewAnimation(2)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2, 6))
		.add(5, new Part().place(2, 6))
		.add(9, new Part().place(2, 1))
		.add(7, new Part().place(2, 1))
		;
	
	/**
	 * The legs (5 and 6) are 400 apart on an 800 period, half a cycle, so they alternate.
	 * WALK_RIGHT differs mainly by the sign of rotationHeight.
	 */
	public static final CrewAnimation WALK_LEFT = new CrewAnimation(3)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2, 5.8).wave(0, 800, -0.1, 0.1).rotate(0, 800, 1, -0.2))
		.add(5, new Part().place(2, 5.8).wave(400, 800, -0.1, 0.1).rotate(400, 800, 1, -0.2))
		.add(9, new Part().place(2, 1).wave(400, 800, -0.1, 0.1))
		;
	
	public static final CrewAnimation WALK_RIGHT = new CrewAnimation(2)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2, 5.8).wave(0, 800, -0.1, 0.1).rotate(0, 800, 1, 0.2))
		.add(5, new Part().place(2, 5.8).wave(400, 800, -0.1, 0.1).rotate(400, 800, 1, 0.2))
		.add(9, new Part().place(2, 1).wave(400, 800, -0.1, 0.1))
		;
	
	/**
	 * With rotationWidth 0 the limbs only bob vertically. Each pair is half a period apart, so
	 * opposite limbs move in turn.
	 */
	public static final CrewAnimation CLIMB = new CrewAnimation(1)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(1, 5).rotate(0, 800, 0, 0.8))
		.add(5, new Part().place(3, 5).rotate(400, 800, 0, 0.8))
		.add(10, new Part().place(-1, 2.5).rotate(0, 800, 0, 0.5))
		.add(8, new Part().place(-1, 2.5).rotate(400, 800, 0, 0.5))
		;
	
	/**
	 * The angles of parts 9 and 7 lie near π, so those parts are turned almost half a turn while
	 * swinging slightly.
	 */
	public static final CrewAnimation FALL = new CrewAnimation(0)
		.add(1, new Part().place(-1, -2.5).rotate(50, 200, 0, 0.2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 5.8).rotate(100, 600, 0, 0.1))
		.add(6, new Part().place(1, 5.5).wave(300, 1000, -0.3, 0.3).rotate(100, 700, 0.1, 0.1))
		.add(5, new Part().place(3, 5.5).wave(100, 1200, -0.3, 0.3).rotate(300, 600, 0.1, 0.1))
		.add(9, new Part().place(0, 1).wave(200, 400, 2.791592653589793, 3.0915926535897933))
		.add(7, new Part().place(4, 1).wave(0, 400, 3.191592653589793, 3.491592653589793))
		;
	
	/**
	 * Part 6 uses equal angles for a fixed tilt, while parts 5 and 10 drift slowly over an 8000
	 * period.
	 */
	public static final CrewAnimation JUMP_LEFT = new CrewAnimation(3)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(3, 5.6).wave(0, 100, -0.5, -0.5))
			.add(5, new Part().place(0.5, 5.2).wave(3000, 8000, -0.05, -0.2))
			.add(10, new Part().place(-1, 2).wave(0, 8000, -0.1, 0.1))
			;
	public static final CrewAnimation JUMP_RIGHT = new CrewAnimation(2)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(3.5, 5.2).wave(3000, 8000, 0.05, 0.2))
			.add(5, new Part().place(1, 5.6).wave(0, 100, 0.5, 0.5))
			.add(10, new Part().place(-1, 2).wave(0, 8000, -0.1, 0.1))
			;
	
	public static final CrewAnimation SHOOT_LEFT = new CrewAnimation(3)
			.add(1, new Part().place(-1, -1))
			.add(0, new Part().place(0, 2))
			.add(2, new Part().place(0, 4))
			.add(4, new Part().place(0, 7))
			.add(6, new Part().place(3, 6.2).wave(0, 100, -0.5, -0.5))
			.add(5, new Part().place(0.5, 6))
			.add(10, new Part().place(-1, 3).wave(0, 100, 0.4, 0.4))
			.add(3, new Part().place(-6, 4))
			;
	public static final CrewAnimation SHOOT_RIGHT = new CrewAnimation(2)
			.add(1, new Part().place(-1, -1))
			.add(0, new Part().place(0, 2))
			.add(2, new Part().place(0, 4))
			.add(4, new Part().place(0, 7))
			.add(6, new Part().place(3.5, 6))
			.add(5, new Part().place(1, 6.2).wave(0, 100, 0.5, 0.5))
			.add(10, new Part().place(-1, 3).wave(0, 100, -0.4, -0.4))
			.add(3, new Part().place(-1, 4))
			;
	
	/**
	 * Part 11 swings between -0.4 and -1.1 and back every 500.
	 */
	public static final CrewAnimation REPAIR = new CrewAnimation(2)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2.8, 5.9).wave(0, 100, -0.2, -0.2))
		.add(5, new Part().place(1, 6))
		.add(11, new Part().place(-3, 1).wave(0, 500, -0.4, -1.1))
		;
	
	public static final CrewAnimation WORK = new CrewAnimation(2)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2.8, 5.9).wave(0, 100, -0.2, -0.2))
		.add(5, new Part().place(1, 6))
		.add(10, new Part().place(-0.8, 2).wave(0, 1000, -0.6, -1.4).rotate(0, 1000, 0.5, 0))
		;
	
	/**
	 * In 500 time units part 9's wave goes from 0.6 to 1.4, since phase π gives factor 1. Its
	 * rotate term starts at offset 500, where cos is -1, so it moves from x + 0.5 to x - 0.5 over
	 * the same span.
	 */
	public static final CrewAnimation GIVE_LEFT = new CrewAnimation(3).length(500)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(3, 6))
			.add(5, new Part().place(1.2, 5.9).wave(0, 100, 0.2, 0.2))
			.add(9, new Part().place(2, 1.1).wave(0, 1000, 0.6, 1.4).rotate(500, 1000, -0.5, 0))
			;
	
	public static final CrewAnimation GIVE_RIGHT = new CrewAnimation(2).length(500)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(2.8, 5.9).wave(0, 100, -0.2, -0.2))
		.add(5, new Part().place(1, 6))
		.add(9, new Part().place(2, 1.1).wave(0, 1000, -0.6, -1.4).rotate(500, 1000, 0.5, 0))
		;
	
	public static final CrewAnimation HANG_IN_THERE = new CrewAnimation(1)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(1, 5).wave(0, 100, 0.1, 0.1))
			.add(5, new Part().place(3, 5).wave(0, 100, -0.1, -0.1))
			.add(10, new Part().place(-1, 1).wave(0, 100, 0.6, 0.6))
			.add(8, new Part().place(-1, 1).wave(0, 100, -0.6, -0.6))
			;
	
	/**
	 * The four limbs are offset 0, 150, 300 and 450 on a 600 period, a quarter cycle apart, and
	 * move only horizontally.
	 */
	public static final CrewAnimation CLIMB_SIDEWAYS = new CrewAnimation(1)
			.add(1, new Part().place(-1, -2))
			.add(0, new Part().place(0, 1))
			.add(2, new Part().place(0, 3))
			.add(4, new Part().place(0, 6))
			.add(6, new Part().place(1, 5).rotate(0, 600, 0.4, 0).wave(0, 100, 0.1, 0.1))
			.add(5, new Part().place(3, 5).rotate(150, 600, 0.4, 0).wave(0, 100, -0.1, -0.1))
			.add(10, new Part().place(-1, 1).rotate(300, 600, 0.4, 0).wave(0, 100, 0.6, 0.6))
			.add(8, new Part().place(-1, 1).rotate(450, 600, 0.4, 0).wave(0, 100, -0.6, -0.6))
			;
	
	/**
	 * Most parts are fixed at about a quarter turn (π/2) and placed lower so the figure lies down.
	 * Only part 7 sways, slowly, over 4000.
	 */
	public static final CrewAnimation INJURED = new CrewAnimation(3)
		.add(1, new Part().place(5, 9.2).wave(0, 100, 1.7, 1.7))
		.add(0, new Part().place(4, 9.5).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(2, new Part().place(1.5, 9).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(4, new Part().place(-1, 9.5).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(6, new Part().place(-0.5, 8.5).wave(0, 100, 1.4, 1.4))
		.add(7, new Part().place(4.5, 8).wave(0, 4000, 2.641592653589793, 3.641592653589793))
		;
	
	/**
	 * Same lying pose as INJURED, but part 7 is fixed, so nothing moves.
	 */
	public static final CrewAnimation DEAD = new CrewAnimation(0)
		.add(1, new Part().place(5, 9.2).wave(0, 100, 1.7, 1.7))
		.add(0, new Part().place(4, 9.5).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(2, new Part().place(1.5, 9).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(4, new Part().place(-1, 9.5).wave(0, 100, Math.PI * 0.5, Math.PI * 0.5))
		.add(6, new Part().place(-0.5, 8.5).wave(0, 100, 1.4, 1.4))
		.add(7, new Part().place(4.5, 8.2).wave(0, 100, 1.3, 1.3))
		;
	
	/**
	 * Parts 9 and 7 are turned nearly half a turn and bob up and down by 0.8 over a 2000 period.
	 */
	public static final CrewAnimation HAPPY = new CrewAnimation(0)
		.add(1, new Part().place(-1, -2))
		.add(0, new Part().place(0, 1))
		.add(2, new Part().place(0, 3))
		.add(4, new Part().place(0, 6))
		.add(6, new Part().place(1, 6))
		.add(5, new Part().place(3, 6))
		.add(9, new Part().place(0, 0.3).wave(0, 100, 3.041592653589793, 3.041592653589793).rotate(0, 2000, 0, 0.8))
		.add(7, new Part().place(4, 0.3).wave(0, 100, 3.241592653589793, 3.241592653589793).rotate(0, 2000, 0, 0.8))
		;
	
	/**
	 * Small constant negative angles on the upper parts tilt the figure with no motion.
	 */
	public static final CrewAnimation SAD = new CrewAnimation(3)
		.add(1, new Part().place(-1.7, -1.8).wave(0, 100, -0.15, -0.15))
		.add(0, new Part().place(-0.4, 1).wave(0, 100, -0.15, -0.15))
		.add(2, new Part().place(-0.1, 3).wave(0, 100, -0.1, -0.1))
		.add(4, new Part().place(0.1, 6).wave(0, 100, -0.05, -0.05))
		.add(6, new Part().place(2, 6))
		.add(5, new Part().place(2, 6))
		.add(7, new Part().place(1.2, 1.1).wave(0, 100, 0.1, 0.1))
		;
}
