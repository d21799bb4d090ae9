/*
 * Holds a route of grid waypoints and a cursor that starts at index 1, past the start point.
 */
package com.braveno.airships;

import java.util.ArrayList;

public strictfp class OutsideBodyPath {
  public final ArrayList<GridLocation> waypoints;
  public int nextWaypointIndex = 1;
  
  public GridLocation nextWaypoint() {
    // Clamped to the last waypoint, so advancing past the end keeps returning the destination.
    return waypoints.get(StrictMath.min(waypoints.size() - 1, nextWaypointIndex));
  }

  public OutsideBodyPath(ArrayList<GridLocation> waypoints) {
    this.waypoints = waypoints;
  }
  
  public boolean endsAt(GridLocation gr) {
    GridLocation end = waypoints.get(waypoints.size() - 1);
    return (end.body() == gr.body() && end.worldGridX() == gr.worldGridX() && end.worldGridY() == gr.worldGridY());
  }
}
