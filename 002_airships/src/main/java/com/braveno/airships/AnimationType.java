/*
 * Names the animation states a character can show, with separate left and right variants for
 * facing, armed walking and flying poses.
 */
package com.braveno.airships;

public enum AnimationType {
  STANDING,
  STANDING_LEFT,
  STANDING_RIGHT,
  WALK_LEFT,
  WALK_RIGHT,
  CLIMB,
  FALL,
  JUMP_LEFT,
  JUMP_RIGHT,
  SHOOT_LEFT,
  SHOOT_RIGHT,
  REPAIR,
  WORK,
  GIVE_LEFT,
  GIVE_RIGHT,
  HANG_IN_THERE,
  CLIMB_SIDEWAYS,
  INJURED,
  HAPPY,
  SAD,
  COLLAPSE,
  SHOT_FROM_LEFT,
  SHOT_FROM_RIGHT,
  WALK_LEFT_ARMED,
  WALK_RIGHT_ARMED,
  STANDING_ARMED,
  DEAD,
  FLY_LEFT,
  FLY_RIGHT,
  FLY_DEAD_LEFT,
  FLY_DEAD_RIGHT,
  FLY_INJURED_LEFT,
  FLY_INJURED_RIGHT,
}
