/*
 * Hosts a single-name ShipNameDialog as an info panel. doRename opens it, and tick and draw
 * forward input and rendering only while it exists. Both callbacks clear it before running the
 * caller's ok or cancel. While it is open, the panel claims chat, scrolling and the arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class RenameShipPanel implements UniScreen.InfoPanel {
	private ShipNameDialog snd = null;

	public strictfp void doRename(final Airship ship, final StrategicScreen ss, final Runnable ok, final Runnable cancel) {
		snd = new ShipNameDialog(ss.w, ship, ss.w.player, 0, new ShipNameDialog.ShipNameCallback() {
			@Override public strictfp void run(ArrayList<String> names) {
				// Issues a renameShip command with the one chosen name, since multipleAllowed
				// accepts only n == 1.
				ss.w.giveCommand(ss.w.shipMsg("renameShip", ship).put("newName", names.get(0)));
				snd = null;
				ok.run();
			}
			@Override public strictfp boolean canHaveMultiple() { return false; }
			@Override public strictfp boolean multipleAllowed(int n) { return n == 1; }
		}, new Runnable() { @Override public strictfp void run() {
			snd = null;
			cancel.run();
		}});
	}

	@Override
	public strictfp void tick(Input in, int ms, UniScreen us) {
		if (snd == null) { return; }
		snd.input(in, null, in.cursor(), in.clicked(), ms);
	}

	@Override
	public strictfp boolean chatEnabled(UniScreen us) {
		return snd != null;
	}

	@Override
	public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return snd != null;
	}

	@Override
	public strictfp boolean arrowKeysInUse(UniScreen us) {
		return snd != null;
	}

	@Override
	public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (snd == null) { return; }
		// Render the dialog with the day spritesheet, then restore the previous one
		String currentPostfix = Appearance.currentPostfix;
		if (!currentPostfix.equals("DAY")) {
			Appearance.switchSpritesheet("DAY");
		}
		snd.render(d, sm, d.hs, cursor);
		// Compared against the live value, so nothing is switched back when the sheet was already
		// DAY.
		if (!currentPostfix.equals(Appearance.currentPostfix)) {
			Appearance.switchSpritesheet(currentPostfix);
		}
	}
}
