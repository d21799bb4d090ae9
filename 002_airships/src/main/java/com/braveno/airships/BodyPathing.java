/*
 * Keeps, for every ordered pair of physics bodies, a jump distance and a hook distance, and
 * rebuilds both matrices at most once per combat time step. connected, getNextInPath and getPath
 * each call update first, then treat a pair as linked when either distance is within the caller's
 * limit. The two path queries flood hop counts outward from the target into the shared distFlood
 * array, then step downhill from the source. Matrix indexes follow the order of c.physics.bodies
 * at the last rebuild.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.LinkedList;

public strictfp class BodyPathing {
	/**
	 * jumpMatrix[from][to] is the horizontal gap a jump from one body to another must cover, or
	 * NO_LINK when the vertical placement rules it out or either body is not a GridBody.
	 */
	public int[][] jumpMatrix;
	public int[][] hookMatrix;
	/**
	 * Scratch hop counts to the target, overwritten by every path query.
	 */
	private int[] distFlood;
	private int lastUpdated = -1;
	public static final int NO_LINK = Integer.MAX_VALUE;
	public static final int CANNOT_HOOK = -1;
	
	public void update(Combat c) {
		if (c.physics == null) {
			return;
		}
		
		// Arrays are reallocated only when the body count changes; setting lastUpdated to time - 1
		// forces the rebuild below on this same call.
		if (jumpMatrix == null || jumpMatrix.length != c.physics.bodies.size()) {
			jumpMatrix = new int[c.physics.bodies.size()][c.physics.bodies.size()];
			hookMatrix = new int[c.physics.bodies.size()][c.physics.bodies.size()];
			distFlood = new int[c.physics.bodies.size()];
			lastUpdated = c.time - 1;
		}
		
		// Repeated queries within one time step reuse the existing matrices.
		if (c.time == lastUpdated) {
			return;
		}
		
		lastUpdated = c.time;
		
		for (int fromIndex = 0; fromIndex < jumpMatrix.length; fromIndex++) {
			Body fromBody = c.physics.bodies.get(fromIndex);
			if (!(fromBody instanceof GridBody)) {
				// No connections.
				for (int toIndex = 0; toIndex < jumpMatrix.length; toIndex++) {
					jumpMatrix[fromIndex][toIndex] = NO_LINK;
					hookMatrix[fromIndex][toIndex] = NO_LINK;
				}
				continue;
			}
			
			for (int toIndex = 0; toIndex < jumpMatrix.length; toIndex++) {
				// The diagonal is NO_LINK so a body is never its own neighbour.
				if (toIndex == fromIndex) {
					jumpMatrix[fromIndex][toIndex] = NO_LINK;
					hookMatrix[fromIndex][toIndex] = NO_LINK;
					continue;
				}
				
				Body toBody = c.physics.bodies.get(toIndex);
				if (!(toBody instanceof GridBody)) {
					jumpMatrix[fromIndex][toIndex] = NO_LINK;
					hookMatrix[fromIndex][toIndex] = NO_LINK;
					continue;
				}
				
				jumpMatrix[fromIndex][toIndex] = jumpPathValue((GridBody) fromBody, (GridBody) toBody);
				hookMatrix[fromIndex][toIndex] = hookPathValue((GridBody) fromBody, (GridBody) toBody);
			}
		}
	}
		
	/**
	 * Horizontal gap between bounding boxes, 0 when they overlap in x. Vertical gap is target top
	 * minus source bottom: 0 when they overlap, negative when the target lies above, which gives
	 * NO_LINK. With source y 0, height 64 and target y 100, yDelta is 36 and the link costs xDist;
	 * at target y 200 it is 136, over the 120 limit.
	 */
	public int jumpPathValue(GridBody from, GridBody to) {
		double xDist = 0;
		if (to.getX() > from.getX() + from.getBBWidth()) {
			xDist = to.getX() - from.getX() - from.getBBWidth();
		} else if (from.getX() > to.getX() + to.getBBWidth()){
			xDist = from.getX() - to.getX() - to.getBBWidth();
		}
		
		double toY = to.getY();
		// For immobile land the landing height is the smallest boundary sampled every 16 units
		// across the source's width, starting from the formation's bottom edge.
		if (to instanceof LandFormation && to.isImmobile()) {
			LandFormation l = (LandFormation) to;
			toY = l.getY() + l.getBBHeight();
			for (double x = from.getX(); x < from.getX() + from.getBBWidth(); x += 16) {
				toY = StrictMath.min(toY, l.yBoundaryAt(x));
			}
		}
		
		// An airship grounded on the other body within the last 100 ms links to it in either
		// direction at cost 1, skipping the vertical test.
		if (from instanceof Airship && ((Airship) from).lastGrounded == to && ((Airship) from).msSinceOnGround < 100) {
			return 1;
		}
		if (to instanceof Airship && ((Airship) to).lastGrounded == from && ((Airship) to).msSinceOnGround < 100) {
			return 1;
		}
		
		double yDelta = 0;
		if (toY > from.getY() + from.getBBHeight()) {
			yDelta = toY - from.getY() - from.getBBHeight();
		} else if(from.getY() > toY + to.getBBHeight()) {
			yDelta = toY + to.getBBHeight() - from.getY();
		}
		if (yDelta >= 0 && yDelta < 120) {
			return (int) xDist;
		}
		
		return NO_LINK;
	}
	
	/**
	 * Immobile targets can never be hooked. The cost is horizontal gap plus absolute vertical gap
	 * minus 16, so overlapping boxes give -16; a gap of 50 across and 30 up gives 64.
	 */
	public int hookPathValue(GridBody from, GridBody to) {
		if (to.isImmobile()) return NO_LINK;
		double xDist = 0;
		if (to.getX() > from.getX() + from.getBBWidth()) {
			xDist = to.getX() - from.getX() - from.getBBWidth();
		} else if (from.getX() > to.getX() + to.getBBWidth()){
			xDist = from.getX() - to.getX() - to.getBBWidth();
		}
		
		double toY = to.getY();
		
		double yDelta = 0;
		if (toY > from.getY() + from.getBBHeight()) {
			yDelta = toY - from.getY() - from.getBBHeight();
		} else if(from.getY() > toY + to.getBBHeight()) {
			yDelta = toY + to.getBBHeight() - from.getY();
		}
		return (int) (xDist + StrictMath.abs(yDelta) - 16);
	}
	
	/**
	 * Tests a single direct link only, not a multi-hop route; false when either body is not in the
	 * physics list.
	 */
	public boolean connected(GridBody src, GridBody trg, int jumpDist, int hookDist, Combat c) {
		update(c);
		
		int trgIndex = c.physics.bodies.indexOf(trg);
		if (trgIndex == -1) {
			return false;
		}
		
		int srcIndex = c.physics.bodies.indexOf(src);
		if (srcIndex == -1) {
			return false;
		}
		
		return jumpMatrix[srcIndex][trgIndex] <= jumpDist || hookMatrix[srcIndex][trgIndex] <= hookDist;
	}
	
	/**
	 * Returns the lowest-indexed body linked from src that is one hop nearer trg, or null when
	 * either body is missing, trg is unreachable, or src equals trg.
	 */
	public GridBody getNextInPath(GridBody src, GridBody trg, int jumpDist, int hookDist, Combat c) {
		update(c);
				
		for (int i = 0; i < distFlood.length; i++) {
			distFlood[i] = NO_LINK;
		}
		
		int trgIndex = c.physics.bodies.indexOf(trg);
		if (trgIndex == -1) return null;
		
		int srcIndex = c.physics.bodies.indexOf(src);
		if (srcIndex == -1) return null;
		
		distFlood[trgIndex] = 0;
		LinkedList<Integer> q = new LinkedList<Integer>();
		q.add(trgIndex);
		// Breadth-first from the target, so each label is the fewest hops; the flood stops once
		// src is labelled.
		while (distFlood[srcIndex] == NO_LINK && !q.isEmpty()) {
			int to = q.pollFirst();
			for (int from = 0; from < jumpMatrix.length; from++) {
				// Links are tested from→to because the flood runs backwards from the target.
				if ((jumpMatrix[from][to] <= jumpDist || hookMatrix[from][to] <= hookDist) && distFlood[from] > distFlood[to] + 1) {
					distFlood[from] = distFlood[to] + 1;
					q.add(from);
				}
			}
		}
		
		if (distFlood[srcIndex] != NO_LINK) {
			for (int nextHopCandidate = 0; nextHopCandidate < jumpMatrix[srcIndex].length; nextHopCandidate++) {
				if (distFlood[nextHopCandidate] < distFlood[srcIndex] && (jumpMatrix[srcIndex][nextHopCandidate] <= jumpDist || hookMatrix[srcIndex][nextHopCandidate] <= hookDist)) {
					return (GridBody) c.physics.bodies.get(nextHopCandidate);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the bodies after src up to and including trg: an empty list when src equals trg,
	 * null when unreachable or either body is missing.
	 */
	public ArrayList<GridBody> getPath(GridBody src, GridBody trg, int jumpDist, int hookDist, Combat c) {
		update(c);
				
		for (int i = 0; i < distFlood.length; i++) {
			distFlood[i] = NO_LINK;
		}
		
		int trgIndex = c.physics.bodies.indexOf(trg);
		if (trgIndex == -1) return null;
		
		int srcIndex = c.physics.bodies.indexOf(src);
		if (srcIndex == -1) return null;
		
		distFlood[trgIndex] = 0;
		LinkedList<Integer> q = new LinkedList<Integer>();
		q.add(trgIndex);
		while (distFlood[srcIndex] == NO_LINK && !q.isEmpty()) {
			int to = q.pollFirst();
			for (int from = 0; from < jumpMatrix.length; from++) {
				if ((jumpMatrix[from][to] <= jumpDist || hookMatrix[from][to] <= hookDist) && distFlood[from] > distFlood[to] + 1) {
					distFlood[from] = distFlood[to] + 1;
					q.add(from);
				}
			}
		}
		
		if (distFlood[srcIndex] != NO_LINK) {
			ArrayList<GridBody> l = new ArrayList<GridBody>();
			int pathI = srcIndex;
			// Every labelled body other than trg was reached through a linked body labelled one
			// lower, so each pass finds a step and the walk ends at trg, the only body labelled 0.
			while (pathI != trgIndex) {
				for (int nextHopCandidate = 0; nextHopCandidate < jumpMatrix[pathI].length; nextHopCandidate++) {
					if (distFlood[nextHopCandidate] < distFlood[pathI] && (jumpMatrix[pathI][nextHopCandidate] <= jumpDist || hookMatrix[pathI][nextHopCandidate] <= hookDist)) {
						l.add((GridBody) c.physics.bodies.get(nextHopCandidate));
						pathI = nextHopCandidate;
						break;
					}
				}
			}
			return l;
		}
		
		return null;
	}
}
