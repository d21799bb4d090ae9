/*
 * Draws and drives a multiplayer chat overlay on top of whatever screen g.s holds. It always shows
 * a toggle button in a bottom corner, and when g.mpChatOverlayActive is set it adds three
 * scrolling columns (channels, chat messages, players) plus a chat field and Send button. Each
 * frame, input tracks new messages, ticks the scroll bars, polls the channel list and sends chat,
 * while render lays out the same columns using matching width formulas. Both methods clear
 * AirshipGame.metaLobbyOverlay and the active flag once the client is missing or disconnected.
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
	private int numUnseenChatMessages = 0;
	private int time = 0;
	public static final int GAME_REFRESH_INTERVAL = 3000;
	private int gameRefreshTimer = GAME_REFRESH_INTERVAL - 300;
	private final ScrollBar channelScrollBar = new ScrollBar();
	private final ScrollBar chatScrollBar = new ScrollBar();
	private final ScrollBar playerScrollBar = new ScrollBar();

	public MetaLobbyOverlay(AirshipGame g) {
		this.g = g;
		chatScrollBar.stickToBottom = true;
		chatScrollBar.offset = 100000;
	}

	/**
	 * Only requests the list; render reads whatever is in g.channels, so the reply is handled
	 * elsewhere.
	 */
	private strictfp void refreshChannels() {
		g.client.sendMessageRaw(Client.msg("listChannels"));
	}

	@Override
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// Every later step uses g.client, so a missing or disconnected client drops the overlay
		// and returns at once.
		if (g.client == null || g.client.isDisconnected()) {
			AirshipGame.metaLobbyOverlay = null;
			g.mpChatOverlayActive = false;
			return;
		}
		ScreenMode sm = in.mode();
		// These widths must match render: channels take 40% of the screen width but at least 500,
		// players 20% but at least 200, and the player column appears only above 1000 wide; for
		// example, a width of 1920 gives w = 768 and playersWidth = 384.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		boolean showPlayers = sm.width > 1000;
		time += ms;
		// A new message is detected by reference comparison with the last one seen, so a repeated
		// text still counts. The unseen counter only grows while the overlay is closed.
		if (!g.chat.isEmpty() && g.chat.get(g.chat.size() - 1) != mostRecentMessage) {
			mostRecentMessage = g.chat.get(g.chat.size() - 1);
			timeSinceMostRecentMessage = 0;
			if (!g.mpChatOverlayActive) {
				numUnseenChatMessages++;
			}
		} else {
			timeSinceMostRecentMessage += ms;
		}
		if (g.mpChatOverlayActive) {
			// Each scroll bar gets the same rectangle render draws it in, with the height
			// shortened to leave the bottom row for the chat field and Send button.
			channelScrollBar.tick(in, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, w, sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			chatScrollBar.tick(in, MyDraw.SIDE_CLEARANCE + w + MyDraw.UI_SPACING, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, sm.width - w - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE * 2 - (showPlayers ? playersWidth + MyDraw.UI_SPACING : 0), sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			if (showPlayers) {
				playerScrollBar.tick(in, sm.width - playersWidth - MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, playersWidth, sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			}
		}
		// The first connected frame requests channels at once because channelsLoaded is false.
		// After that, a request goes out each time GAME_REFRESH_INTERVAL (3000) ms of frame time
		// has accumulated.
		if (g.client.isConnectedRaw()) {
			gameRefreshTimer += ms;
			if (!channelsLoaded || gameRefreshTimer >= GAME_REFRESH_INTERVAL) {
				refreshChannels();
				channelsLoaded = true;
				gameRefreshTimer = 0;
			}
			if (g.mpChatOverlayActive) {
				chatField.input(in, cursor, click, ms);
				if (in.keyDown("ENTER") && drawState.canClick() && !chatField.getText().isEmpty()) {
					sendChat();
				}
			}
		}
		if (g.mpChatOverlayActive) {
			// An open overlay counts as having seen every message.
			numUnseenChatMessages = 0;
			// Kept at 0 while open, so after closing, the newest message shows for the full time.
			timeSinceMostRecentMessage = 0;
			if (in.keyPressed("ESCAPE")) {
				g.mpChatOverlayActive = false;
			}
		}
	}
	
	/**
	 * Sends the field text tagged with g.myID and empties the field; the message is not added to
	 * g.chat here.
	 */
	private strictfp void sendChat() {
		g.client.sendMessageRaw(Client.gmsg("globalChat").put("id", g.myID).put("text", chatField.getText()));
		chatField.setText("");
	}
	
	/**
	 * Sizes and draws channel rows, where a null element is the header row render puts first.
	 * getHeight and draw must use the same formula: the name's wrapped text height, at least
	 * BUTTON_H, plus two insets, with one lineHeight swapped for the font height. getHeight adds
	 * SCROLL_EL_SPACING on top as the gap between rows.
	 */
	private class ChannelAdapter implements ScrollBar.ScrollElementAdapter<ChannelInfo> {
		@Override
		public strictfp int getHeight(ChannelInfo ci, MyDraw d, int availableWidth) {
			if (ci == null) {
				// The header needs a button row only when canSafelySwitchToMP lets draw show the
				// join button.
				return AGame.FOUNT.height + MyDraw.UI_SPACING + (canSafelySwitchToMP() ? MyDraw.BUTTON_H + MyDraw.UI_SPACING : 0);
			}
			return StrictMath.max((int) d.textSize(ci.name, AGame.FOUNT, 0, 0, availableWidth - MyDraw.PANEL_INSET * 2).height, MyDraw.BUTTON_H) + MyDraw.PANEL_INSET * 2 - AGame.FOUNT.lineHeight + AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
		}

		@Override
		public strictfp void draw(ChannelInfo ci, MyDraw d, int x, int y, int width) {
			if (ci == null) {
				d.text(Lang._t("Can_create_game_from_lobby"), AGame.FOUNT, x, y);
				y += AGame.FOUNT.height + MyDraw.UI_SPACING;
				if (canSafelySwitchToMP()) {
					d.button(x, y, d.bw(Lang._t("Join_multiplayer_lobby")), Lang._t("Join_multiplayer_lobby"), new Runnable() {
						@Override
						public void run() {
							// Joining replaces the current screen and closes the overlay in the
							// same click.
							g.s = new MetaLobbyScreen(g, null);
							g.mpChatOverlayActive = false;
						}
					});
				}
				return;
			}
			int height = StrictMath.max(
					(int) d.textSize(ci.name, AGame.FOUNT, 0, 0, width - MyDraw.PANEL_INSET * 2).height,
					MyDraw.BUTTON_H)
					+ MyDraw.PANEL_INSET * 2 - AGame.FOUNT.lineHeight + AGame.FOUNT.height;
			d.drawPanel(x, y, width, height);
			d.text(ci.name, AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, width - MyDraw.PANEL_INSET * 2);
		}
	}
	
	private final ChannelAdapter channelAdapter = new ChannelAdapter();
	
	private final ChatAdapter chatAdapter = new ChatAdapter<>();

	private final PlayerAdapter playerAdapter = new PlayerAdapter<>();

	private ChatMsg mostRecentMessage;
	private int timeSinceMostRecentMessage;
	public static final int SHOW_MESSAGE_TIME = 20000;

	/**
	 * The join button is offered only when the current screen is none of these six types.
	 */
	private strictfp boolean canSafelySwitchToMP() {
		return !(g.s instanceof UniScreen || g.s instanceof StrategicScreen || g.s instanceof WorldGenScreen || g.s instanceof FileScreen || g.s instanceof TechScreen || g.s instanceof StrategicLobbyScreen);
	}

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		if (g.client == null || g.client.isDisconnected()) {
			AirshipGame.metaLobbyOverlay = null;
			g.mpChatOverlayActive = false;
			return;
		}

		// A UniScreen with hidden UI suppresses the whole overlay, including the toggle.
		if (g.s instanceof UniScreen && ((UniScreen) g.s).hideUI) { return; }

		int toggleX = sm.width - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H;
		// On StrategicScreen the toggle sits in the bottom-left corner instead of the
		// bottom-right.
		if (g.s instanceof StrategicScreen) { toggleX = MyDraw.SIDE_CLEARANCE; }
		int toggleY = sm.height - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H;

		// While messages are unseen, the toggle blinks on an 800 ms period: time 1700 gives 2
		// (active), and time 2500 gives 3 (inactive).
		boolean toggleActive = g.mpChatOverlayActive || (numUnseenChatMessages > 0 && ((time / 800) % 2 == 0));

		d.iconToggle(toggleX, toggleY, null, new InputRunnable() {
			@Override
			public void run(Input in) {
				g.mpChatOverlayActive = !g.mpChatOverlayActive;
			}
		}, toggleActive, true);
		d.text("" + g.players.size(), AGame.FOUNT, toggleX + MyDraw.BUTTON_H / 2 - AGame.FOUNT.height / 2 + 1, toggleY + 4);
		d.tooltip(toggleX, toggleY, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("x_players_in_multiplayer_chat", g.players.size()));

		if (!g.mpChatOverlayActive) {
			// When the overlay is closed, the newest message is right-aligned to end UI_SPACING
			// left of the toggle. It is wrapped to the space between the left clearance and the
			// toggle, and disappears after SHOW_MESSAGE_TIME (20000 ms).
			if (mostRecentMessage != null && timeSinceMostRecentMessage <= SHOW_MESSAGE_TIME) {
				String t = "[bg=000000] " + mostRecentMessage.msg + " ";
				Rect sz = d.textSize(t, AGame.FOUNT, 0, 0, toggleX - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE);
				d.text(t, AGame.FOUNT, toggleX - sz.width - MyDraw.UI_SPACING, toggleY, toggleX - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE);
			}
			return;
		}

		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int h = sm.height - MyDraw.TOP_BAR_H - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING;

		// This leaves the bottom row free for the chat field and Send button, the same height the
		// scroll bars received in input.
		h -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;

		// The null entry is the header row with the lobby hint and join button.
		ArrayList<ChannelInfo> cs = new ArrayList<ChannelInfo>();
		cs.add(null);
		cs.addAll(g.channels);

		channelScrollBar.draw(d, x, y, w, h, cs, channelAdapter);
		// The chat column starts after the channel column and runs to the right edge. When the
		// player column shows, its width plus spacing is taken off the chat's right side.
		x = w + MyDraw.SIDE_CLEARANCE + MyDraw.UI_SPACING;
		w = sm.width - x - MyDraw.SIDE_CLEARANCE;
		boolean showPlayers = sm.width > 1000;
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		chatScrollBar.draw(d, x, y, w - (showPlayers ? playersWidth + MyDraw.UI_SPACING : 0), h, g.chat, chatAdapter);
		if (showPlayers) {
			// Player values are copied into a new list every frame, in the map's iteration order.
			playerScrollBar.draw(d, x + w - playersWidth, y, playersWidth, h, new ArrayList(g.players.values()), playerAdapter);
		}
		int bw = d.bw(Lang._t("Send"));
		// The field shares the bottom row with Send and the toggle, so an extra BUTTON_H and
		// spacing stay free at the right.
		chatField.render(x, sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE, w - bw - MyDraw.BUTTON_SPACING - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING, d, sm, hs, cursor);
		// Send is enabled only while the raw connection is up.
		d.button(sm.width - bw - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING, sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE, bw, Lang._t("Send"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				sendChat();
			}
		}, g.client.isConnectedRaw());
		if (error != null) {
			// Clears the hook list built so far this frame before the dialog is drawn; closing the
			// dialog sets error back to null.
			d.getHooks().list.clear();
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() {
				@Override
				public void run() {
					error = null;
				}
			});
		}
	}

	/**
	 * The overlay supplies no music and no appearance postfix.
	 */
	@Override
	public strictfp ArrayList<String> music() { return null; }

	@Override
	public strictfp String appearancePostfix() { return ""; }

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() { return false; }
}
