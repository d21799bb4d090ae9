/*
 * Draws and drives the multiplayer chat overlay: a corner toggle that shows while a client
 * connection is live and, when opened, three scrolling columns (channels, chat, players) with a
 * text field and a Send button. input runs each tick and updates the state that render reads: it
 * tracks the newest entry of g.chat for the unseen counter and the preview timer, ticks the scroll
 * bars over the same rectangles render draws, polls the server for channels, and sends chat on
 * ENTER. Both methods do nothing when there is no client or when it has failed or disconnected.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCROLL_EL_SPACING;
import static com.braveno.airships.MyDraw.SIDE_CLEARANCE;
import static com.braveno.airships.MyDraw.TOP_BAR_H;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static java.lang.StrictMath.max;

public class MetaLobbyOverlay implements Screen {
	private String error;
	private final AirshipGame g;
	private boolean channelsLoaded = false;
	private final TextField chatField = new TextField(50);
	private int numUnseenChatMessages = 0;
	private int time = 0;
	public static final int GAME_REFRESH_INTERVAL = 3000;
	/**
	 * Only the periodic refresh uses this starting value; the first connected tick refreshes
	 * anyway because channelsLoaded is false, and that resets it to 0.
	 */
	private int gameRefreshTimer = GAME_REFRESH_INTERVAL - 300;
	private final ScrollBar channelScrollBar = new ScrollBar();
	private final ScrollBar chatScrollBar = new ScrollBar();
	private final ScrollBar playerScrollBar = new ScrollBar();

	// Most recent chat message, shown next to the toggle for a while when the overlay is closed.
	private ChatMsg mostRecentMessage;
	private int timeSinceMostRecentMessage;
	public static final int SHOW_MESSAGE_TIME = 20_000;
	
	
	public MetaLobbyOverlay(AirshipGame g) {
		this.g = g;
		chatScrollBar.stickToBottom = true;
		chatScrollBar.offset = 100000;
	}

	private strictfp void refreshChannels() {
		g.client.sendMessageRaw(Client.msg("listChannels"));
	}

	@Override
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (g.client == null || g.client.connectionFailed() || g.client.isDisconnected()) { return; }
		ScreenMode sm = in.mode();
		// These widths must match render's layout. At 1600 px wide: w = 640, playersWidth = 320,
		// players shown. At 900 px: w = 500 and the player column is hidden.
		int w = (int) max(500, sm.width * 0.4);
		int playersWidth = (int) Math.max(200, sm.width * 0.2);
		boolean showPlayers = sm.width > 1_000;
		time += ms;
		// The check compares by reference against the last element, so several messages arriving
		// in one tick raise the unseen count by only one.
		if (!g.chat.isEmpty() && g.chat.get(g.chat.size() - 1) != mostRecentMessage) {
			mostRecentMessage = g.chat.get(g.chat.size() - 1);
			timeSinceMostRecentMessage = 0;
			numUnseenChatMessages++;
		} else {
			timeSinceMostRecentMessage += ms;
		}
		if (g.mpChatOverlayActive) {
			// The rectangles here mirror those drawn in render, so wheel and drag input reaches
			// the column under the cursor.
			channelScrollBar.tick(in, SIDE_CLEARANCE, TOP_BAR_H + UI_SPACING, w, sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING);
			chatScrollBar.tick(
				in,
				SIDE_CLEARANCE + w + UI_SPACING,
				TOP_BAR_H + UI_SPACING,
				sm.width - w - UI_SPACING - SIDE_CLEARANCE * 2 - (showPlayers ? playersWidth + UI_SPACING : 0),
				sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING);
			if (showPlayers) {
				playerScrollBar.tick(
					in,
					sm.width - playersWidth - SIDE_CLEARANCE,
					TOP_BAR_H + UI_SPACING,
					playersWidth,
					sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING);
			}
		}
		if (g.client.isConnectedRaw()) {
			gameRefreshTimer += ms;
			// The channel list is requested on the first connected tick, then again each time 3000
			// ms of connected time builds up.
			if (!channelsLoaded || gameRefreshTimer >= GAME_REFRESH_INTERVAL) {
				refreshChannels();
				channelsLoaded = true;
				gameRefreshTimer = 0;
			}
			if (g.mpChatOverlayActive) {
				chatField.input(in, cursor, click, ms);
				// Empty text is not sent. drawState.canClick() keeps ENTER from sending while
				// another element holds the click.
				if (in.keyDown("ENTER") && drawState.canClick() && !chatField.getText().isEmpty()) {
					sendChat();
				}
			}
		}
		if (g.mpChatOverlayActive) {
			numUnseenChatMessages = 0;
			// Kept at 0 while open, so after closing, the newest message shows for the full time.
			timeSinceMostRecentMessage = 0;
			if (in.keyPressed("ESCAPE")) { g.mpChatOverlayActive = false; }
		}
	}
	
	private strictfp void sendChat() {
		g.client.sendMessageRaw(Client.gmsg("globalChat").put("id", g.myID).put("text", chatField.getText()));
		chatField.setText("");
	}
	
	/**
	 * Index 0 of the channel list is null and serves as a header row. getHeight must equal draw's
	 * panel height plus SCROLL_EL_SPACING, and names shorter than BUTTON_H are padded up to it.
	 */
	private class ChannelAdapter implements ScrollBar.ScrollElementAdapter<ChannelInfo> {
		@Override public strictfp int getHeight(ChannelInfo ci, MyDraw d, int availableWidth) {
			if (ci == null) { return FOUNT.height + UI_SPACING + (canSafelySwitchToMP() ? BUTTON_H + UI_SPACING : 0); }
			return max((int) d.textSize(ci.name, FOUNT, 0, 0, availableWidth - PANEL_INSET * 2).height, BUTTON_H) + PANEL_INSET * 2 - FOUNT.lineHeight + FOUNT.height + SCROLL_EL_SPACING;
		}

		@Override public strictfp void draw(final ChannelInfo ci, final MyDraw d, int x, int y, int width) {
			if (ci == null) {
				d.text(_t("Can_create_game_from_lobby"), FOUNT, x, y);
				y += FOUNT.height + UI_SPACING;
				if (canSafelySwitchToMP()) {
					// The button replaces the current screen with a lobby screen and closes the
					// overlay.
					d.button(x, y, d.bw(_t("Join_multiplayer_lobby")), _t("Join_multiplayer_lobby"), new Runnable() { public void run() {
						g.s = new MetaLobbyScreen(g, null);
						g.mpChatOverlayActive = false;
					}});
				}
				return;
			}
			int wrappedHeight = max((int) d.textSize(ci.name, FOUNT, 0, 0, width - PANEL_INSET * 2).height, BUTTON_H);
			int height = wrappedHeight + PANEL_INSET * 2 - FOUNT.lineHeight + FOUNT.height;
			d.drawPanel(x, y, width, height);
			d.text(ci.name, FOUNT, x + PANEL_INSET, y + PANEL_INSET, width - PANEL_INSET * 2);
		}
	}
	
	private final ChannelAdapter channelAdapter = new ChannelAdapter();
	private final ChatAdapter chatAdapter = new ChatAdapter<>();
	private final PlayerAdapter playerAdapter = new PlayerAdapter<>();

	/**
	 * Returns false while the current screen is any of the six listed types, so the header's join
	 * button and its height are left out there.
	 */
	private strictfp boolean canSafelySwitchToMP() {
		return !(g.s instanceof UniScreen) && !(g.s instanceof StrategicScreen) && !(g.s instanceof WorldGenScreen) && !(g.s instanceof FileScreen) && !(g.s instanceof TechScreen) && !(g.s instanceof StrategicLobbyScreen);
	}

	@Override
	public strictfp void render(MyDraw d, final ScreenMode sm, final Hooks hs, Pt cursor) {
		if (g.client == null || g.client.connectionFailed() || g.client.isDisconnected()) { return; }
		if ((g.s instanceof UniScreen) && ((UniScreen) g.s).hideUI) { return; }
		int toggleX = sm.width - SIDE_CLEARANCE - BUTTON_H;
		if (g.s instanceof StrategicScreen) { toggleX = SIDE_CLEARANCE; }
		int toggleY = sm.height - SIDE_CLEARANCE - BUTTON_H;
		// && binds before ||. With unseen messages the toggle blinks every 800 ms: time 0–799 lit,
		// 800–1599 unlit, and so on.
		boolean toggleActive = g.mpChatOverlayActive || numUnseenChatMessages > 0 && (time / 800) % 2 == 0;
		d.iconToggle(toggleX, toggleY, null, new InputRunnable() { public void run(Input i) { g.mpChatOverlayActive = !g.mpChatOverlayActive; }}, toggleActive, true);
		d.text("" + g.players.size(), FOUNT, toggleX + BUTTON_H / 2 - FOUNT.height / 2 + 1, toggleY + 4);
		d.tooltip(toggleX, toggleY, BUTTON_H, BUTTON_H, _t("x_players_in_multiplayer_chat", g.players.size()));
		if (!g.mpChatOverlayActive) {
			// While the overlay is closed, the newest message is shown for 20 s. It is
			// right-aligned against the toggle and wrapped to the space left of it.
			if (mostRecentMessage != null && timeSinceMostRecentMessage <= SHOW_MESSAGE_TIME) {
				String t = "[bg=000000] " + mostRecentMessage.msg + " ";
				Rect sz = d.textSize(t, FOUNT, 0, 0, toggleX - UI_SPACING - SIDE_CLEARANCE);
				d.text(t, FOUNT, toggleX - sz.width - UI_SPACING, toggleY, toggleX - UI_SPACING - SIDE_CLEARANCE);
			}
			return;
		}
		int x = SIDE_CLEARANCE;
		int y = TOP_BAR_H + UI_SPACING;
		int w = (int) max(500, sm.width * 0.4);
		int h = sm.height - TOP_BAR_H - SIDE_CLEARANCE - UI_SPACING;
		h = h - BUTTON_H - BUTTON_SPACING;
		ArrayList<ChannelInfo> cs = new ArrayList<>();
		// The null placeholder is the header row that ChannelAdapter draws first.
		cs.add(null);
		cs.addAll(g.channels);
		channelScrollBar.draw(d, x, y, w, h, cs, channelAdapter);
		// Chat and players share the area from here to the right edge, and the player column takes
		// its right end.
		x = w + SIDE_CLEARANCE + UI_SPACING;
		w = sm.width - x - SIDE_CLEARANCE;
		boolean showPlayers = sm.width > 1_000;
		int playersWidth = (int) Math.max(200, sm.width * 0.2);
		chatScrollBar.draw(d, x, y, w - (showPlayers ? playersWidth + UI_SPACING : 0), h, g.chat, chatAdapter);
		if (showPlayers) {
			playerScrollBar.draw(d, x + w - playersWidth, y, playersWidth, h, new ArrayList(g.players.values()), playerAdapter);
		}
		int bw = d.bw(_t("Send"));
		// The field runs from x to the Send button, with a further gap of BUTTON_H plus
		// BUTTON_SPACING before it.
		chatField.render(x, sm.height - BUTTON_H - SIDE_CLEARANCE, w - bw - BUTTON_SPACING - BUTTON_H - BUTTON_SPACING, d, sm, hs, cursor);
		d.button(sm.width - bw - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING, sm.height - BUTTON_H - SIDE_CLEARANCE, bw, _t("Send"), null, new InputRunnable() { public void run(Input i) { sendChat(); }}, g.client.isConnectedRaw());
		if (error != null) {
			// Hooks registered earlier this frame are dropped before the dialog is drawn.
			// Dismissing the dialog sets error back to null.
			d.getHooks().list.clear();
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() { public void run() {
				error = null;
			}});
		}
	}

	@Override public strictfp ArrayList<String> music() { return null; }
	@Override public strictfp String appearancePostfix() { return ""; }
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }
}
