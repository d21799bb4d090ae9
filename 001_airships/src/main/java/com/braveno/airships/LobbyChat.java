/*
 * Chat panel for the multiplayer setup screen, active only while the screen's intent is a
 * MultiplayerSetupIntent. draw lays out a local chat log with its input field and Send button,
 * plus a second global set when global chat is shown, and records each log's rectangle. tick
 * reuses those rectangles for scroll input, keeps at most one field focused, sends on Enter and
 * switches focus on Tab. Local messages go through the game's message channel tagged with
 * playerID; global ones go through the client's raw channel tagged with myID.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import static com.braveno.catengine.Hook.Type.MOUSE_1_CLICKED;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Reusable chat panel for the lobby. */
public class LobbyChat implements UniScreen.InfoPanel {
	public static final Clr ALT = new Clr(44, 44, 44);
	public TextField chatFieldLocal = new TextField(50);
	public TextField chatFieldGlobal = new TextField(50);
	private final ChatAdapter chatAdapter = new ChatAdapter();
	private final ScrollBar chatScrollBarLocal = new ScrollBar();
	private final ScrollBar chatScrollBarGlobal = new ScrollBar();
	/**
	 * Log areas from the last draw, read by tick for scrollbar input.
	 */
	private final IntRect localR = new IntRect();
	private final IntRect globalR = new IntRect();
	
	/**
	 * Global chat is shown when the game came from the meta lobby or a meta-lobby overlay exists.
	 */
	private strictfp boolean showGlobalChat(MultiplayerSetupIntent msi) {
		return msi.fromMetaLobby || AirshipGame.metaLobbyOverlay != null;
	}
	
	public LobbyChat() {
		// A large starting offset with stickToBottom opens both logs at their newest lines.
		chatScrollBarLocal.offset = 100000;
		chatScrollBarGlobal.offset = 100000;
		chatScrollBarLocal.stickToBottom = true;
		chatScrollBarGlobal.stickToBottom = true;
		chatFieldGlobal.canMoveInsertionPoint = false;
		chatFieldLocal.canMoveInsertionPoint = false;
	}
	
	@Override public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) { return; }
		final MultiplayerSetupIntent msi = (MultiplayerSetupIntent) us.intent;
		
		// The panel is at least 400px wide, or a third of the screen; at 1920 wide, w is 640.
		// flipped moves it to the left edge.
		int w = StrictMath.max(400, sm.width / 3);
		int x = msi.flipped ? MyDraw.SIDE_CLEARANCE : sm.width - w - MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		// With global chat, the free height is split in half and each half loses a button row. In
		// both cases h then loses one text line plus spacing.
		int h = showGlobalChat(msi) ?
				((sm.height - y - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING) / 2 - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING) :
				(sm.height - y - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_SPACING - MyDraw.BUTTON_H);
		h -= AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
		chatScrollBarLocal.draw(d, x, y, w, h, msi.chat, chatAdapter);
		// Clicking a log focuses its matching field and unfocuses the other.
		d.hook(x, y, w, h, new Hook(MOUSE_1_CLICKED) { public void run(Input in, Pt p, Type t) {
			chatFieldLocal.focus = true;
			chatFieldGlobal.focus = false;
		}});
		localR.x = x;
		localR.y = y;
		localR.w = w;
		localR.h = h;
		
		y += h + MyDraw.BUTTON_SPACING;
		int sendW = d.bw(Lang._t("Send"));
		chatFieldLocal.render(x, y, w - sendW - MyDraw.BUTTON_SPACING, d, sm, null, cursor);
		d.hook(x, y, w - sendW, MyDraw.textFieldH(), new Hook(MOUSE_1_CLICKED) { public void run(Input in, Pt p, Type t) {
			chatFieldLocal.focus = true;
			chatFieldGlobal.focus = false;
		}});
		// Send is enabled only while connected and the field has text.
		d.button(x + w - sendW, y, sendW, Lang._t("Send"), null, new InputRunnable() { public void run(Input in) {
			sendChatLocal(msi);
		}}, msi.g.isConnected() && !chatFieldLocal.getText().isEmpty());
		
		if (showGlobalChat(msi)) {
			y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			chatScrollBarGlobal.draw(d, x, y, w, h, msi.g.chat, chatAdapter);
			d.hook(x, y, w, h, new Hook(MOUSE_1_CLICKED) { public void run(Input in, Pt p, Type t) {
				chatFieldLocal.focus = false;
				chatFieldGlobal.focus = true;
			}});
			globalR.x = x;
			globalR.y = y;
			globalR.w = w;
			globalR.h = h;
			
			y += h + MyDraw.BUTTON_SPACING;
			chatFieldGlobal.render(x, y, w - sendW - MyDraw.BUTTON_SPACING, d, sm, null, cursor);
			d.hook(x, y, w - sendW, MyDraw.textFieldH(), new Hook(MOUSE_1_CLICKED) { public void run(Input in, Pt p, Type t) {
				chatFieldLocal.focus = false;
				chatFieldGlobal.focus = true;
			}});
			d.button(x + w - sendW, y, sendW, Lang._t("Send"), null, new InputRunnable() { public void run(Input in) {
				sendChatGlobal(msi);
			}}, msi.g.client != null && msi.g.client.isConnectedRaw() && !chatFieldGlobal.getText().isEmpty());
		}
	}
	
	/**
	 * The connection check is repeated here because the Enter key path in tick calls this
	 * directly. The field is cleared only after a send.
	 */
	private strictfp void sendChatLocal(MultiplayerSetupIntent msi) {
		if (msi.g.isConnected()) {
			msi.g.sendMessage(Client.msg("chat").put("id", msi.g.playerID()).put("text", chatFieldLocal.getText()));
			chatFieldLocal.setText("");
		}
	}
	
	private strictfp void sendChatGlobal(MultiplayerSetupIntent msi) {
		if (msi.g.client != null && msi.g.client.isConnectedRaw()) {
			msi.g.client.sendMessageRaw(Client.gmsg("globalChat").put("id", msi.g.myID).put("text", chatFieldGlobal.getText()));
			chatFieldGlobal.setText("");
		}
	}

	@Override public strictfp void tick(Input in, int ms, UniScreen us) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) { return; }
		// stickToBottom is set again on every tick.
		chatScrollBarLocal.stickToBottom = true;
		chatScrollBarGlobal.stickToBottom = true;
		
		MultiplayerSetupIntent msi = (MultiplayerSetupIntent) us.intent;
		// If both fields are focused, the local field keeps focus.
		if (chatFieldLocal.focus && chatFieldGlobal.focus) {
			chatFieldGlobal.focus = false;
		}
		// Drops focus from both fields when neither has it or when only the hidden global field
		// does, so a hidden field can never take typed input.
		if (!chatFieldLocal.focus && (!chatFieldGlobal.focus || !showGlobalChat(msi))) {
			chatFieldGlobal.focus = false;
			chatFieldLocal.focus = false;
		}
		
		chatFieldLocal.input(in, null, null, ms);
		chatScrollBarLocal.tick(in, localR.x, localR.y, localR.w, localR.h);
		if (showGlobalChat(msi)) {
			chatFieldGlobal.input(in, null, null, ms);
			chatScrollBarGlobal.tick(in, globalR.x, globalR.y, globalR.w, globalR.h);
		}
		
		// Enter sends the focused, non-empty local field first; otherwise it sends the global
		// field if that is focused, non-empty and shown.
		if (in.keyPressed("ENTER")) {
			if (!chatFieldLocal.getText().isEmpty() && chatFieldLocal.focus) {
				sendChatLocal(msi);
			} else if (!chatFieldGlobal.getText().isEmpty() && chatFieldGlobal.focus && showGlobalChat(msi)) {
				sendChatGlobal(msi);
			}
		}
		
		// Tab switches focus only when the game came from the meta lobby, not when only the
		// overlay is present.
		if (in.keyPressed("TAB") && msi.fromMetaLobby) {
			if (chatFieldLocal.focus) {
				chatFieldLocal.focus = false;
				chatFieldGlobal.focus = true;
			} else {
				chatFieldLocal.focus = true;
				chatFieldGlobal.focus = false;
			}
		}
	}

	@Override public strictfp boolean chatEnabled(UniScreen us) {
		return us.intent instanceof MultiplayerSetupIntent;
	}
	
	/**
	 * Claims scrolling whenever the cursor's x falls within the panel column, using the same width
	 * and side as draw. y is not checked.
	 */
	@Override public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) { return false; }
		MultiplayerSetupIntent msi = (MultiplayerSetupIntent) us.intent;
		int w = StrictMath.max(400, sm.width / 3);
		int x = msi.flipped ? MyDraw.SIDE_CLEARANCE : sm.width - w - MyDraw.SIDE_CLEARANCE;
		return cursor.x >= x && cursor.x <= x + w;
	}
	
	@Override public strictfp boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}
