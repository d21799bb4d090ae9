/*
 * Draws and drives the chat box on multiplayer combat, setup, espionage, defences and ship-editing
 * screens. tick binds chatField on first use, reusing the strategic screen's field when the intent
 * exposes one. It also toggles focus with ENTER and sends typed text as a chat message. draw shows
 * either a single expand icon or the message list with a Chat or Send row below it. draw stores
 * the list's area in chatScrollBarRect, and tick and doScroll use the area from the latest draw
 * for scroll input. Both methods share the same visibility guard.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public class MultiplayerChat implements UniScreen.InfoPanel {
  public TextField chatField = null;
  private final ScrollBar chatScrollBar = new ScrollBar();
  private final ChatAdapter<GenericChatMsg> chatAdapter = new ChatAdapter<>();
  private final IntRect chatScrollBarRect = new IntRect();
  /**
   * Static, so the collapsed state is shared by every chat instance and carries over between
   * screens.
   */
  public static boolean chatCollapsed = false;
  
  public static final Img COLLAPSE = new Img("ui", 256, 512, 16, 16, false);
  public static final Img EXPAND = new Img("ui", 272, 512, 16, 16, false);
  
  {
    // stickToBottom, together with the large starting offset, is there to open the list at the
    // newest messages.
    chatScrollBar.stickToBottom = true;
    chatScrollBar.offset = 100_000;
  }
  
  public strictfp void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
    // The area is emptied first, so that when the panel is hidden no stale area is left for tick
    // and doScroll.
    chatScrollBarRect.w = 0;
    chatScrollBarRect.h = 0;
    // Returns unless the intent is one of the listed multiplayer kinds. It also returns when there
    // is neither a combat nor a campaign world to take messages from.
    if (!(us.intent instanceof MultiplayerCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatSetupIntent) &&
        !(us.intent instanceof EspionageIntent) &&
        !(us.intent instanceof DefencesIntent) &&
        !(us.intent instanceof MultiplayerEditShipIntent) ||
        (us.combat == null && us.cw == null)
    ) { return; }
    if (us.hideUI) { return; }
    if (us.cw != null && !us.cw.isMultiplayer()) { return; }
    
    // chatField stays null until the first tick that passes the same guard.
    if (chatField == null) { return; }
    // The panel sits below the top bar and the raid panel. It shifts right past a left-side
    // reserve panel, or past the edit info panel in ship editing.
    int y = MyDraw.TOP_BAR_H + us.panel(RaidPanel.class).h;
    int x = MyDraw.SIDE_CLEARANCE;
    ReservePanel rp = us.panel(ReservePanel.class);
    if (rp.visible && rp.leftSide) { x = rp.width + MyDraw.UI_SPACING; }
    if (us.intent instanceof EditShipIntent) {
      EditInfoPanel eip = us.panel(EditInfoPanel.class);
      x = eip.myWidth + MyDraw.UI_SPACING;
    }
    
    if (chatCollapsed && !chatField.focus) {
      d.iconButton(x, y, EXPAND, new Runnable() { public void run() {
        chatCollapsed = false;
      } }, true);
      d.tooltip(x, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Show_chat"));
    } else {
      // The panel is a quarter of the screen, at least 200 by 150. For example, 1920x1080 gives
      // 480x270, and 640x480 gives 200x150.
      int width = StrictMath.max(200, sm.width / 4);
      int height = StrictMath.max(150, sm.height / 4);
      
      chatScrollBarRect.x = x;
      chatScrollBarRect.y = y;
      chatScrollBarRect.w = width;
      chatScrollBarRect.h = height;
    
      // Campaign world messages take priority over the combat's own list when both exist.
      ArrayList<GenericChatMsg> chatMessages = us.cw != null ? us.cw.chatMessages : us.combat.chatMessages;
      chatScrollBar.draw(d, x, y, width, height, chatMessages, chatAdapter);
      y += height + MyDraw.BUTTON_SPACING;
      
      // While typing, the field leaves room for a Send button, which is enabled only when there is
      // text.
      if (chatField.focus) {
        int bw = d.bw(Lang._t("Send"));
        chatField.renderMultilineIfNeeded(x, y, width - bw - MyDraw.BUTTON_SPACING, d, sm, hs, cursor);
        d.button(x + width - bw, y, bw, Lang._t("Send"), null, new Runnable() { public void run() {
          sendChat(us);
        } }, !chatField.getText().isEmpty());
      } else {
        d.button(x, y, width - MyDraw.ICON_BUTTON_SZ - MyDraw.BUTTON_SPACING, Lang._t("Chat"), new Runnable() { public void run() {
          chatField.focus = true;
        } });
        d.iconButton(x + width - MyDraw.ICON_BUTTON_SZ, y, COLLAPSE, new Runnable() { public void run() {
          chatCollapsed = true;
        } }, true);
        d.tooltip(x + width - MyDraw.ICON_BUTTON_SZ, y, MyDraw.ICON_BUTTON_SZ, MyDraw.ICON_BUTTON_SZ, Lang._t("Hide_chat"));
      }
    }
  }

  /**
   * Sends only non-empty text, tagged with this player's id. Focus is dropped even when nothing
   * was sent.
   */
  private strictfp void sendChat(UniScreen us) {
    if (!chatField.getText().isEmpty()) {
      us.g.sendMessage(Client.msg("chat").put("text", chatField.getText()).put("id", us.g.playerID()));
      chatField.setText("");
    }
    chatField.focus = false;
  }

  @Override
  public strictfp void tick(Input in, int ms, UniScreen us) {
    if (!(us.intent instanceof MultiplayerCombatIntent) && 
        !(us.intent instanceof MultiplayerCampaignCombatIntent) &&
        !(us.intent instanceof MultiplayerCampaignCombatSetupIntent) &&
        !(us.intent instanceof EspionageIntent) &&
        !(us.intent instanceof DefencesIntent) &&
        !(us.intent instanceof MultiplayerEditShipIntent) ||
        (us.combat == null && us.cw == null)) { return; }
    if (us.hideUI) { return; }
    if (us.cw != null && !us.cw.isMultiplayer()) { return; }
    if (chatField == null) {
      StrategicScreen ss = null;
      if (us.intent instanceof MultiplayerCampaignCombatIntent) { ss = ((MultiplayerCampaignCombatIntent) us.intent).ss; }
      if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) { ss = ((MultiplayerCampaignCombatSetupIntent) us.intent).ss; }
      if (us.intent instanceof EspionageIntent) { ss = ((EspionageIntent) us.intent).ss; }
      if (us.intent instanceof DefencesIntent) { ss = ((DefencesIntent) us.intent).ss; }
      if (ss != null) {
        chatField = ss.chatField;
      } else {
        chatField = new TextField(50);
        chatField.focus = false;
      }
    }
    // ENTER is ignored only when the chat overlay setting, the meta lobby overlay and the active
    // overlay flag all hold. Otherwise it sends any focused text and then flips focus, so one
    // press sends and closes, and the next press reopens.
    if (in.keyPressed("ENTER") && (!AirshipGame.multiplayerChatOverlay || AirshipGame.metaLobbyOverlay == null || !AirshipGame.instance.mpChatOverlayActive)) {
      if (chatField.focus && !chatField.getText().isEmpty()) {
        us.g.sendMessage(Client.msg("chat").put("text", chatField.getText()).put("id", us.g.playerID()));
        chatField.setText("");
      }
      chatField.focus = !chatField.focus;
    }
    if (chatField.focus) {
      // Keys and clicks reach the field only while it has focus.
      chatField.input(in, in.cursor(), in.clicked(), ms);
    }
    chatScrollBar.tick(in, chatScrollBarRect.x, chatScrollBarRect.y, chatScrollBarRect.w, chatScrollBarRect.h);
  }
  
  public strictfp boolean chatEnabled(UniScreen us) {
    return chatField != null && chatField.focus;
  }

  @Override
  public strictfp boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    // Scroll input is claimed only while the cursor is over the message list drawn last frame.
    return chatScrollBarRect.contains(cursor);
  }

  @Override
  public strictfp boolean arrowKeysInUse(UniScreen us) {
    return chatEnabled(us);
  }
}
