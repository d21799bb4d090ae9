/*
 * Loading screen shown while a campaign world's map is set up: input advances the setup each
 * frame, and render draws the stage name, a progress bar and either a random quote or an ad image.
 * Setup only advances after render has run once, so the screen is visible before the first heavy
 * step. When setup finishes the game switches to StrategicScreen. If waiting for other players
 * reaches Server.clientRetainTime plus five seconds, or memory runs out, it returns to the main
 * menu with an error.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public strictfp class WorldGenScreen implements Screen {
	public CampaignWorld w;
	public AirshipGame g;
	public boolean drawn = false;
	public LoadingQuote.Quote quote;
	public Img ad;
	public int timeWaitedForOtherPlayers;

	public WorldGenScreen(CampaignWorld w, AirshipGame g) {
		this.w = w;
		this.g = g;
		// A one-in-eight roll in suitable locales picks an ad instead of a quote, so at most one
		// of quote and ad is set and render checks both for null.
		if (AprilAds.isSuitableLocaleForAds() && AGame.ANIM_R.nextInt(8) == 1) {
			ad = AprilAds.getImgForLoadingScreen();
		} else {
			this.quote = LoadingQuote.getRandom();
		}
	}

	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		try {
			// The map sees the world through campaignWorldDuringGen only while setup runs; it is
			// cleared once doSetup returns true.
			w.map.campaignWorldDuringGen = w;
			if (drawn && w.map.doSetup()) {
				w.map.campaignWorldDuringGen = null;
				g.s = new StrategicScreen(g, w);
			}
			// The wait timer only grows on frames where the map reports it is waiting for other
			// players.
			if (w.map.waitingForOtherPlayers) {
				timeWaitedForOtherPlayers += ms;
			}
			int timeLeft = Server.clientRetainTime - timeWaitedForOtherPlayers;
			// The timeout fires five seconds after clientRetainTime: e.g. with 60000 retained and
			// 65000 waited, timeLeft is -5000, which is no longer above -5000.
			if (timeLeft > -5000) {
				return;
			}
			g.showError(Lang._t("cannot_rejoin_server_timed_out"));
			g.disconnectClient();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
		} catch (OutOfMemoryError e) {
			// The world reference is dropped before gc so the partly generated map can be
			// collected.
			w = null;
			Runtime.getRuntime().gc();
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			g.showError(Lang._t("worldgen_out_of_memory"));
		}
	}
	
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		String desc = w.map.getSetupStageDesc();
		int timeLeft = Server.clientRetainTime - timeWaitedForOtherPlayers;
		// The countdown appears only in the last 30 s and runs through the grace period as a
		// positive number: timeLeft -3000 shows (3).
		if (timeLeft <= 30000) {
			desc += " (" + Math.abs(timeLeft / 1000) + ")";
		}
		d.text(MyDraw.TITLE_C + desc, AGame.BIG_FOUNT, (int) (sm.width / 2 - d.textSize(desc, AGame.BIG_FOUNT).x / 2.0), sm.height / 5);
		// Multiplying by 1.0 forces floating division so the bar gets a fraction, e.g. 3 of 12
		// steps gives 0.25.
		d.progressBar(sm.width / 2 - 100, sm.height / 5 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING, 200, w.map.getSetupProgress() * 1.0 / w.map.getSetupLength());
		// Setting drawn lets input start running setup steps on the next frame.
		drawn = true;
		int progressEndY = sm.height / 5 + AGame.BIG_FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H;
		int y = progressEndY + MyDraw.UI_SPACING * 3;
		if (quote != null) {
			// Portrait side in pixels by GUI scale, 192 for other scales; the window holds the
			// portrait left of centre and text of the same width to its right.
			int scholarSize = 192;
			switch (g.currentGUIScale) {
				case MEDIUM: scholarSize = 256; break;
				case LARGE: scholarSize = 512; break;
			}
			d.drawWindow(sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2 - MyDraw.WINDOW_INSET, y, scholarSize * 2 + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2, scholarSize + MyDraw.WINDOW_INSET * 2);
			y += MyDraw.WINDOW_INSET;
			d.blit(quote.img, sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2, y, scholarSize, scholarSize);
			d.drawPanelBorder(sm.width / 2 - scholarSize - MyDraw.UI_SPACING / 2, y, scholarSize, scholarSize);
			d.text(Lang._t(quote.text), AGame.FOUNT, sm.width / 2 + MyDraw.UI_SPACING / 2, y, scholarSize);
		} else if (ad != null) {
			int sizeDiv = 16;
			int availableHorizontalSpace = sm.width / 2;
			int availableVerticalSpace = sm.height * 4 / 5 - y;
			// Steps the divisor down from 16 while the next smaller divisor still fits half the
			// screen width and the height left above the bottom fifth. E.g. a 1600x800 ad with
			// 600x400 free: /3 gives 533x266, which fits, but /2 gives 800 wide, so it stops at 3.
			while (sizeDiv > 1 && ad.srcWidth / (sizeDiv - 1) <= availableHorizontalSpace && ad.srcHeight / (sizeDiv - 1) <= availableVerticalSpace) {
				sizeDiv--;
			}
			int adW = ad.srcWidth / sizeDiv;
			int adH = ad.srcHeight / sizeDiv;
			d.drawPanel(sm.width / 2 - adW / 2 - MyDraw.PANEL_INSET, y, adW + MyDraw.PANEL_INSET * 2, adH + MyDraw.PANEL_INSET * 2);
			d.blit(ad, sm.width / 2 - adW / 2, y + MyDraw.PANEL_INSET, adW, adH);
		}
	}
	
	public ArrayList<String> music() {
		return AGame.NO_MUSIC;
	}

	@Override public String appearancePostfix() { return "DAY"; }
	@Override public boolean alwaysUseAppearancePostfix() { return false; }
}
