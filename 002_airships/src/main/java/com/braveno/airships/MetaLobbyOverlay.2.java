/*
 * Multiplayer chat overlay drawn over the active screen. It always shows a toggle button with the
 * player count. When the overlay is open it adds a channel list, global chat, a player list on
 * wide screens, and an input field with a Send button. input() runs each frame: it advances the
 * timers, spots new chat, ticks the scroll bars, requests the channel list and handles Enter and
 * Escape. render() repeats the same layout arithmetic, so the two must change together. Both
 * methods drop the overlay and close chat once the client is null or disconnected.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class MetaLobbyOverlay implements Screen {
	private String error;
	private final AirshipGame g;
	private boolean channelsLoaded = false;
	private final TextField chatField = new TextField(500);
	/**
	 * Counts messages that arrived while the overlay was closed and makes the toggle blink. It is
	 * reset every frame while the overlay is open.
	 */
	private int numUnseenChatMessages = 0;
	private int time = 0;
	public static final int GAME_REFRESH_INTERVAL = 3000;
	private int gameRefreshTimer = GAME_REFRESH_INTERVAL - 300;
	private final ScrollBar channelScrollBar = new ScrollBar();
	private final ScrollBar chatScrollBar = new ScrollBar();
	private final ScrollBar playerScrollBar = new ScrollBar();
	
	public MetaLobbyOverlay(AirshipGame g) {
		this.g = g;
		// Starts the chat view scrolled far down and keeps it at the bottom, so the newest
		// messages show.
		chatScrollBar.stickToBottom = true;
		chatScrollBar.offset = 100000;
	}
	
	private strictfp void refreshChannels() {
		g.client.sendMessageRaw(Client.msg("listChannels"));
	}
	
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (g.client == null || g.client.isDisconnected()) {
			AirshipGame.metaLobbyOverlay = null;
			g.mpChatOverlayActive = false;
			return;
		}
		ScreenMode sm = in.mode();
		// The channel column takes 40% of the width, at least 500, and the player column takes
		// 20%, at least 200. Players show only above width 1000, so a width of 1600 gives columns
		// of 640 and 320.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		boolean showPlayers = sm.width > 1000;
		
		time += ms;
		// A new message is detected when the last chat entry is not the same object as the one
		// seen before. That restarts the display timer and counts the message as unseen.
		if (!g.chat.isEmpty() && g.chat.get(g.chat.size() - 1) != mostRecentMessage) {
			mostRecentMessage = g.chat.get(g.chat.size() - 1);
			timeSinceMostRecentMessage = 0;
			numUnseenChatMessages++;
		} else {
			timeSinceMostRecentMessage += ms;
		}
		// The scroll bars take input only while the overlay is open, using the same rectangles
		// that render draws.
		if (g.mpChatOverlayActive) {
			channelScrollBar.tick(
				in,
				MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
				w, sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			chatScrollBar.tick(
				in,
				MyDraw.SIDE_CLEARANCE + w + MyDraw.UI_SPACING, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
				sm.width - w - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE * 2 - (showPlayers ? playersWidth + MyDraw.UI_SPACING : 0),
				sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			if (showPlayers) {
				playerScrollBar.tick(
					in,
					sm.width - playersWidth - MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
					playersWidth, sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			}
		}
		
		if (g.client.isConnectedRaw()) {
			gameRefreshTimer += ms;
			// The first connected frame asks for the channel list at once, and later requests come
			// every GAME_REFRESH_INTERVAL of input time.
			if (!channelsLoaded || gameRefreshTimer >= GAME_REFRESH_INTERVAL) {
				refreshChannels();
				channelsLoaded = true;
				gameRefreshTimer = 0;
			}
			
			if (g.mpChatOverlayActive) {
				chatField.input(in, cursor, click, ms);

				// Enter sends only when the draw state allows clicks and the field holds text.
				if (in.keyDown("ENTER") && drawState.canClick() && !chatField.getText().isEmpty()) {
					sendChat();
				}
			}
		}
		if (g.mpChatOverlayActive) {
			numUnseenChatMessages = 0;
			// Kept at 0 while open, so after closing, the newest message shows for the full time.
			timeSinceMostRecentMessage = 0;
			if (in.keyPressed("ESCAPE")) {
				g.mpChatOverlayActive = false;
			}
		}
	}
	
	private strictfp void sendChat() {
		g.client.sendMessageRaw(Client.gmsg("globalChat").put("id", g.myID).put("text", chatField.getText()));
		chatField.setText("");
	}
	
	/**
	 * Row adapter for the channel list. A null element is the header row, and getHeight must agree
	 * with what draw paints.
	 */
	private class ChannelAdapter implements ScrollBar.ScrollElementAdapter<ChannelInfo> {
		public strictfp int getHeight(ChannelInfo ci, MyDraw d, int availableWidth) {
			// The header row is one line of text, plus room for a button when the player may
			// switch screens.
			if (ci == null) {
				return AGame.FOUNT.height + MyDraw.UI_SPACING +
					(canSafelySwitchToMP() ? MyDraw.BUTTON_H + MyDraw.UI_SPACING : 0);
			}
			// The wrapped name or a button, whichever is taller, plus panel insets with one line's
			// height swapped for the font height. The extra SCROLL_EL_SPACING is left out of the
			// drawn panel and leaves a gap between rows.
			return StrictMath.max((int) d.textSize(ci.name, AGame.FOUNT, 0, 0, availableWidth - MyDraw.PANEL_INSET * 2).height, MyDraw.BUTTON_H) +
				MyDraw.PANEL_INSET * 2 - AGame.FOUNT.lineHeight + AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
		}

		public strictfp void draw(ChannelInfo ci, MyDraw d, int x, int y, int width) {
			if (ci == null) {
				d.text(Lang._t("Can_create_game_from_lobby"), AGame.FOUNT, x, y);
				y += AGame.FOUNT.height + MyDraw.UI_SPACING;
				if (canSafelySwitchToMP()) {
					d.button(
						x, y, d.bw(Lang._t("Join_multiplayer_lobby")),
						Lang._t("Join_multiplayer_lobby"),
						new Runnable() {
							public void run() {
								// Replaces the current screen with the multiplayer lobby and
								// closes the overlay.
								g.s = new MetaLobbyScreen(g, null);
								g.mpChatOverlayActive = false;
							}
						});
				}
				return;
			}
			int height = StrictMath.max(
				(int) d.textSize(ci.name, AGame.FOUNT, 0, 0, width - MyDraw.PANEL_INSET * 2).height,
				MyDraw.BUTTON_H) +
				MyDraw.PANEL_INSET * 2 - AGame.FOUNT.lineHeight + AGame.FOUNT.height;
			d.drawPanel(x, y, width, height);
			d.text(
				ci.name, AGame.FOUNT,
				x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET,
				width - MyDraw.PANEL_INSET * 2);
		}
	}
	
	/**
	 * The adapters are created once and reused in every render call.
	 */
	private final ChannelAdapter channelAdapter = new ChannelAdapter();
	private final ChatAdapter chatAdapter = new ChatAdapter();
	private final PlayerAdapter playerAdapter = new PlayerAdapter();
	private ChatMsg mostRecentMessage;
	private int timeSinceMostRecentMessage;
	public static final int SHOW_MESSAGE_TIME = 20000;
	
	/**
	 * The join button appears only when none of these screens is active.
	 */
	private strictfp boolean canSafelySwitchToMP() {
		return !(
			g.s instanceof UniScreen ||
			g.s instanceof StrategicScreen ||
			g.s instanceof WorldGenScreen ||
			g.s instanceof FileScreen ||
			g.s instanceof TechScreen ||
			g.s instanceof StrategicLobbyScreen);
	}
	
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		if (g.client == null || g.client.isDisconnected()) {
			AirshipGame.metaLobbyOverlay = null;
			g.mpChatOverlayActive = false;
			return;
		}
		// When the combat screen hides its UI, the toggle is hidden as well.
		if (g.s instanceof UniScreen && ((UniScreen) g.s).hideUI) {
			return;
		}
		// The toggle sits in the bottom-right corner, except on the strategic screen, where it
		// moves to the bottom-left.
		int toggleX = sm.width - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H;
		if (g.s instanceof StrategicScreen) {
			toggleX = MyDraw.SIDE_CLEARANCE;
		}
		int toggleY = sm.height - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H;
		// While messages are unseen, the toggle alternates every 800 of time. For example,
		// 1700/800 = 2 is even, so the toggle is lit.
		boolean toggleActive = g.mpChatOverlayActive || (numUnseenChatMessages > 0 && (time / 800 % 2 == 0));
		d.iconToggle(toggleX, toggleY, null, new InputRunnable() { public void run(Input in) {
			g.mpChatOverlayActive = !g.mpChatOverlayActive;
		}}, toggleActive, true);
		d.text(g.players.size() + "", AGame.FOUNT, toggleX + MyDraw.BUTTON_H / 2 - AGame.FOUNT.height / 2 + 1, toggleY + 4);
		d.tooltip(toggleX, toggleY, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("x_players_in_multiplayer_chat", g.players.size()));


		if (!g.mpChatOverlayActive) {
			// While the overlay is closed, the newest message shows for SHOW_MESSAGE_TIME,
			// right-aligned just left of the toggle on a black background.
			if (mostRecentMessage != null && timeSinceMostRecentMessage <= SHOW_MESSAGE_TIME) {
				String t = "[bg=000000] " + mostRecentMessage.msg + " ";
				// Measured with the same width limit as the draw call below, so the text's right
				// edge ends UI_SPACING before the toggle.
				Rect sz = d.textSize(t, AGame.FOUNT, 0, 0, toggleX - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE);
				d.text(t, AGame.FOUNT, toggleX - sz.width - MyDraw.UI_SPACING, toggleY, toggleX - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE);
			}
			return;
		}

		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int h = sm.height - MyDraw.TOP_BAR_H - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING;
		h -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;

		// Channel list.
		ArrayList<ChannelInfo> cs = new ArrayList<ChannelInfo>();
		// The leading null becomes the header row drawn by ChannelAdapter.
		cs.add(null);
		cs.addAll(g.channels);
		channelScrollBar.draw(d, x, y, w, h, cs, channelAdapter);

		// Chat messages.
		x = w + MyDraw.SIDE_CLEARANCE + MyDraw.UI_SPACING;
		// w now spans from the chat column to the right edge, and the player list is cut from its
		// right end.
		w = sm.width - x - MyDraw.SIDE_CLEARANCE;
		boolean showPlayers = sm.width > 1000;
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		chatScrollBar.draw(d, x, y, w - (showPlayers ? playersWidth + MyDraw.UI_SPACING : 0), h, g.chat, chatAdapter);

		// Active player list.
		if (showPlayers) {
			playerScrollBar.draw(d, x + w - playersWidth, y, playersWidth, h, new ArrayList(g.players.values()), playerAdapter);
		}

		// Chat input box.
		int bw = d.bw(Lang._t("Send"));
		// The field leaves room for the Send button and a button-sized square, where the toggle
		// sits.
		chatField.render(
			x, sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE,
			w - bw - MyDraw.BUTTON_SPACING - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING,
			d, sm, hs, cursor);

		// Send button.
		d.button(
			sm.width - bw - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING,
			sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE,
			bw, Lang._t("Send"), null,
			new InputRunnable() { public void run(Input in) {
				sendChat();
			}}, g.client.isConnectedRaw());

		if (error != null) {
			// Empties the hooks list before adding the dialog, so controls drawn earlier this
			// frame lose their hooks while the error shows. OK clears the error.
			d.getHooks().list.clear();
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() { public void run() {
				error = null;
			}});
		}
	}

	public strictfp ArrayList<String> music() { return null; }
	public strictfp String appearancePostfix() { return ""; }
	public strictfp boolean alwaysUseAppearancePostfix() { return false; }
}
