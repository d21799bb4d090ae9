/*
 * Draws and handles input for the control strip shown while a recorded combat is played back, and
 * does nothing unless the screen's intent is a PlaybackIntent. Three boolean flags pick a mode:
 * the feedback form, the take-control chooser and the GIF options each replace the main strip. The
 * main strip holds the seek bar, note markers, speed toggles and the buttons that set those flags.
 * tick reads keys for the same flags, and the form and the GIF options swallow all other keys.
 * Taking control turns the playback into a live combat, and sending feedback packs the recording
 * with a note at the current tick.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

import java.util.Date;

public class PlaybackControlsPanel implements UniScreen.InfoPanel {
	/**
	 * Reset to 0 on every draw; set to 2 while the take-control chooser shows and to three fifths
	 * of the screen width for the main strip.
	 */
	public int panelW = 0;
	
	public static final Img GIF_ICON = new Img("ui", 512, 416, 16, 16, false);
	public static final Img SCALEDOWN_ICON = new Img("ui", 608, 416, 16, 16, false);
	public static final Img NOTE_INDICATOR = new Img("ui", 192, 512, 16, 16, false);
	
	public boolean gifSetup = false;
	public boolean gifSlowMo = false;
	public boolean gifScaledown = false;
	
	public boolean takeControlSetup = false;
	public boolean sendFeedback = false;
	/**
	 * Kept across frames; Cancel and Escape leave its text in place, and only a successful send
	 * clears it.
	 */
	public TextField feedbackMessageF = new TextField();
	
	private strictfp void doSendFeedback(final UniScreen us) {
		Recording.Header h = new Recording.Header(us.combat.playback.header.toJSON());
		// Falls back to the operating system's user name when the integration has none, and makes
		// the result file-safe either way.
		String name = AGame.makeFileSafe(us.g.integration.username == null ? System.getProperty("user.name") : us.g.integration.username);
		h.format = "armoured";
		h.customName = "Feedback from " + name + " at " + (new Date().toLocaleString());
		// The note stores the current tick, scroll and zoom, which a click on its marker in draw
		// restores.
		h.notes.add(new Recording.Note(feedbackMessageF.getText(), us.combat.playbackIndex, us.scrollX, us.scrollY, us.zoom));
		// The message is the typed text, then the header JSON, then the whole playback JSON
		// compressed and armoured.
		us.g.integration.sendFeedbackMessage(feedbackMessageF.getText() + "\n\n" + h.toJSON().toString() + "\n" + CompressAndArmour.compressAndArmour(us.combat.playback.toJSON().toString()));
		feedbackMessageF.setText("");
		sendFeedback = false;
	}
	
	/**
	 * sideIndex picks which recorded side the player takes; every ship on the other side gets a
	 * TacticalAI with surrender turned off.
	 */
	private strictfp void takeOver(final UniScreen us, int sideIndex) {
		SingleCombatIntent sci = new SingleCombatIntent();
		Combat.Side mySide = us.combat.sides.get(sideIndex);
		us.hideUI = false;
		us.allOutside = false;
		us.mySide = mySide;
		us.selectedShip = null;
		us.selectedShips.clear();
		Combat.Side enemySide = us.combat.otherSide(mySide);
		for (Airship s : enemySide.ships) {
			s.ai = new TacticalAI(s, us.combat, enemySide, mySide);
			s.ai.doesSurrender = false;
		}
		sci.initCombatProcess = new InitCombatProcess(us.combat);
		// Playback is dropped and a fresh Recording started; once the intent is swapped, draw and
		// tick return early because it is no longer a PlaybackIntent.
		us.combat.playback = null;
		us.combat.recording = new Recording();
		us.intent = sci;
	}
	
	@Override public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		panelW = 0;
		if (!(us.intent instanceof PlaybackIntent)) { return; }
		final PlaybackIntent pi = (PlaybackIntent) us.intent;
		// Stored before the hideUI check, so the intent has the latest draw target and screen mode
		// even while the controls are hidden.
		pi.mostRecentDraw = d;
		pi.mostRecentScreenMode = sm;
		if (us.hideUI) {
			pi.drawUpdates++;
			return;
		}
		final Combat c = us.combat;
		if (pi.hasDiverged(us)) {
			int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
			int x = sm.width / 2 - (int) d.textSize(Lang._t("playback_diverged"), AGame.FOUNT).x / 2;
			d.text(Lang._t("playback_diverged"), AGame.FOUNT, x, y);
		}
		
		// FEEDBACK MESSAGE
		if (sendFeedback) {
			// Field width allows about 30 characters plus 100 pixels; the height adds the wrapped
			// instruction text, a five-line field, one button row and the insets.
			int w = 100 + AGame.FOUNT.displayWidth * 30;
			int outerW = w + MyDraw.WINDOW_INSET * 2;
			Rect sz = d.textSize(Lang._t("send_recording_feedback_instruction"), AGame.FOUNT, 0, 0, w);
			int h = (int) sz.height + MyDraw.UI_SPACING + MyDraw.PANEL_INSET * 2 + AGame.FOUNT.lineHeight * 5 + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.SIDE_CLEARANCE + MyDraw.WINDOW_INSET * 2;
			int x = sm.width / 2 - outerW / 2 + 0;
			int y = sm.height - h;
			d.drawWindow(x, y, outerW, h + MyDraw.WINDOW_INSET * 2);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			
			d.text(Lang._t("send_recording_feedback_instruction"), AGame.FOUNT, x, y, w);
			y += sz.height + MyDraw.UI_SPACING;
			feedbackMessageF.multiLine = true;
			feedbackMessageF.render(x, y, w, MyDraw.PANEL_INSET * 2 + AGame.FOUNT.lineHeight * 5, d, sm, hs, cursor);
			y += MyDraw.PANEL_INSET * 2 + AGame.FOUNT.lineHeight * 5 + MyDraw.UI_SPACING;
			int x2 = x + w;
			int bw = d.bw(Lang._t("Send_Feedback"));
			d.button(x2 - bw, y, bw, Lang._t("Send_Feedback"), null, new Runnable() {
				@Override public void run() {
					doSendFeedback(us);
				}
			}, !feedbackMessageF.getText().isEmpty());
			x2 -= bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(Lang._t("Cancel"));
			d.button(x2 - bw, y, bw, Lang._t("Cancel"), null, new Runnable() {
				@Override public void run() {
					sendFeedback = false;
				}
			});
			
			// Returning keeps the main strip from being drawn under the form.
			return;
		}
		
		// TAKE CONTROL
		if (takeControlSetup) {
			// Two columns, each a 128-pixel image from arms plus panel insets, separated by
			// UI_SPACING and wrapped in window insets.
			int w = (128 + MyDraw.PANEL_INSET * 2) * 2 + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2;
			panelW = 2;
			int h = 128 + MyDraw.PANEL_INSET * 2 + MyDraw.UI_SPACING + AGame.BIG_FOUNT.height + MyDraw.BUTTON_SPACING + MyDraw.BUTTON_H + MyDraw.WINDOW_INSET + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.SIDE_CLEARANCE;
			int x = sm.width / 2 - w / 2;
			int y = sm.height - h;
			d.drawWindow(x, y, w, h + MyDraw.WINDOW_INSET * 2);
			y += MyDraw.WINDOW_INSET;
			x += MyDraw.WINDOW_INSET;
			w -= MyDraw.WINDOW_INSET * 2;
			
			int y2 = y;
			d.drawPanel(x, y, 128 + MyDraw.PANEL_INSET * 2, 128 + MyDraw.PANEL_INSET * 2);
			y2 += MyDraw.PANEL_INSET;
			Combat.Side s = us.combat.sides.get(0);
			s.arms.draw(d, x + MyDraw.PANEL_INSET, y2, 128);
			y2 += 128 + MyDraw.PANEL_INSET + MyDraw.BUTTON_SPACING;
			d.text(s.getName(), AGame.BIG_FOUNT, x, y2);
			y2 += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
			d.button(x, y2, 128 + MyDraw.PANEL_INSET * 2, Lang._t("Take_Control"), new Runnable() {
				@Override public void run() {
					takeOver(us, 0);
				}
			});
			y2 = y;
			x += 128 + MyDraw.PANEL_INSET * 2 + MyDraw.UI_SPACING;
			d.drawPanel(x, y, 128 + MyDraw.PANEL_INSET * 2, 128 + MyDraw.PANEL_INSET * 2);
			y2 += MyDraw.PANEL_INSET;
			s = us.combat.sides.get(1);
			s.arms.draw(d, x + MyDraw.PANEL_INSET, y2, 128);
			y2 += 128 + MyDraw.PANEL_INSET + MyDraw.BUTTON_SPACING;
			d.text(s.getName(), AGame.BIG_FOUNT, x, y2);
			y2 += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
			d.button(x, y2, 128 + MyDraw.PANEL_INSET * 2, Lang._t("Take_Control"), new Runnable() {
				@Override public void run() {
					takeOver(us, 1);
				}
			});
			y2 += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			// Steps back to the left column so the Cancel button can be centred across the full
			// inner width.
			x -= 128 + MyDraw.PANEL_INSET * 2 + MyDraw.UI_SPACING;
			int bw = d.bw(Lang._t("Cancel"));
			x += w / 2 - bw / 2;
			d.button(x, y2, bw, Lang._t("Cancel"), new Runnable() {
				@Override public void run() {
					takeControlSetup = false;
				}
			});
			
			return;
		}
		
		// MAIN PANEL
		panelW = sm.width * 3 / 5;
		int w = panelW;
		int h = MyDraw.PROGRESS_BAR_H + MyDraw.UI_SPACING + MyDraw.BUTTON_H + MyDraw.WINDOW_INSET + MyDraw.SIDE_CLEARANCE;
		int x = sm.width / 2 - w / 2 + 0;
		int y = sm.height - h;
		if (pi.savedToCooldown > 0) {
			Rect r = d.textSize(pi.savedTo, AGame.FOUNT, 0, 0);
			d.text(pi.savedTo, AGame.FOUNT, sm.width / 2 - (int) (r.width / 2), y - AGame.FOUNT.height - MyDraw.UI_SPACING);
		}
		d.drawWindow(x, y, w, h + MyDraw.WINDOW_INSET * 2);
		y += MyDraw.WINDOW_INSET;
		x += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		// Dividing by size + 1 keeps the denominator positive for an empty recording; with 100
		// ticks and index 50 the bar shows 50/101, about 0.495.
		d.progressBar(x, y, w, 1d * c.playbackIndex / (c.playback.tickCommands.size() + 1));
		if (gifSetup) {
			y += MyDraw.PROGRESS_BAR_H + MyDraw.UI_SPACING;
			int x2 = x;
			d.iconToggle(x2, y, CombatSpeed.QUARTER_SPEED.icon, new Runnable() { @Override public void run() {
				gifSlowMo = !gifSlowMo;
			}}, gifSlowMo, true);
			d.tooltip(x2, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("gif_slowmo"));
			x2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.iconToggle(x2, y, SCALEDOWN_ICON, new Runnable() { @Override public void run() {
				gifScaledown = !gifScaledown;
			}}, gifScaledown, true);
			d.tooltip(x2, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("gif_scaledown"));
			x2 += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			d.text(Lang._t("Press_escape_to_stop_recording"), AGame.FOUNT, x2, y);
			x2 = x + w;
			int bw = d.bw(Lang._t("OK"));
			d.button(x2 - bw, y, bw, Lang._t("OK"), new Runnable() {
				@Override public void run() {
					gifSetup = false;
					pi.takeGif(us, gifSlowMo, gifScaledown);
				}
			});
			x2 -= bw + MyDraw.BUTTON_SPACING;
			bw = d.bw(Lang._t("Cancel"));
			d.button(x2 - bw, y, bw, Lang._t("Cancel"), new Runnable() {
				@Override public void run() {
					gifSetup = false;
				}
			});
			return;
		}
		
		// -1 means the cursor is off the bar; otherwise it is the clamped fraction across it, e.g.
		// 125 px into a 500 px bar gives 0.25.
		double hoverPosition = -1;
		if (cursor.y >= y && cursor.y <= y + MyDraw.PROGRESS_BAR_H && cursor.x >= x && cursor.x <= x + w) {
			hoverPosition = StrictMath.max(0, StrictMath.min(1, (cursor.x - x) * 1d / w));
			d.rect(Clr.WHITE, cursor.x, y + MyDraw.PANEL_INSET, 1, MyDraw.PROGRESS_BAR_H - MyDraw.PANEL_INSET * 2);
		}
		final int pw = w;
		
		// fastForwardTo and takeGifUntil are both -1 when no seek or GIF capture is running, and
		// seeking, note jumps, GIF and Take Control are offered only then.
		if (pi.fastForwardTo == -1 && pi.takeGifUntil == -1) {
			d.hook(x, y, w, MyDraw.PROGRESS_BAR_H,
			new Hook(Hook.Type.MOUSE_1_CLICKED) {
				public void run(Input in, Pt point, Hook.Type type) {
					// Maps the click's x over the bar width pw to a tick, clamped to 0 through the
					// tick count.
					int skipTo = StrictMath.max(0,
											StrictMath.min(us.combat.playback.tickCommands.size(),
											(int) (
											point.x * us.combat.playback.tickCommands.size() / pw
											)));
					pi.skipTo(us, skipTo);
				}
			});
		}
		for (final Recording.Note n : us.combat.playback.header.notes) {
			// Marker offset in pixels: pw 600, tick 50 and 200 ticks give 150; max(1, …) avoids
			// dividing by zero, and the 16-pixel icon sits 8 left and 16 above so it centres over
			// that point.
			final int pos = pw * n.tick / StrictMath.max(1, us.combat.playback.tickCommands.size());
			d.borderedBlit(NOTE_INDICATOR, Clr.WHITE, StrategicScreen.DARKER_INK, x + pos - 8, y - 16);
			d.tooltip(x + pos - 8, y - 16, 16, 16, n.text);
			if (pi.fastForwardTo == -1 && pi.takeGifUntil == -1){
				d.hook(x + pos - 8, y - 16, 16, 16,
				new Hook(Hook.Type.MOUSE_1_CLICKED) {
					public void run(Input in, Pt point, Hook.Type type) {
						// Playback is stopped at the note's tick, and the camera is restored from
						// the note.
						us.combat.speed = CombatSpeed.STOP;
						pi.skipTo(us, n.tick);
						us.zoom = n.zoom;
						us.scrollX = n.scrollX;
						us.scrollY = n.scrollY;
					}
				});
			}
		}
		y += MyDraw.PROGRESS_BAR_H + MyDraw.UI_SPACING;
		int x2 = x;
		// One toggle per CombatSpeed value, with the current speed highlighted.
		for (int csi = 0; csi < CombatSpeed.values().length; csi++) {
			CombatSpeed cs = CombatSpeed.values()[csi];
			d.iconToggle(x2, y, cs.icon, new Runnable() { @Override public void run() {
				us.combat.speed = cs;
			}}, cs == us.combat.speed, true);
			x2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		x2 += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.iconButton(x2, y, GIF_ICON, new Runnable() { @Override public void run() {
			// Stops the combat while the GIF options are chosen.
			gifSetup = true;
			us.combat.speed = CombatSpeed.STOP;
		}}, pi.fastForwardTo == -1 && pi.takeGifUntil == -1);
		d.tooltip(x2, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("record_gif"));
		x2 += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		d.button(x2, y, d.bw(Lang._t("Take_Control")), Lang._t("Take_Control"), null, new Runnable() { @Override public void run() {
			takeControlSetup = true;
		}}, pi.fastForwardTo == -1 && pi.takeGifUntil == -1);
		d.tooltip(x2, y, d.bw(Lang._t("Take_Control")), MyDraw.BUTTON_H, Lang._t("take_control_tooltip"));
		x2 += d.bw(Lang._t("Take_Control")) + MyDraw.BUTTON_SPACING;
		if (us.g.isIntegrated()) {
			d.button(x2, y, d.bw(Lang._t("Send_Feedback")), Lang._t("Send_Feedback"), new Runnable() { @Override public void run() {
				sendFeedback = true;
			}});
			d.tooltip(x2, y, d.bw(Lang._t("Send_Feedback")), MyDraw.BUTTON_H, Lang._t("send_recording_feedback_tooltip"));
		}
		
		// While the cursor is over the bar this shows the hovered time, e.g. 0.25 of 400 ticks
		// shows tick 100; otherwise it shows the current index. The text is right-aligned against
		// the strip's inner edge.
		String time = Recording.ticksToTime(hoverPosition == -1 ? c.playbackIndex : (int) (c.playback.tickCommands.size() * hoverPosition)) + " / " + Recording.ticksToTime(c.playback.tickCommands.size());
		d.text(time, AGame.FOUNT, x + w - (int) d.textSize(time, AGame.FOUNT).x, y);
	}

	@Override public strictfp void tick(Input in, int ms, UniScreen us) {
		if (us.hideUI) {
			return;
		}
		if (!(us.intent instanceof PlaybackIntent)) { return; }
		PlaybackIntent pi = (PlaybackIntent) us.intent;
		// Returning here sends every key to the text field, so the pause key cannot toggle speed
		// while the user types.
		if (sendFeedback) {
			feedbackMessageF.input(in, in.cursor(), in.clicked(), ms);
			if (in.keyPressed("ESCAPE")) {
				sendFeedback = false;
			}
			return;
		}
		if (gifSetup) {
			// Enter starts the capture exactly like the OK button in draw.
			if (in.keyPressed("ENTER")) {
				gifSetup = false;
				pi.takeGif(us, gifSlowMo, gifScaledown);
			} else if (in.keyPressed("ESCAPE")) {
				gifSetup = false;
			}
			return;
		}
		// Only Escape is handled here; other keys fall through, so the pause key still works while
		// the chooser is open.
		if (takeControlSetup) {
			if (in.keyPressed("ESCAPE")) {
				takeControlSetup = false;
				return;
			}
		}
		
		// The pause key defaults to SPACE through Keys.get; any running speed goes to STOP, and
		// STOP resumes at NORMAL rather than at the previous speed.
		if (in.keyPressed(Keys.get("combat_pause", "SPACE"))) {
			if (us.combat.speed == CombatSpeed.STOP) {
				us.combat.speed = CombatSpeed.NORMAL;
			} else {
				us.combat.speed = CombatSpeed.STOP;
			}
		}
	}

	/**
	 * True only while the feedback form is open, when its text field is taking typed keys.
	 */
	@Override public strictfp boolean chatEnabled(UniScreen us) {
		return sendFeedback;
	}
	
	/**
	 * Never consumes scrolling.
	 */
	@Override public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	
	/**
	 * Arrow keys are claimed only while the feedback field is being edited.
	 */
	@Override public strictfp boolean arrowKeysInUse(UniScreen us) {
		return sendFeedback;
	}
	
}
