/*
 * Shows a loading screen while the map in a CampaignWorld runs its setup step by step, then
 * switches to the strategic screen. Setup only starts after render has drawn one frame, marked by
 * the drawn flag. Each input call advances setup and adds up time spent waiting for other players.
 * When that time runs past the server retain window, the client disconnects and returns to the
 * main menu. Render shows the setup stage, a progress bar, and either a random quote or, on one
 * roll in eight where the locale allows, an ad image.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

/** The world generation screen.
 * Essentially all it does is display a loading screen while the CampaignWorld generates.
 */
public strictfp class WorldGenScreen implements Screen {
	public CampaignWorld w;
	public AirshipGame g;
	/**
	 * Set by render and read by input, so setup never starts before the screen has been drawn
	 * once.
	 */
	public boolean drawn = false;
	public LoadingQuote.Quote quote;
	public Img ad;
	/**
	 * Counts the milliseconds of input calls in which the map reported it was waiting for other
	 * players.
	 */
	public int timeWaitedForOtherPlayers;

	public WorldGenScreen(CampaignWorld w, AirshipGame g) {
		this.w = w;
		this.g = g;
		if (AprilAds.isSuitableLocaleForAds() && AGame.ANIM_R.nextInt(8) == 1) {
			ad = AprilAds.getImgForLoadingScreen();
		} else {
			quote = LoadingQuote.getRandom();
		}
	}

	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		try {
			// The world is published on the map before each setup step and cleared once setup
			// reports it has finished.
			w.map.campaignWorldDuringGen = w;
			if (drawn && w.map.doSetup()) {
				w.map.campaignWorldDuringGen = null;
				g.s = new StrategicScreen(g, w);
			}
			if (w.map.waitingForOtherPlayers) {
				timeWaitedForOtherPlayers += ms;
			}
			int timeLeft = Server.clientRetainTime - timeWaitedForOtherPlayers;
			// This gives up five seconds after the retain time runs out. With a retain time of
			// 60000 ms, 64000 ms waited leaves -4000 and returns, but 65000 ms leaves -5000 and
			// shows the error. The check still runs after a switch to StrategicScreen in the same
			// call.
			if (timeLeft > -5000) return;
			g.showError(Lang._t("cannot_rejoin_server_timed_out"));
			g.disconnectClient();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
		} catch (OutOfMemoryError e) {
			// Dropping the world reference before the gc request lets the partly built world be
			// reclaimed.
			w = null;
			Runtime.getRuntime().gc();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			g.showError(Lang._t("worldgen_out_of_memory"));
		}
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		String desc = w.map.getSetupStageDesc();
		int timeLeft = Server.clientRetainTime - timeWaitedForOtherPlayers;
		if (timeLeft <= 30000) {
			// abs means that once time passes zero the count shows seconds past it, so -3500 gives
			// -3 and is shown as 3.
			desc = desc + " (" + StrictMath.abs(timeLeft / 1000) + ")";
		}
		d.text(MyDraw.TITLE_C + desc, AGame.BIG_FOUNT, (int) (sm.width / 2 - d.textSize(desc, AGame.BIG_FOUNT).x / 2),
				sm.height / 5);
		d.progressBar(sm.width / 2 - 100, sm.height / 5 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING,
				200, w.map.getSetupProgress() * 1.0 / w.map.getSetupLength());
		drawn = true;
		int progressEndY = sm.height / 5 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H;
		int y = progressEndY + MyDraw.UI_SPACING * 3;
		if (quote != null) {
			// The square image is 192, 256 or 512 pixels wide, depending on GUI scale. The window
			// holds the image and a text column of the same width side by side.
			int scholarSize = 192;
			switch (g.currentGUIScale) {
				case SMALL: break;
				case MEDIUM: scholarSize = 256; break;
				case LARGE: scholarSize = 512; break;
			}
			d.drawWindow(sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2 - MyDraw.WINDOW_INSET, y, scholarSize * 2
					+ MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2, scholarSize + MyDraw.WINDOW_INSET * 2);
			y += MyDraw.WINDOW_INSET;
			d.blit(quote.img, sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2, y, scholarSize, scholarSize);
			d.drawPanelBorder(sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2, y, scholarSize, scholarSize);
			d.text(Lang._t(quote.text), AGame.FOUNT, sm.width / 2 + MyDraw.UI_SPACING / 2, y, scholarSize);
		} else if (ad != null) {
			int sizeDiv = 16;
			int availableHorizontalSpace = sm.width / 2;
			int availableVerticalSpace = (sm.height * 4 / 5) - y;
			// The ad starts at one sixteenth of its source size and grows one step at a time while
			// the next size still fits in half the screen width and the space down to four fifths
			// of the height. For example, a 1600-wide source with 960 available stops at a divisor
			// of 2, giving 800.
			while (sizeDiv > 1
					&& ad.srcWidth / (sizeDiv - 1) <= availableHorizontalSpace
					&& ad.srcHeight / (sizeDiv - 1) <= availableVerticalSpace) {
				sizeDiv--;
			}
			int adW = ad.srcWidth / sizeDiv;
			int adH = ad.srcHeight / sizeDiv;
			d.drawPanel(sm.width / 2 - adW / 2 - MyDraw.PANEL_INSET, y, adW + MyDraw.PANEL_INSET * 2, adH + MyDraw.PANEL_INSET * 2);
			d.blit(ad, sm.width / 2 - adW / 2, y + MyDraw.PANEL_INSET, adW, adH);
		}
	}

	@Override
	public ArrayList<String> music() {
		return AGame.NO_MUSIC;
	}

	@Override
	public String appearancePostfix() {
		return "DAY";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}
}
