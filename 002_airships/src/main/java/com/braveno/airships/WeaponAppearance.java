package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;

/** How a weapon looks and animates: barrels, shells and shots. */
public strictfp class WeaponAppearance {
	public Img barrel;
	public WeaponAppearance.BarrelAnimation barrelAnimation;
	public City barrelOffset;
	public double fireFlash;
	public double fireVibrate;
	public double fireVibrateDecay;
	public double recoil;
	public ArrayList<WeaponAppearance.Shell> shells = new ArrayList<>();
	public Img[] shot;
	public int shotAnimationInterval;

	/** Class BarrelAnimation of WeaponAppearance. */
	public static strictfp class BarrelAnimation {
		public boolean finishLoopCycle;
		public boolean loop;
		public boolean loopConstantly;
		public int msPerShot;
		public int totalLength;
	}

	/** Class Shell of WeaponAppearance. */
	public static strictfp class Shell {
		public ArrayList<WeaponAppearance.ShellEmitter> closeEmitters = new ArrayList<>();
		public SoundEffect closeSound;
		public ArrayList<WeaponAppearance.ShellEmitter> openEmitters = new ArrayList<>();
		public SoundEffect openSound;
		public double shellClosedBlastAbsorb;
		public double shellClosedPenAbsorb;

		public double getOpenness(Module m) {
			throw new UnsupportedOperationException("missing: ship");
		}
	}

	/** Class ShellEmitter of WeaponAppearance. */
	public static strictfp class ShellEmitter {
		public void emit(Combat combat, Module m) {
			throw new UnsupportedOperationException("missing: ship");
		}
	}
}
