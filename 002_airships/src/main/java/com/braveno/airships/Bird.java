/*
 * Simulates and draws small decorative flying creatures. Each Bird holds a position, a velocity in
 * units per second and a rectangular bound. On each tick a bird hands itself to its Behavior,
 * which rewrites the velocity (and sometimes the position); the bird then caps its speed and moves
 * by the elapsed milliseconds. Behaviors come from the BirdType's template through mutate, so most
 * birds get their own jittered parameters. Spawners add birds to a shared list, and Boid reads
 * every other bird in that same list, so a list's birds should be ticked against that list.
 */
package com.braveno.airships;

import com.braveno.catengine.Draw;

import java.util.ArrayList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public strictfp class Bird {
	public BirdType type;
	public Behavior behavior;
	public double x;
	public double y;
	public double dx;
	public double dy;
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;
	public double targetX;
	public double targetY;
	/**
	 * Circle treats zero as not started and then seeds it with a random phase of at least 1.
	 */
	public int counter;
	
	/**
	 * Animation clock in milliseconds, passed to the sprite draw; the random start up to 4999
	 * keeps birds of one flock out of step.
	 */
	public int time;

	public Bird(BirdType type, double x, double y, double minX, double minY, double maxX, double maxY) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		time = AGame.ANIM_R.nextInt(5000);
		// Boid and Circle return a fresh jittered copy here, while FlyAcross returns the same
		// shared instance.
		behavior = type.behavior.mutate();
	}
	
	public void tick(int ms, ArrayList<Bird> birds) {
		behavior.behave(this, birds, ms);
		
		// Compares the squared Euclidean speed but divides by |dx|+|dy|, so the result is at most
		// maxSpeed and lower on diagonals: with maxSpeed 10 and dx=dy=10, sp is 20, both become 5,
		// and the speed is about 7.07. No division by zero can occur, because the speed exceeds
		// maxSpeed only when dx or dy is nonzero.
		if (dx * dx + dy * dy > type.maxSpeed * type.maxSpeed) {
			double sp = StrictMath.abs(dx) + StrictMath.abs(dy);
			dx = dx * type.maxSpeed / sp;
			dy = dy * type.maxSpeed / sp;
		}
		
		// Velocity is per second, so dx 50 over a 20 ms tick moves x by 1.
		x += dx * ms / 1000.0;
		y += dy * ms / 1000.0;
		
		time += ms;
	}
	
	public void draw(Draw d, Image[] light, float strength, Color ambient, float ambientSaturation) {
		(type.down != null && !(StrictMath.abs(dx) * 3 > dy) ? type.down : (dx > 0 ? type.right : type.left))
			.draw(d, x - 8, y - 8, time, false, light, strength, ambient, ambientSaturation);
	}
	
	/**
	 * Scales by a random factor in [0.8, 1.3), so 100 becomes 80 to just under 130; the int
	 * overload truncates, turning 5100 into 4080 to 6629.
	 */
	static double jitter(double v) {
		return v * (0.8 + AGame.ANIM_R.nextDouble() * 0.5);
	}
	static int jitter(int v) {
		return (int) jitter((double) v);
	}
	
	public static interface Spawner {
		void spawn(ArrayList<Bird> birds, BirdType type, double minX, double minY, double maxX, double maxY);
	}
	
	/**
	 * behave adjusts me in place; mutate supplies the instance that a single bird will own.
	 */
	public static interface Behavior {
		void behave(Bird me, ArrayList<Bird> birds, int ms);
		Behavior mutate();
	}
	
	/**
	 * Implements the BOIDS algorithm.
	 */
	public static strictfp class Boid implements Behavior {
		/**
		 * Template defaults; each bird gets jittered copies through mutate.
		 */
		public double neighbourDistance = 150;
		public double centreOfMassWeight = 0.01;
		public double minDistance = 15;
		public double minDistanceWeight = 1.5;
		public double matchVelocityWeight = 0.125;
		public double stayInBoundsWeight = 0.04;
		
		@Override
		public Boid mutate() {
			Boid boid = new Boid();
			boid.neighbourDistance = jitter(neighbourDistance);
			boid.centreOfMassWeight = jitter(centreOfMassWeight);
			boid.minDistance = jitter(minDistance);
			boid.minDistanceWeight = jitter(minDistanceWeight);
			boid.matchVelocityWeight = jitter(matchVelocityWeight);
			boid.stayInBoundsWeight = jitter(stayInBoundsWeight);
			return boid;
		}
		
		@Override
		public void behave(Bird me, ArrayList<Bird> birds, int ms) {
			// Sums of the positions and velocities of neighbours within neighbourDistance, later
			// averaged.
			double comX = 0;
			double comY = 0;
			double covX = 0;
			double covY = 0;
			int neighbourCount = 0;
			int bl = birds.size();
			for (int bi = 0; bi < bl; bi++) {
				Bird b = birds.get(bi);
				if (b == me) { continue; }
				// Compares squared distances against a squared threshold, which avoids a square
				// root.
				double distSq = (me.x - b.x) * (me.x - b.x) + (me.y - b.y) * (me.y - b.y);
				if (distSq < neighbourDistance * neighbourDistance) {
					comX += b.x;
					comY += b.y;
					covX += b.dx;
					covY += b.dy;
					neighbourCount++;
					// Separation is applied immediately for each neighbour that is too close,
					// pushing away in proportion to the offset, so two close neighbours push
					// twice.
					if (distSq < minDistance * minDistance) {
						me.dx += (me.x - b.x) * minDistanceWeight;
						me.dy += (me.y - b.y) * minDistanceWeight;
					}
				}
			}
			// The guard avoids dividing by zero for a lone bird. Cohesion steers toward the
			// neighbours' average position, and alignment adds a fraction of their average
			// velocity rather than blending with it.
			if (neighbourCount > 0) {
				me.dx += (comX / neighbourCount - me.x) * centreOfMassWeight;
				me.dy += (comY / neighbourCount - me.y) * centreOfMassWeight;
				me.dx += covX / neighbourCount * matchVelocityWeight;
				me.dy += covY / neighbourCount * matchVelocityWeight;
			}
			
			// Pulls back in proportion to the distance outside the bound, scaled by neighbourCount
			// + 10 so that larger flocks, whose cohesion resists, are pulled harder. For example,
			// 20 units out with weight 0.04 and no neighbours gives +8 per tick.
			if (me.x < me.minX) {
				me.dx += (me.minX - me.x) * stayInBoundsWeight * (neighbourCount + 10);
			}
			if (me.x > me.maxX) {
				me.dx -= (me.x - me.maxX) * stayInBoundsWeight * (neighbourCount + 10);
			}
			if (me.y < me.minY) {
				me.dy += (me.minY - me.y) * stayInBoundsWeight * (neighbourCount + 10);
			}
			if (me.y > me.maxY) {
				me.dy -= (me.y - me.maxY) * stayInBoundsWeight * (neighbourCount + 10);
			}
		}
	}
	
	/**
	 * Moves the bird along an ellipse around a fixed anchor, plus a slow vertical sine; counter is
	 * the phase in milliseconds.
	 */
	public static strictfp class Circle implements Behavior {
		public double circleW = 100;
		public double circleH = 10;
		public int upDownH = 200;
		public int circlePeriod = 5100;
		public int upDownPeriod = 62300;
		
		@Override
		public Behavior mutate() {
			Circle circle = new Circle();
			circle.circleW = jitter(circleW);
			circle.circleH = jitter(circleH);
			circle.upDownH = jitter(upDownH);
			circle.circlePeriod = jitter(circlePeriod);
			circle.upDownPeriod = jitter(upDownPeriod);
			return circle;
		}
		
		public Circle(double circleW, double circleH, int upDownH, int circlePeriod, int upDownPeriod) {
			this.circleW = circleW;
			this.circleH = circleH;
			this.upDownH = upDownH;
			this.circlePeriod = circlePeriod;
			this.upDownPeriod = upDownPeriod;
		}

		public Circle() {}
		
		@Override
		public void behave(Bird b, ArrayList<Bird> birds, int ms) {
			boolean first = b.counter == 0;
			if (first) {
				b.targetX = b.x;
				// The anchor is set upDownH above the start point; the starting phase of at least
				// 1 keeps counter from reading as unstarted again.
				b.targetY = b.y - upDownH;
				b.counter = AGame.ANIM_R.nextInt(circlePeriod + upDownPeriod) + 1;
			}
			
			// The angle is counter/circlePeriod radians, so one loop takes 2π·circlePeriod ms,
			// about 32 s at 5100.
			double newX = b.targetX + StrictMath.cos(b.counter * 1.0 / circlePeriod) * circleW;
			double newY = b.targetY + StrictMath.sin(b.counter * 1.0 / circlePeriod) * circleH +
				StrictMath.sin(b.counter * 1.0 / upDownPeriod) * upDownH;
			
			// The first call places the bird directly. Later calls set a velocity that tick's
			// integration turns back into exactly this step, unless the speed cap shortens it.
			if (first) {
				b.x = newX;
				b.y = newY;
				b.dx = 0;
				b.dy = 0;
			} else {
				b.dx = (newX - b.x) * 1000.0 / ms; 
				b.dy = (newY - b.y) * 1000.0 / ms;
			}
			
			b.counter += ms;
		}
	}
	
	/**
	 * Flies left at maxSpeed and wraps to maxX once past minX; there are no parameters, so mutate
	 * shares this instance.
	 */
	public static strictfp class FlyAcross implements Behavior {
		@Override
		public void behave(Bird b, ArrayList<Bird> birds, int ms) {
			b.dx = -b.type.maxSpeed;
			b.dy = 0;
			if (b.x < b.minX) { b.x = b.maxX; }
		}
		@Override
		public Behavior mutate() { return this; }
	}
	
	/**
	 * Spawns five birds in a V: a leader at xSpawn, with two wing pairs trailing right at about
	 * +30 and +62 and vertical offsets of about ±10 and ±21.
	 */
	public static strictfp class VSpawner implements Spawner {
		public double minY;
		public double maxY;
		public double xSpawn;
		public VSpawner(double minY, double maxY, double xSpawn) {
			this.minY = minY;
			this.maxY = maxY;
			this.xSpawn = xSpawn;
		}
		@Override
		public void spawn(ArrayList<Bird> birds, BirdType type, double minX, double minY, double maxX, double maxY) {
			// The spawn height uses this spawner's own range, while the birds' bounds come from
			// the parameters.
			double y = this.minY + AGame.ANIM_R.nextDouble() * (this.maxY - this.minY);
			birds.add(new Bird(type, xSpawn, y, minX, minY, maxX, maxY));
			birds.add(new Bird(type, xSpawn + 30 + AGame.ANIM_R.nextInt(5), y + 10 + AGame.ANIM_R.nextInt(3), minX, minY, maxX, maxY));
			birds.add(new Bird(type, xSpawn + 62 + AGame.ANIM_R.nextInt(5), y + 21 + AGame.ANIM_R.nextInt(3), minX, minY, maxX, maxY));
			birds.add(new Bird(type, xSpawn + 30 + AGame.ANIM_R.nextInt(5), y - 10 - AGame.ANIM_R.nextInt(3), minX, minY, maxX, maxY));
			birds.add(new Bird(type, xSpawn + 62 + AGame.ANIM_R.nextInt(5), y - 21 - AGame.ANIM_R.nextInt(3), minX, minY, maxX, maxY));
		}
	}

	public static strictfp class FlockSpawner implements Spawner {
		public final int min;
		public final int max;
		public final int flockDist;
		public final int targetH;
		public final boolean hasTargetH;
		
		public FlockSpawner(int min, int max, int flockDist) {
			this.min = min;
			this.max = max;
			this.flockDist = flockDist;
			targetH = 0;
			hasTargetH = false;
		}
		
		public FlockSpawner(int min, int max, int flockDist, int targetH) {
			this.min = min;
			this.max = max;
			this.flockDist = flockDist;
			this.targetH = targetH;
			hasTargetH = true;
		}
		
		@Override
		public void spawn(ArrayList<Bird> birds, BirdType type, double minX, double minY, double maxX, double maxY) {
			// nextInt makes max exclusive, so min 5 and max 9 gives 5 to 8 birds; when max ≤ min,
			// exactly min are made.
			int n = min + (max > min ? AGame.ANIM_R.nextInt(max - min) : 0);
			double swarmX = minX + AGame.ANIM_R.nextDouble() * (maxX - minX);
			// With targetH set, the flock centre's y is fixed rather than random within the
			// bounds.
			double swarmY = hasTargetH ? targetH: minY + AGame.ANIM_R.nextDouble() * (maxY - minY);
			for (int i = 0; i < n; i++) {
				// flockDist / 2 is integer division, so flockDist 41 scatters offsets over [-20,
				// 21).
				birds.add(new Bird(type, swarmX + AGame.ANIM_R.nextDouble() * flockDist - flockDist / 2, 
				  swarmY + AGame.ANIM_R.nextDouble() * flockDist - flockDist / 2,
				  minX, minY, maxX, maxY));
			}
		}
	}
}
