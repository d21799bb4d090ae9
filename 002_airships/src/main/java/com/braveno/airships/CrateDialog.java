/*
 * Runs a modal crate-opening scene. Until the player accepts the warning, render draws a still,
 * lit crate above the info text, with accept and cancel buttons. After acceptance, tick steps
 * through timed stages: shake, pause, three rocks, pause, hop and land, pause, lid flying off,
 * crate tipping over and spiders flying out. It then closes the dialog, sets
 * MainMenu.spidersReleased and saves settings. Tick and render share the stage counters, and
 * render picks what to draw by testing them in the same order tick advances them; render also
 * fills the spider list, which tick only moves.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.newdawn.slick.Graphics;

public class CrateDialog {
	public static final Img
			FLOOR = new Img("ui", 256, 0, 256, 256, false),
			CRATE = new Img("crate", 0, 0, 220, 230, false),
			LID = new Img("crate", 0, 0, 220, 20, false),
			OPEN_CRATE = new Img("crate-nolid", 0, 0, 210, 210, false),
			INSIDECRATE_SPIDERS = new Img("insidecrate-spiders", 0, 0, 200, 200, false),
			INSIDECRATE = new Img("insidecrate", 0, 0, 200, 200, false),
			LIGHT = new Img("light_big", 0, 0, 512, 512, false),
			LIGHT_WEAK = new Img("light_big_weak", 0, 0, 512, 512, false);
	public static final Clr
			SHADOW = new Clr(0, 0, 30),
			LIT = new Clr(245, 237, 181);
	
	/**
	 * One spider sprite flung from the crate: speed up to 3 px per ms in a random direction, a
	 * starting scale of 0.03 to 0.06, and a lifespan of 200 to 499 ms that is compared against the
	 * dialog's spiderTime.
	 */
	static strictfp class Spider {
		int
				type = AGame.ANIM_R.nextInt(SPIDERS.length),
				lifespan;
		double
				x, y,
				angle,
				dx, dy,
				scale;
		
		public Spider(double x, double y) {
			this.x = x;
			this.y = y;
			angle = AGame.ANIM_R.nextDouble() * 2 * Math.PI;
			double mvAngle = AGame.ANIM_R.nextDouble() * 2 * Math.PI,
						mvMagnitude = AGame.ANIM_R.nextDouble() * 3;
			dx = Math.cos(mvAngle) * mvMagnitude;
			dy = Math.sin(mvAngle) * mvMagnitude;
			scale = 0.03 + AGame.ANIM_R.nextDouble() * 0.03;
			lifespan = 200 + AGame.ANIM_R.nextInt(300);
		}
		
		/**
		 * Motion is linear and scale grows by 0.002 per ms, so over a 300 ms lifespan a spider
		 * grows by 0.6.
		 */
		public void tick(int ms) {
			x += dx * ms;
			y += dy * ms;
			scale += 0.002 * ms;
		}
	}
	public static final Img[] SPIDERS = new Img[] {
		new Img("spider0", 0, 0, 500, 416, false),
		new Img("spider1", 0, 0, 309, 500, false),
		new Img("spider2", 0, 0, 500, 472, false)
	};
	ArrayList<Spider> spiders = new ArrayList<Spider>();
	private final MainMenu mm;
	
	public CrateDialog(MainMenu mm) {
		this.mm = mm;
	}
	
	private boolean warningAccepted = false;
	
	public static final int VIBRATE = 600;
	private int vibrateTime = 0;
	
	public static final int POST_VIBRATE = 400;
	private int postVibratePause = 0;
	
	/**
	 * Tilt sign for each rock: the first two tip one way and the third the other, and the array
	 * length sets how many rocks there are.
	 */
	public static final int[] ROCK_DIRS = new int[] { 1, 1, -1 };
	private int numRocks = 0;
	private double rockAngle = 0;
	public static final double ROCK_FORCE = 0.0007;
	public static final double ROCK_RETURN_ACCEL = 0.00005;
	private double rockAngleSpeed = 0;
	public static final int TWEEN_ROCK = 300;
	private int betweenRockPause = 0;
	
	public static final int POSTROCK = 500;
	private int postRockPause = 0;
	
	double THUMP_FORCE = 1.5;
	double GRAVITY = 0.04;
	private boolean thumped = false;
	double thumpY = 0;
	double thumpYSpeed = 0;
	
	int POSTTHUMP = 500;
	private int postThumpPause = 0;
	
	/**
	 * Lid launch velocities are in px per ms and the spin is per ms.
	 */
	double
		LID_X_FORCE = 1,
		LID_Y_FORCE = -2.5,
		LID_SPIN = 0.02;
	double
		lidX = 0,
		lidY = 0,
		lidXSpeed = 0,
		lidYSpeed = 0,
		lidAngle = 0;
	double LIDTIME = 1000;
	private int lidTime = 0;
	
	/**
	 * The crate tips until tipAngle reaches π/2, slowing before TIPPING_POINT and speeding up
	 * after it.
	 */
	double
		tipAngle = 0,
		tipAngleSpeed = 0,
		TIPPING_POINT = Math.PI / 4,
		TIP_FORCE = 0.007,
		TIP_ACCEL = 0.000005;
	
	int
		spiderTime = 0,
		SPIDERTIME = 500;
	
	int time = 0;
	
	// Advances the crate-opening animation one stage at a time once the warning is accepted.
	public strictfp void tick(Input in) {
		// Each stage advances by the frame's elapsed ms, and only the first unfinished stage in
		// the chain below runs on a given call.
		int ms = in.msDelta();
		time += ms;
		if (warningAccepted) {
			if (vibrateTime < VIBRATE) {
				// A zero counter marks the stage's first frame, so the sound plays once.
				if (vibrateTime == 0) {
					in.play("scrabble", 1.5, 0.5 * AirshipGame.instance.volume, 0, 0);
				}
				vibrateTime += ms;
			} else if (postVibratePause < POST_VIBRATE) {
				postVibratePause += ms;
			} else if (numRocks < ROCK_DIRS.length) {
				if (betweenRockPause > 0) {
					betweenRockPause -= ms;
				} else {
					// Both values are zero only on the first frame of each rock, when the knock
					// plays and a kick is applied: rock 0 gets 3 × 0.0007 = 0.0021 rad/ms and rock
					// 2 gets -(5 × 0.0007) = -0.0035.
					if (rockAngleSpeed == 0 && rockAngle == 0) {
						in.play("knock" + numRocks, 1, (0.6 + numRocks * 0.2) * AirshipGame.instance.volume, 0, 0);
						rockAngleSpeed += (numRocks + 3) * ROCK_FORCE * ROCK_DIRS[numRocks];
					} else {
						// A constant pull back toward upright: with 16 ms frames, rock 0's speed
						// drops by 0.0008 per frame, so it turns back after about three frames.
						rockAngleSpeed -= ROCK_RETURN_ACCEL * ms * ROCK_DIRS[numRocks];
					}
					rockAngle += rockAngleSpeed * ms;
					// The rock ends when the angle crosses zero against its direction, and zeroing
					// both values re-arms the kickoff test for the next rock.
					if (rockAngle * ROCK_DIRS[numRocks] < 0) {
						rockAngleSpeed = 0;
						rockAngle = 0;
						numRocks++;
						betweenRockPause = TWEEN_ROCK;
					}
				}
			} else if (postRockPause < POSTROCK) {
				// Clears the pause left by the last rock, because render checks betweenRockPause
				// before the later stages and would otherwise keep drawing the resting crate.
				betweenRockPause = 0;
				postRockPause += ms;
			} else if (!thumped) {
				betweenRockPause = 0;
				// Zero speed marks the start: the crate is launched upward (negative y) at 1.5
				// px/ms and pulled back by 0.04 px/ms², so it peaks after 37.5 ms and lands after
				// about 75 ms.
				if (thumpYSpeed == 0) {
					in.play("knock3", 1, 1 * AirshipGame.instance.volume, 0, 0);
					thumpYSpeed = -THUMP_FORCE;
				}
				thumpYSpeed += ms * GRAVITY;
				thumpY += thumpYSpeed * ms;
				// Landing clamps the crate to its rest position and sets thumped, so this stage
				// never runs again.
				if (thumpY > 0) {
					thumpY = 0;
					thumpYSpeed = 0;
					thumped = true;
				}
			} else if (postThumpPause < POSTTHUMP) {
				postThumpPause += ms;
			} else if (lidTime < LIDTIME) {
				if (lidTime == 0) {
					in.play("crateopen", 1, 1 * AirshipGame.instance.volume, 0, 0);
					lidXSpeed = LID_X_FORCE;
					lidYSpeed = LID_Y_FORCE;
				}
				lidTime += ms;
				// The lid falls under a third of the crate's gravity while drifting right and
				// spinning.
				lidYSpeed += ms * GRAVITY / 3.0;
				lidX += ms * lidXSpeed;
				// The lid's side of the crate-height line is recorded before moving, so the slam
				// plays only on the frame the lid crosses downward past it.
				boolean above = lidY < CRATE.srcHeight;
				lidY += ms * lidYSpeed;
				if (above && lidY >= CRATE.srcHeight) {
					in.play("metallicslam", 1.5, 0.5 * AirshipGame.instance.volume, 1, 0);
				}
				lidAngle += ms * LID_SPIN;
			} else if (tipAngle < Math.PI / 2) {
				if (tipAngle == 0) {
					tipAngleSpeed = TIP_FORCE;
					in.play("cratecreak1", 1, 0.3 * AirshipGame.instance.volume, 0, 0);
				}
				// Speed falls by TIP_ACCEL each ms until tipAngle passes π/4, then grows; since
				// 0.007² exceeds 2 × 0.000005 × π/4, the crate reaches the tipping point instead
				// of swinging back.
				tipAngleSpeed += ms * TIP_ACCEL * (tipAngle > TIPPING_POINT ? 1 : -1);
				tipAngle += ms * tipAngleSpeed;
				// The angle is clamped at flat (π/2), and the two sounds play once because the
				// stage condition fails afterwards.
				if (tipAngle > Math.PI / 2) {
					tipAngle = Math.PI / 2;
					tipAngleSpeed = 0;
					in.play("knock4", 1, 1 * AirshipGame.instance.volume, 0, 0);
					in.play("spiderfling", 1, 1 * AirshipGame.instance.volume, 0, 0);
				}
			} else if (spiderTime < SPIDERTIME){
				for (Spider s : spiders) {
					s.tick(ms);
				}
				spiderTime += ms;
			} else {
				// In the last stage the dialog closes, the release flag is set and settings are
				// saved.
				mm.crateDialog = null;
				MainMenu.spidersReleased = true;
				AirshipGame.instance.saveSettings();
			}
		}
	}
	
	/**
	 * Extra crate-panel width for each GUI scale: MEDIUM and LARGE share 400, and any other value
	 * falls back to the SMALL width.
	 */
	private strictfp int extraW() {
		switch (AirshipGame.instance.currentGUIScale) {
			case SMALL:
				return 200;
			case MEDIUM:
				return 400;
			case LARGE:
				return 400;
		}
		return 200;
	}
	
	/**
	 * Vertical counterpart of extraW; half of this value also serves as the crate's top margin
	 * inside the panel.
	 */
	private strictfp int extraH() {
		switch (AirshipGame.instance.currentGUIScale) {
			case SMALL:
				return 100;
			case MEDIUM:
				return 200;
			case LARGE:
				return 200;
		}
		return 100;
	}
	
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.state.glowRects.clear();
		// The width fits whichever is wider, the accept label's button or the crate plus padding;
		// hWithText adds the info text, two buttons and spacing below the panel.
		int
				w = Math.max(d.bw(Lang._t("lootbox_understand")), CRATE.srcWidth + extraW() + MyDraw.PANEL_INSET * 2) + MyDraw.WINDOW_INSET * 2,
				textH = (int) d.textSize(Lang._t("lootbox_info"), AGame.FOUNT, 0, 0, w - MyDraw.WINDOW_INSET * 2).height,
				h = extraH() + CRATE.srcHeight + MyDraw.PANEL_INSET * 2 + MyDraw.WINDOW_INSET * 2,
				hWithText = h + textH + MyDraw.BUTTON_H * 2 + MyDraw.BUTTON_SPACING + MyDraw.UI_SPACING * 2;
		if (!warningAccepted) {
			h = hWithText;
		}
		// Centring on hWithText even after acceptance keeps the window's top fixed when the text
		// and buttons disappear and the window shrinks.
		int
			x = sm.width / 2 - w / 2,
			y = sm.height / 2 - hWithText / 2;
		d.drawShadowedWindow(x, y, w, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		Graphics g = (Graphics) d.frame().nativeRenderer();
		int panelH = extraH() + CRATE.srcHeight + MyDraw.PANEL_INSET * 2;
		// Spawns 40 spiders once, in a 120 × 120 box centred horizontally on the screen and
		// starting 40 px below the crate's top.
		if (spiders.isEmpty()) {
			int
					xStart = sm.width / 2 - 60,
					xRange = 120,
					yStart = y + extraH() / 2 + 40,
					yRange = 120;
			for (int i = 0; i < 40; i++) {
				spiders.add(new Spider(
						xStart + AGame.ANIM_R.nextInt(xRange),
						yStart + AGame.ANIM_R.nextInt(yRange))
				);
			}
		}
		// Clipping to the panel interior keeps the floor, shadow, crate and light inside its 1 px
		// border; the clip is cleared before the spiders so they can fly out over the window.
		g.setClip(x + 1, y + 1, w - 2, panelH - 2);
		d.rect(new Clr(20, 20, 25), x, y, w, panelH);
		d.blit(FLOOR, x, y + panelH / 2 + 80, w, panelH / 2 - 80);
		int sw = CRATE.srcWidth + 80;
		d.blit(LIGHT, SHADOW, sm.width / 2 - sw / 2 + 10, y + panelH / 2 + 80, sw, 40);
		// The light radius pulses between 100 and 140 px with a period of about 15.7 s.
		double lightR = 120 + 20 * Math.sin(time * 0.0004);
		if (!warningAccepted) {
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (vibrateTime < VIBRATE) {
			// While shaking, each frame offsets the crate by -2 to 1 px horizontally and 0 to 1 px
			// up.
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2 + AGame.ANIM_R.nextInt(4) - 2, y + extraH() / 2 - AGame.ANIM_R.nextInt(2));
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (postVibratePause < POST_VIBRATE || betweenRockPause > 0) {
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (numRocks < ROCK_DIRS.length) {
			// While rocking, the crate is raised by half its width times sin|angle| as it rotates.
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2 - Math.sin(Math.abs(rockAngle)) * CRATE.srcWidth * 0.5, rockAngle);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (postRockPause < POSTROCK) {
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (!thumped) {
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2 + thumpY);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10 + thumpY, lightR * 2, lightR * 2);
		} else if (postThumpPause < POSTTHUMP) {
			d.blit(CRATE, x + w / 2 - CRATE.srcWidth / 2, y + extraH() / 2);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (lidTime < LIDTIME) {
			d.blit(OPEN_CRATE, x + w / 2 - OPEN_CRATE.srcWidth / 2, y + extraH() / 2 + CRATE.srcHeight - OPEN_CRATE.srcHeight);
			d.blit(LID, x + w / 2 - LID.srcWidth / 2 + lidX, y + extraH() / 2 + lidY, lidAngle);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, y + extraH() / 2 + CRATE.srcHeight / 2 - lightR - 10, lightR * 2, lightR * 2);
		} else if (tipAngle < Math.PI / 2){
			// Tipping squashes the side by cos(tipAngle) while the inside grows by sin(tipAngle).
			// At π/4 the side is (int)(210 × 0.707) = 148 px tall and the inside 141 px, and from
			// that angle on the inside shows spiders.
			int
					sideH = (int) (OPEN_CRATE.srcHeight * Math.sin(Math.PI / 2 - tipAngle)),
					topH = (int) (INSIDECRATE.srcHeight * Math.sin(tipAngle)),
					baseY = y + extraH() / 2 + CRATE.srcHeight;
			d.blit(OPEN_CRATE, x + w / 2 - OPEN_CRATE.srcWidth / 2, baseY - sideH, OPEN_CRATE.srcWidth, sideH);
			d.blit(tipAngle > Math.PI / 4 ? INSIDECRATE_SPIDERS : INSIDECRATE, x + w / 2 - INSIDECRATE.srcWidth / 2, baseY - sideH - topH, INSIDECRATE.srcWidth, topH);
			d.blit(LIGHT_WEAK, LIT, x + w / 2 - lightR, baseY - sideH / 2 - (lightR + 10) * Math.sin(Math.PI / 2 - tipAngle), lightR * 2, lightR * 2 * Math.sin(Math.PI / 2 - tipAngle));
		} else {
			int baseY = y + extraH() / 2 + CRATE.srcHeight;
			d.blit(INSIDECRATE_SPIDERS, x + w / 2 - INSIDECRATE.srcWidth / 2, baseY - INSIDECRATE.srcHeight);
		}
		g.clearClip();
		d.drawPanelBorder(x, y, w, panelH);
		// Spiders are drawn only during the spider stage; each vanishes once spiderTime passes its
		// lifespan, so all are gone before the 500 ms stage ends.
		if (spiderTime > 0) {
			for (Spider s : spiders) {
				if (s.lifespan < spiderTime) { continue; }
				// Translating then scaling draws the sprite centred on the spider's position at
				// its scale and angle, and resetTransform undoes both for the next spider.
				g.translate((float) s.x, (float) s.y);
				g.scale((float) s.scale, (float) s.scale);
				d.blit(SPIDERS[s.type], -SPIDERS[s.type].srcWidth / 2, -SPIDERS[s.type].srcHeight / 2, s.angle);
				g.resetTransform();
			}
		}
		if (!warningAccepted) {
			y += panelH + MyDraw.UI_SPACING;
			d.text(Lang._t("lootbox_info"), AGame.FOUNT, x, y, w);
			y += textH + MyDraw.UI_SPACING;
			// Accepting starts tick's stage sequence, while Cancel closes the dialog with no
			// animation.
			d.button(x, y, w, Lang._t("lootbox_understand"), null, new InputRunnable() { @Override public void run(Input in) {
				warningAccepted = true;
			}}, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.button(x, y, w, Lang._t("Cancel"), null, new InputRunnable() { @Override public void run(Input in) {
				mm.crateDialog = null;
			}}, true);
		}
	}
}
