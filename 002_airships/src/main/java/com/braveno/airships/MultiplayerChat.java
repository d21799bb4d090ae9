/*
 * Chat panel that shows only during multiplayer combat, campaign combat setup, espionage and
 * defences screens, and not in a single-player campaign world. tick creates the text field on
 * first use. If the intent carries a StrategicScreen, it reuses that screen's chatField, so typed
 * text is shared with it; otherwise it makes a new TextField. Enter toggles typing and sends
 * non-empty text as a chat message. draw shows either a single expand button or the message list
 * with Send, Chat and collapse buttons. It stores the list area in chatScrollBarRect, which tick
 * and doScroll read afterwards.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import static com.braveno.airships.Lang._t;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public class MultiplayerChat implements UniScreen.InfoPanel {
  public TextField chatField = null;
  private final ScrollBar chatScrollBar = new ScrollBar();
  private final ChatAdapter<GenericChatMsg> chatAdapter = new ChatAdapter<>();
  private final IntRect chatScrollBarRect = new IntRect();
  /**
   * Static, so the collapsed state is shared by every instance.
   */
  public static boolean chatCollapsed = false;
  public static final Img COLLAPSE = new Img("ui", 256, 512, 16, 16, false);
  public static final Img EXPAND = new Img("ui", 272, 512, 16, 16, false);

  public MultiplayerChat() {
    chatScrollBar.stickToBottom = true;
    chatScrollBar.offset = 100000;
  }
  
  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
    // Zeroing the area before any early return means tick and doScroll see an empty area whenever
    // the chat is not drawn.
    chatScrollBarRect.w = 0;
    chatScrollBarRect.h = 0;
    if (!(us.intent instanceof MultiplayerCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatSetupIntent) &&
        !(us.intent instanceof EspionageIntent) &&
        !(us.intent instanceof DefencesIntent)) {
      return;
    }
    if (us.combat == null && us.cw == null) { return; }
    if (us.hideUI) { return; }
    if (us.cw != null && !us.cw.isMultiplayer()) { return; }
    // The field is only created in tick, so nothing is drawn before the first tick.
    if (chatField == null) { return; }
    final int h = us.panel(RaidPanel.class).h;
    // Placed below the top bar and raid panel, and moved right past a left-side reserve panel or
    // the edit info panel.
    int y = MyDraw.TOP_BAR_H + h;
    int x = MyDraw.SIDE_CLEARANCE;
    ReservePanel rp = us.panel(ReservePanel.class);
    if (rp.visible && rp.leftSide) {
      x = rp.width + MyDraw.UI_SPACING;
    }
    if (us.intent instanceof EditShipIntent) {
    	EditInfoPanel eip = us.panel(EditInfoPanel.class);
    	x = eip.myWidth + MyDraw.UI_SPACING;
    }
    
    // A focused field forces the expanded view even when collapsed, so pressing Enter while
    // collapsed still shows the input.
    if (chatCollapsed && !chatField.focus) {
      d.iconButton(x, y, EXPAND, new Runnable() { public void run() { chatCollapsed = false; } }, true);
      d.tooltip(x, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, _t("Show_chat"));
    } else {
      // Takes a quarter of the screen with minimums: 1920x1080 gives 480x270, and 640x480 gives
      // 200x150.
      final int width = StrictMath.max(200, sm.width / 4);
      final int height = StrictMath.max(150, sm.height / 4);
      chatScrollBarRect.x = x;
      chatScrollBarRect.y = y;
      chatScrollBarRect.w = width;
      chatScrollBarRect.h = height;
      // Messages from the campaign world take priority over the combat's own list when both exist.
      if (us.cw != null) {
        chatScrollBar.draw(d, x, y, width, height, us.cw.chatMessages, chatAdapter);
      } else {
        chatScrollBar.draw(d, x, y, width, height, us.combat.chatMessages, chatAdapter);
      }
      y += height + MyDraw.BUTTON_SPACING;
      if (chatField.focus) {
        int bw = d.bw(_t("Send"));
        chatField.renderMultilineIfNeeded(x, y, width - bw - MyDraw.BUTTON_SPACING, d, sm, hs, cursor);
        // Send is disabled while the field is empty.
        d.button(
            x + width - bw,
            y,
            bw,
            _t("Send"),
            null,
            new Runnable() { public void run() { sendChat(us); } },
            !chatField.getText().isEmpty());

      } else {
        d.button(x, y, width - MyDraw.ICON_BUTTON_SZ - MyDraw.BUTTON_SPACING, _t("Chat"), new Runnable() { public void run() { chatField.focus = true; }});
        d.iconButton(x + width - MyDraw.ICON_BUTTON_SZ, y, COLLAPSE, new Runnable() { public void run() { chatCollapsed = true; }}, true);
        d.tooltip(x + width - MyDraw.ICON_BUTTON_SZ, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, _t("Hide_chat"));
      }
    }
  }

  /**
   * Focus is dropped even when nothing was sent.
   */
  private strictfp void sendChat(UniScreen us) {
    if (!chatField.getText().isEmpty()) {
      us.g.sendMessage(Client.msg("chat").put("text", chatField.getText()).put("id", us.g.playerID()));
      chatField.setText("");
    }
    chatField.focus = false;
  }

  public strictfp void tick(Input in, int ms, UniScreen us) {
    if (!(us.intent instanceof MultiplayerCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatSetupIntent) &&
        !(us.intent instanceof EspionageIntent) &&
        !(us.intent instanceof DefencesIntent)) {
      return;
    }
    if (us.combat == null && us.cw == null) { return; }
    if (us.hideUI) { return; }
    if (us.cw != null && !us.cw.isMultiplayer()) { return; }

    if (chatField == null) {
      StrategicScreen ss = null;
      if (us.intent instanceof MultiplayerCampaignCombatIntent) {
        ss = ((MultiplayerCampaignCombatIntent) us.intent).ss;
      }
      if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
        ss = ((MultiplayerCampaignCombatSetupIntent) us.intent).ss;
      }
      if (us.intent instanceof EspionageIntent) {
        ss = ((EspionageIntent) us.intent).ss;
      }
      if (us.intent instanceof DefencesIntent) {
        ss = ((DefencesIntent) us.intent).ss;
      }
      if (ss != null) {
        chatField = ss.chatField;
      } else {        
        chatField = new TextField(500);
        chatField.focus = false;
      }
    }
    // Enter is skipped only while the chat overlay option is on, a lobby overlay exists and the
    // overlay chat is active. When the field is unfocused Enter just focuses it, and when it is
    // focused Enter sends any text and unfocuses it.
    if (in.keyPressed("ENTER") && (!AirshipGame.multiplayerChatOverlay || AirshipGame.metaLobbyOverlay == null || !AirshipGame.instance.mpChatOverlayActive)) {
      if (chatField.focus && !chatField.getText().isEmpty()) {
        us.g.sendMessage(Client.msg("chat").put("text", chatField.getText()).put("id", us.g.playerID()));
        chatField.setText("");
      }
      chatField.focus = !chatField.focus;
    }
    if (chatField.focus) {
      chatField.input(in, in.cursor(), in.clicked(), ms);
    }
    // Uses the area stored by the last draw, which is empty when the chat was not drawn.
    chatScrollBar.tick(in, chatScrollBarRect.x, chatScrollBarRect.y, chatScrollBarRect.w, chatScrollBarRect.h);
  }

  public strictfp boolean chatEnabled(UniScreen us) {
    return chatField != null && chatField.focus;
  }

  /**
   * Any scroll over the chat area is consumed; scrollAmt itself is not used here.
   */
  public strictfp boolean doScroll(final UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return chatScrollBarRect.contains(cursor);
  }

  /**
   * Arrow keys are claimed only while the field is being typed in.
   */
  public strictfp boolean arrowKeysInUse(UniScreen us) {
    return chatEnabled(us);
  }
}
