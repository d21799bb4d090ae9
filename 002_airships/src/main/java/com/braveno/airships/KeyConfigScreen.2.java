/*
 * Lets the player rebind the game's keys. render lays out every key group as a scrolling list of
 * button rows, and clicking a row button starts a capture in which input waits for the next key
 * from AVAILABLE_KEYS. The fields setting, conflict and lastKey carry that capture state between
 * input and render, and the popup and row buttons reset them. A key already in use is refused and
 * reported instead of being assigned. While open, the screen keeps ticking a returnTo screen that
 * is a FileScreen.BackgroundTask and shows its notice, and leaving saves the key preferences
 * first.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

/**
 * Acts as its own ScrollBar adapter. The list handed to listSB holds KeyGroup headers, ArrayLists
 * of KeyInfo that each form one row, and null spacers, and getHeight and draw below tell these
 * apart by type.
 */
public class KeyConfigScreen implements Screen, ScrollBar.ScrollElementAdapter<Object> {
    public final AirshipGame g;
    private final ScrollBar listSB = new ScrollBar();
    /**
     * Key currently being captured. Non-null means the capture popup is shown and input listens
     * for keys instead of leaving the screen.
     */
    private Keys.KeyInfo setting;
    /**
     * Existing key that already uses lastKey, set when a capture attempt is refused. Its name is
     * drawn in the error style in the list and reported in the popup.
     */
    private Keys.KeyInfo conflict;
    /**
     * Last key pressed during a capture, kept only to name it in the conflict message.
     */
    private String lastKey;
    public Screen returnTo;
    /**
     * Layout widths are cached on the first render, while widestText is still zero, and later
     * renders reuse them. The column count therefore follows the screen width at that first
     * render.
     */
    private int widestText;
    private int widestButton;
    private int numColumns;
    private int columnWidth;

    public KeyConfigScreen(AirshipGame g, Screen returnTo) {
        this.g = g;
        this.returnTo = returnTo;
    }

    /**
     * Saves the key preferences before switching screens. With no returnTo it goes to the settings
     * submenu of the main menu; otherwise it goes back to returnTo, clearing the menu flag when
     * that screen is a StrategicScreen.
     */
    private strictfp void leave() {
        Keys.saveKeyPrefs();
        if (returnTo == null) {
            g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
        } else {
            g.s = returnTo;
            if (returnTo instanceof StrategicScreen) {
                ((StrategicScreen) returnTo).menu = false;
            }
        }
    }

    @Override
    public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
        // A waiting background task keeps advancing while this screen covers it.
        if (returnTo != null && returnTo instanceof FileScreen.BackgroundTask) {
            ((FileScreen.BackgroundTask) returnTo).backgroundTick(ms);
        }

        ScreenMode sm = in.mode();
        // The scroll bar takes input over the whole screen on every tick, even while a capture is
        // running.
        listSB.tick(in, 0, 0, sm.width, sm.height);

        if (setting != null) {
            // Escape cancels the capture. It can never be bound itself, because it is not in
            // AVAILABLE_KEYS.
            if (in.keyPressed("ESCAPE")) {
                setting = null;
                conflict = null;
                lastKey = null;
            } else {
                // Only the first listed key pressed this tick is handled, and the return stops
                // there. If setCollidesWith names an owner, setting stays open with the conflict
                // shown so another key can be tried; otherwise the key is assigned and the capture
                // ends. Example: pressing a key another action already holds leaves both bindings
                // untouched.
                for (String k : AVAILABLE_KEYS) {
                    if (in.keyPressed(k)) {
                        lastKey = k;
                        conflict = setting.setCollidesWith(k);
                        if (conflict == null) {
                            setting.set(k);
                            setting = null;
                        }
                        return;
                    }
                }
            }
        } else if (in.keyPressed("ESCAPE") || in.keyPressed(Keys.get("leave", "L"))) {
            leave();
        }
    }

    @Override
    public strictfp void render(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
        d.drawBG(MyDraw.SCREEN_BG, sm);
        d.drawTopBar(sm);

        // Top-bar buttons are placed right to left from the side clearance: Leave first, then
        // Reset to its left.
        int x = sm.width - MyDraw.SIDE_CLEARANCE;
        int bw = d.bw(Lang._t("Leave"));
        d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), Keys.get("leave", "L"), new Runnable() {
            @Override
            public void run() {
                leave();
            }
        });
        x -= bw + MyDraw.BUTTON_SPACING;
        bw = d.bw(Lang._t("Reset"));
        d.button(x - bw, MyDraw.TOP_BAR_INSET, bw, Lang._t("Reset"), null, new Runnable() {
            @Override
            public void run() {
                // Reset has no hotkey, so it is passed null.
                Keys.reset();
            }
        });

        int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;

        d.text(Lang._t("Key_Configuration"), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);

        ArrayList<Object> l = new ArrayList<Object>();
        // Each column holds the widest label, the widest key button and three spacings. Columns
        // are fitted into the screen width minus both side clearances, the scroll bar and both
        // panel insets. Example: 1000 pixels left over and a 300-pixel column give 3 columns.
        // Anything narrower than one column still gets 1, so numColumns is never zero in the row
        // split below.
        if (widestText == 0) {
            for (Keys.KeyGroup kg : Keys.groups) {
                for (Keys.KeyInfo ki : kg.items) {
                    widestText = StrictMath.max((int) d.textSize(Lang._t(ki.name), AGame.FOUNT).x, widestText);
                    bw = d.bw(ki.value == null ? Lang._t("no_key") : ki.value);
                    widestButton = StrictMath.max(bw, widestButton);
                }
            }
            columnWidth = widestText + widestButton + MyDraw.UI_SPACING * 3;
            numColumns = (sm.width - MyDraw.SIDE_CLEARANCE * 2 - ScrollBar.SCROLL_BAR_W - MyDraw.PANEL_INSET * 2) / columnWidth;
            if (numColumns == 0) { numColumns = 1; }
        }

        // Each group becomes a header followed by its items cut into rows of numColumns. With 3
        // columns, 7 items give rows of 3, 3 and 1. A null spacer goes between groups but not
        // after the last one.
        for (Keys.KeyGroup kg : Keys.groups) {
            l.add(kg);
            ArrayList<Keys.KeyInfo> row = null;
            for (Keys.KeyInfo ki : kg.items) {
                if (row == null) {
                    row = new ArrayList<Keys.KeyInfo>();
                }
                row.add(ki);
                if (row.size() == numColumns) {
                    l.add(row);
                    row = null;
                }
            }
            if (row != null) {
                l.add(row);
            }
            if (kg != Keys.groups.get(Keys.groups.size() - 1)) {
                l.add(null);
            }
        }

        // The panel width spans the columns plus the scroll bar and insets, minus two spacings,
        // and the panel is centred horizontally below the top bar.
        int w = columnWidth * numColumns + ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2 - MyDraw.UI_SPACING * 2;
        int listH = sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE;
        if (returnTo != null && returnTo instanceof FileScreen.BackgroundTask) {
            FileScreen.BackgroundTask bgt = (FileScreen.BackgroundTask) returnTo;

            // The background task's notice sits in a panel a quarter of the screen wide at the
            // bottom left. The list height is reduced so the list ends above that panel.
            if (bgt.showNotice()) {
                int noticeW = sm.width / 4;
                int noticeH = bgt.noticeHeight(d, noticeW - MyDraw.PANEL_INSET * 2) + MyDraw.PANEL_INSET * 2;

                int noticeX = MyDraw.WINDOW_INSET;
                int noticeY = sm.height - noticeH - MyDraw.WINDOW_INSET;
                d.drawPanel(noticeX, noticeY, noticeW, noticeH);
                noticeX += MyDraw.PANEL_INSET;
                noticeY += MyDraw.PANEL_INSET;
                noticeW -= MyDraw.PANEL_INSET * 2;
                bgt.renderNotice(d, sm, hs, cursor, noticeX, noticeY, noticeW, noticeH);
                listH = sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING * 2 - MyDraw.WINDOW_INSET - noticeH;
            }
        }

        listSB.draw(d, sm.width / 2 - w / 2, y, w, listH, l, this);

        // The capture popup is sized to the wider of the message and the two buttons and centred
        // on screen. The conflict line is added only after a refused key.
        if (setting != null) {
            String msg = Lang._t("press_key_to_set_x", Lang._t(setting.name));
            if (conflict != null) {
                msg += "\n" + Lang._t("key_conflict", lastKey, Lang._t(conflict.name), Lang._t(conflict.groupName));
            }
            Pt sz = d.textSize(msg, AGame.FOUNT);
            w = Math.max(d.bw(Lang._t("unset_key")) + MyDraw.BUTTON_SPACING + d.bw(Lang._t("Cancel")), (int) sz.x) + MyDraw.PANEL_INSET * 2;
            int h = (int) sz.y + MyDraw.PANEL_INSET * 2 + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
            x = sm.width / 2 - w / 2;
            y = sm.height / 2 - h / 2;
            d.drawPanel(x, y, w, h);
            x += MyDraw.PANEL_INSET;
            y += MyDraw.PANEL_INSET;
            d.text(msg, AGame.FOUNT, x, y);
            y += sz.y + MyDraw.UI_SPACING;
            bw = d.bw(Lang._t("unset_key"));
            // Unset clears the binding to null, which the list shows as the no_key label, and ends
            // the capture.
            d.button(x, y, bw, Lang._t("unset_key"), new Runnable() {
                public void run() {
                    setting.set(null);
                    setting = null;
                    lastKey = null;
                    conflict = null;
                }
            });
            x += bw + MyDraw.BUTTON_SPACING;
            bw = d.bw(Lang._t("Cancel"));
            // Cancel ends the capture and keeps the existing binding.
            d.button(x, y, bw, Lang._t("Cancel"), new Runnable() {
                public void run() {
                    setting = null;
                    conflict = null;
                    lastKey = null;
                }
            });
        }
    }

    @Override
    public strictfp ArrayList<String> music() {
        return AGame.NO_MUSIC;
    }

    @Override
    public strictfp String appearancePostfix() {
        return "DAY";
    }

    @Override
    public strictfp boolean alwaysUseAppearancePostfix() {
        return false;
    }

    /**
     * Keys the capture accepts, named as Input.keyPressed is queried. A key missing from this list
     * can never be bound from this screen.
     */
    public static final String[] AVAILABLE_KEYS = {
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "A",
        "ADD",
        "APOSTROPHE",
        "APPS",
        "AT",
        "AX",
        "B",
        "BACK",
        "BACKSLASH",
        "C",
        "CAPITAL",
        "CIRCUMFLEX",
        "COLON",
        "COMMA",
        "CONVERT",
        "D",
        "DECIMAL",
        "DELETE",
        "DIVIDE",
        "E",
        "END",
        "ENTER",
        "EQUALS",
        "F",
        "F1",
        "F10",
        "F11",
        "F12",
        "F13",
        "F14",
        "F15",
        "F2",
        "F3",
        "F4",
        "F5",
        "F6",
        "F7",
        "F8",
        "F9",
        "G",
        "GRAVE",
        "H",
        "HOME",
        "I",
        "INSERT",
        "J",
        "K",
        "KANA",
        "KANJI",
        "L",
        "LBRACKET",
        "LCONTROL",
        "LMENU",
        "LSHIFT",
        "LWIN",
        "M",
        "MINUS",
        "MULTIPLY",
        "N",
        "NEXT",
        "NOCONVERT",
        "NUMLOCK",
        "NUMPAD0",
        "NUMPAD1",
        "NUMPAD2",
        "NUMPAD3",
        "NUMPAD4",
        "NUMPAD5",
        "NUMPAD6",
        "NUMPAD7",
        "NUMPAD8",
        "NUMPAD9",
        "NUMPADCOMMA",
        "NUMPADENTER",
        "NUMPADEQUALS",
        "O",
        "P",
        "PAUSE",
        "PERIOD",
        "POWER",
        "PRIOR",
        "Q",
        "R",
        "RBRACKET",
        "RCONTROL",
        "RMENU",
        "RSHIFT",
        "RWIN",
        "S",
        "SCROLL",
        "SEMICOLON",
        "SLASH",
        "SLEEP",
        "SPACE",
        "STOP",
        "SUBTRACT",
        "SYSRQ",
        "T",
        "TAB",
        "U",
        "UNDERLINE",
        "UNLABELED",
        "V",
        "W",
        "X",
        "Y",
        "YEN",
        "Z",
    };

    @Override
    public strictfp int getHeight(Object t, MyDraw d, int availableWidth) {
        if (t instanceof Keys.KeyGroup) {
            return AGame.BIGGER_FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
        } else if (t instanceof ArrayList) {
            return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
        }
        return MyDraw.UI_SPACING;
    }

    @Override
    public strictfp void draw(Object t, MyDraw d, int x, int y, int width) {
        if (t instanceof Keys.KeyGroup) {
            Keys.KeyGroup kg = (Keys.KeyGroup) t;
            d.text(Lang._t(kg.name), AGame.BIGGER_FOUNT, x, y);
        }
        if (t instanceof ArrayList) {
            ArrayList<Keys.KeyInfo> l = (ArrayList) t;
            for (final Keys.KeyInfo ki : l) {
                if (ki == conflict) {
                    d.text(MyDraw.ERROR_C + Lang._t(ki.name), AGame.FOUNT, x + widestButton + MyDraw.UI_SPACING, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.lineHeight / 2);
                } else {
                    d.text(Lang._t(ki.name), AGame.FOUNT, x + widestButton + MyDraw.UI_SPACING, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.lineHeight / 2);
                }
                d.button(x, y, widestButton, ki.value == null ? Lang._t("no_key") : ki.value, new Runnable() {
                    public void run() {
                        setting = ki;
                    }
                });
                x += columnWidth;
            }
        }
    }
}
