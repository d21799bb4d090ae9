/*
 * Base for editing a ship opened from a city defences screen; ship placement limits come from the
 * originating DefencesIntent.
 */
package com.braveno.airships;

public abstract strictfp class EditFromDefencesIntent extends StrategicEditShipIntent implements RestrictsShipPlacement {
  public DefencesIntent di;

  public EditFromDefencesIntent(DefencesIntent di) {
    super(di.ss);
    this.di = di;
  }

  @Override
  public Rect2D placementLimits(int sideIndex, UniScreen us) {
    return di.placementLimits(sideIndex, us);
  }
}
