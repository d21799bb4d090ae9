package com.braveno.airships;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileScreen implements Screen {
    public strictfp static enum Mode {
        OPEN, SAVE
    }
    
    public static interface Mission {
        Mode mode();
        String text();
        String initialInput();
        String fileSelectionText();
        void fileSelected(String relPath);
        void cancelled();
    }
    
    /**
     * Paths are lists of folder and file name segments relative to the backend's root.
     */
    public static interface Backend {
        File getFile(List<String> path);
        File getRawFile(List<String> path);
        List<String> list(List<String> path);
        boolean isValidName(String name);
        boolean isLocked(List<String> path);
        void delete(List<String> path);
        boolean isDirectory(List<String> path);
        ArrayList<Sorter> sorters();
        ArrayList<SettableFilter> filters();
        String saveSuffix();
        boolean canCreateDirs();
    }
    
    public static interface SettableFilter {
        String getNameKey();
        FilterCheckResult check(String name);
    }
    
    public strictfp static enum FilterCheckResult { YES, NO, UNKNOWN }
    
    public static interface Filter {
        boolean retain(String name);
    }
    
    public static interface InlineInfo {
        int width();
        String info(String relPath);
        String displayName(String relPath);
    }
    
    public static interface BackgroundTask {
        boolean backgroundTick(int elapsed);
        boolean showNotice();
        int noticeHeight(MyDraw d, int width);
        void renderNotice(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h);
    }
    
    public static interface Sorter {
        String getNameKey();
        Comparator<String> ascending();
        Comparator<String> descending();
        boolean popUpdateNeeded();
    }
    
    public static interface Button {
        boolean visible(FileScreen fs);
        String text(FileScreen fs);
        void click(FileScreen fs, Input in);
    }
    
    public static interface HelperWidget {
        void setSelectedFile(List<String> path);
        void clearCacheFor(List<String> path);
        void tick(Input in, MyDraw.State state, Pt windowPt, Pt normalisedPt, int selected, ArrayList<String> displayed);
        void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h);
        void close();
        boolean blocking();
        boolean popUpdateNeeded();
        List<Button> getButtons();
    }
    
    public static final Img ASCENDING = new Img("ui", 16 * 13, 512, 16, 16, false);
    public static final Img DESCENDING = new Img("ui", 16 * 12, 512, 16, 16, false);
    
    public final Backend backend;
    public final Mission mission;    
    public final HelperWidget helper;
    private final ArrayList<String> dirPath;
    /**
     * -1 means nothing is selected.
     */
    private int selected = -1;
    private List<String> displayedL;
    private boolean cancelled = false;
    private String overwriteConfirm = null;
    private String deleteConfirm = null;
    private String toRename;
    private boolean createDir;
    private final ArrayList<String> toMove = new ArrayList<>();
    public Sorter currentSorter;
    public boolean sorterDescending;
    /**
     * These flags are static, so they are shared by every FileScreen and keep their value between
     * screens.
     */
    public static boolean showDisabledEntries = true;
    private int numFilteredItems = 0;
    public static boolean showFileManagement = false;
    public boolean showFilterSettings;
    public ScrollBar filterScrollBar = new ScrollBar();
    public HashMap<SettableFilter, FilterState> filterStates = new HashMap<>();
    public boolean reloadRequired = false;
    public boolean selectFirstElementOnReload = true;
    private final FilterAdapter filterAdapter = new FilterAdapter();
    public BackgroundTask backgroundTask = null;

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hooks, Pt cursor) {
        d.drawBG(MyDraw.SCREEN_BG, sm);
        // Until the first list load only the background is drawn.
        if (displayedL == null) { return; }
        // This keeps the selection inside the list after a reload shrinks it. An empty list gives
        // min(selected, -1) = -1, which means no selection.
        selected = StrictMath.min(selected, displayedL.size() - 1);
        
        // With no side panel the list is centred over the middle half of the screen. For example,
        // width 1280 gives x = 320 and w = 640. Otherwise two equal columns share the space
        // between the side clearances.
        int x = (helper == null && !showFilterSettings) ? (sm.width / 4) : MyDraw.SIDE_CLEARANCE;
        int w = (helper == null && !showFilterSettings) ? (sm.width / 2) : ((sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2);
        int y = MyDraw.SIDE_CLEARANCE;
        
		// Title
        d.text(toMove.isEmpty() ? mission.text() : Lang._t("Move_"), AGame.BIG_FOUNT, x, y);
        y += AGame.BIG_FOUNT.height + MyDraw.UI_SPACING;
        
        // Sort buttons
        int sx = x;
        for (final Sorter s : backend.sorters()) {
            d.text(Lang._t(s.getNameKey()), AGame.FOUNT, sx, y + MyDraw.BUTTON_H / 2 - AGame.FOUNT.height / 2);
            sx += d.textSize(Lang._t(s.getNameKey()), AGame.FOUNT).x + MyDraw.UI_SPACING;
            // Each sorter gets an ascending and a descending toggle. Clicking one sets both the
            // sorter and the direction, then reloads.
            d.iconToggle(sx, y, ASCENDING, new Runnable() { @Override public void run() {
                currentSorter = s;
                sorterDescending = false;
                reloadList();
            } }, currentSorter == s && !sorterDescending, true);
            sx += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
            d.iconToggle(sx, y, DESCENDING, new Runnable() { @Override public void run() {
                currentSorter = s;
                sorterDescending = true;
                reloadList();
            } }, currentSorter == s && sorterDescending, true);
            sx += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
        }
        
        if (!backend.filters().isEmpty()) {
            int tw = d.tw(Lang._t("Filter"));
            // Clear_Filter is offered only while the filter panel is open.
            d.toggle(sx, y, tw, Lang._t("Filter"), null, new InputRunnable() {
                @Override public void run(Input in) { showFilterSettings = !showFilterSettings; } }, showFilterSettings, true);
            sx += tw + MyDraw.UI_SPACING;
            
            if (showFilterSettings) {
                tw = d.tw(Lang._t("Clear_Filter"));
                d.button(sx, y, tw, Lang._t("Clear_Filter"), null, new InputRunnable() { @Override public void run(Input in) {
                    filterStates.clear();
                    reloadList();
                } });
                sx += tw + MyDraw.UI_SPACING;
            }
        }
        
        d.toggle(sx, y, d.tw(Lang._t("Show_disabled_entries")), Lang._t("Show_disabled_entries"), null, new InputRunnable() {
            @Override public void run(Input in) { showDisabledEntries = !showDisabledEntries; reloadList(); } }, showDisabledEntries, true);
        sx += d.tw(Lang._t("Show_disabled_entries")) + MyDraw.UI_SPACING;
        
        d.toggle(sx, y, d.tw(Lang._t("File_management")), Lang._t("File_management"), null, new InputRunnable() {
            @Override public void run(Input in) { showFileManagement = !showFileManagement; } }, showFileManagement, true);
        sx += d.tw(Lang._t("File_management")) + MyDraw.UI_SPACING;
        
        if (helper != null) {
            final FileScreen fs = this;
            for (final Button b : helper.getButtons()) {
                if (!b.visible(this)) { continue; }
                int bw = d.bw(b.text(this));
                d.button(sx, y, bw, b.text(this), new InputRunnable() { @Override public void run(Input in) {
                    b.click(fs, in);
                } });
                sx += bw + MyDraw.BUTTON_SPACING;
            }
        }
        
        y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
        
        // This is the height left after the title, the sort/button row and the bottom row of
        // action buttons.
        int h = sm.height - MyDraw.SIDE_CLEARANCE * 2 - AGame.BIG_FOUNT.height - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING - MyDraw.UI_SPACING * 2 - MyDraw.BUTTON_H;
        int bottom = y + h;
        
        // Filelist
        ArrayList<String> list = new ArrayList<>();
        list.addAll(displayedL);
        if (numFilteredItems > 0) {
            // This marker row goes after the real entries, so indices into displayedL still match
            // the first rows of the scroll list.
            list.add("///numFilteredItems/" + numFilteredItems);
        }
        fileScrollBar.draw(d, x, y, w, h, list, fileAdapter);
        
        int actionBW = 0;
        int cancelBW = 0;
        if (toMove.isEmpty()) {
            final ArrayList<String> path = namePath(dirPath, input.getText());
            // In OPEN mode a selected entry overrides the typed name. The path is rebuilt every
            // frame, so the button acts on whatever was selected when it was drawn.
            if (mission.mode() == Mode.OPEN && selected != -1) {
                path.clear();
                path.addAll(splitPath(displayedL.get(selected)));
            }

            // ".." only navigates up when not already at the root; at the root it falls through to
            // the normal OK button.
            if ((input.getText().equals("..") && !dirPath.isEmpty()) || backend.isDirectory(path)) {
                // OPEN FOLDER
                String btxt = Lang._t(input.getText().equals("..") ? "Open_Enclosing_Folder": "Open_Folder");
                actionBW = d.bw(btxt);
                d.button(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, btxt, null, new Runnable() { @Override public void run() {
                    // The input text is read again at click time rather than taken from when the
                    // button was drawn.
                    if (input.getText().equals("..")) {
                        if (!dirPath.isEmpty()) {
                            dirPath.remove(dirPath.size() - 1);
                        }
                    } else {
                        dirPath.clear();
                        dirPath.addAll(path);
                    }
                    // Folder changes only flag a reload here, unlike the sort and filter controls,
                    // which call reloadList() at once.
                    reloadRequired = true;
                    selectFirstElementOnReload = true;
                } });
            } else {
                // OK
                actionBW = d.bw(mission.fileSelectionText());
                // SAVE needs a valid name and an unlocked target, with the suffix appended. OPEN
                // skips both checks, but both modes still require canDoAction().
                d.goldbutton(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, mission.fileSelectionText(), null, new InputRunnable() { @Override public void run(Input in) {
                    // The existence check uses the name plus the save suffix. action() is deferred
                    // until the overwrite dialog is confirmed.
                    if (mission.mode() == Mode.SAVE && notNullAndExists(backend.getFile(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
                        overwriteConfirm = input.getText() + backend.saveSuffix();
                    } else {
                        action();
                    }
                } }, (mission.mode() == Mode.OPEN || backend.isValidName(input.getText())) && canDoAction() && (mission.mode() == Mode.OPEN || !backend.isLocked(namePath(dirPath, input.getText() + backend.saveSuffix()))));
            }
        
            // Cancel
            cancelBW = d.bw(Lang._t("Cancel"));
            // Cancel sits just left of the action button, one button spacing apart.
            d.button(x + w - actionBW - MyDraw.BUTTON_SPACING - cancelBW, bottom + MyDraw.BUTTON_SPACING, cancelBW, Lang._t("Cancel"), new Runnable() { @Override public void run() {
                cancel();
            } } );
        } else {
            // OK
            actionBW = d.bw(Lang._t("Move_Here"));
            // While entries are queued for moving, OK and Cancel act on the move instead of the
            // mission.
            d.button(x + w - actionBW, bottom + MyDraw.BUTTON_SPACING, actionBW, Lang._t("Move_Here"), null, new Runnable() { @Override public void run() {
                doMoveTo(dirPath);
            } }, canMoveTo(dirPath));
            
            // Cancel
            cancelBW = d.bw(Lang._t("Cancel"));
            d.button(x + w - actionBW - MyDraw.BUTTON_SPACING - cancelBW, bottom + MyDraw.BUTTON_SPACING, cancelBW, Lang._t("Cancel"), new Runnable() { @Override public void run() {
                // Cancelling a move only empties the queue, which brings back the normal open/save
                // buttons.
                toMove.clear();
            }});
        }
        
        // File management buttons
        int cdW = 0;
        if (backend.canCreateDirs() && showFileManagement) {
            cdW = d.bw(Lang._t("Create_Folder"));
            d.button(x + w - actionBW - cancelBW - MyDraw.BUTTON_SPACING * 2 - cdW, bottom + MyDraw.BUTTON_SPACING, cdW, Lang._t("Create_Folder"), null, new Runnable() { @Override public void run() {
                createDir = true;
            }}, canMoveTo(dirPath));
            // The spacing is folded into cdW so the text field width below accounts for this
            // button's gap.
            cdW += MyDraw.BUTTON_SPACING;
        }
        
        if (mission.mode() == Mode.SAVE) {
            input.showValid = backend.isValidName(input.getText());
            // The field takes whatever width is left of the buttons on the bottom row.
            input.render(x, bottom + MyDraw.BUTTON_SPACING, w - actionBW - cancelBW - cdW - MyDraw.BUTTON_SPACING * 3, d, sm, hooks, cursor);
        } else {
            search.help = Lang._t("Search");
            search.render(x, bottom + MyDraw.BUTTON_SPACING, w - actionBW - cancelBW - cdW - MyDraw.BUTTON_SPACING * 3, d, sm, hooks, cursor);
        }
        
        if (backgroundTask != null && backgroundTask.showNotice()) {
            // Without a helper the notice fills the space right of the list up to the side
            // clearance. With a helper it matches the list width. The panel below is then shifted
            // down and shortened by the notice height.
            int noticeW = helper == null ? (sm.width - x - w - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE) : w;
            int noticeH = backgroundTask.noticeHeight(d, noticeW);
            backgroundTask.renderNotice(d, sm, hooks, cursor, x + w + MyDraw.UI_SPACING, y, noticeW, noticeH);
            y += noticeH + MyDraw.UI_SPACING;
            h -= noticeH + MyDraw.UI_SPACING;
        }
        
        // Inline info/helper
        if (showFilterSettings) {
            filterScrollBar.draw(d, x + w + MyDraw.UI_SPACING, y, w, h, backend.filters(), filterAdapter);
        } else if (helper != null) {
            // A blocking helper wipes every hook registered so far, so only its own widgets react.
            // The return below also skips the rename, create and confirm dialogs.
            if (helper.blocking()) {
                hooks.list.clear();
            }
            helper.render(d, sm, hooks, cursor, x + w + MyDraw.UI_SPACING, y, w, h);
            if (helper.blocking()) {
                return;
            }
        }
        
        // Rename widget
        if (toRename != null) {
            // Each modal below clears the hooks that were registered earlier in the frame. Only
            // the last modal drawn (rename, create folder, overwrite, then delete) keeps clickable
            // buttons.
            hooks.list.clear();
            w = sm.width / 3;
            h = MyDraw.WINDOW_INSET * 2 + MyDraw.textFieldH() + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
            x = sm.width / 2 - w / 2;
            y = sm.height / 2 - h / 2;
            d.drawWindow(x, y, w, h);
            x += MyDraw.WINDOW_INSET;
            y += MyDraw.WINDOW_INSET;
            w -= MyDraw.WINDOW_INSET * 2;
            renameInput.render(x, y, w, d, sm, hooks, cursor);
            y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
            x += w;
            int bw = d.bw(Lang._t("Rename"));
            x -= bw;
            d.button(x, y, bw, Lang._t("Rename"), null, new Runnable() { @Override public void run() { doRename(); }}, canRename());
            bw = d.bw(Lang._t("Cancel"));
            x -= bw + MyDraw.BUTTON_SPACING;
            d.button(x, y, bw, Lang._t("Cancel"), null, new Runnable() { @Override public void run() { toRename = null; }} );
        }
            
        // Create dir widget
        if (createDir) {
            hooks.list.clear();
            w = sm.width / 3;
            h = MyDraw.WINDOW_INSET * 2 + MyDraw.textFieldH() + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
            x = sm.width / 2 - w / 2;
            y = sm.height / 2 - h / 2;
            d.drawWindow(x, y, w, h);
            x += MyDraw.WINDOW_INSET;
            y += MyDraw.WINDOW_INSET;
            w -= MyDraw.WINDOW_INSET * 2;
            dirNameInput.render(x, y, w, d, sm, hooks, cursor);
            y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
            x += w;
            int bw = d.bw(Lang._t("Create_Folder"));
            x -= bw;
            d.button(x, y, bw, Lang._t("Create_Folder"), null, new Runnable() { @Override public void run() { doCreateDir(); }}, canCreateDir());
            bw = d.bw(Lang._t("Cancel"));
            x -= bw + MyDraw.BUTTON_SPACING;
            d.button(x, y, bw, Lang._t("Cancel"), null, new Runnable() { @Override public void run() { createDir = false; }} );
        }
        
        // Overwrite
        if (overwriteConfirm != null) {
            hooks.list.clear();
			// This uses w as it stands at this point, which the rename or create-folder widget may
			// already have narrowed to sm.width / 3 minus the insets.
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150, w + 40,
                            Lang._t("Overwrite_x", overwriteConfirm),
                            new Runnable() { @Override public void run() { overwriteConfirm = null;
                            // The confirm flag is cleared before action(), so the dialog does not
                            // reappear on the next frame.
                            action(); } },
                            new Runnable() { @Override public void run() { overwriteConfirm = null; } });
        }
        
        // Delete
        if (deleteConfirm != null) {
            hooks.list.clear();
			d.confirmDialog(sm.width / 2 - (w + 40) / 2, sm.height / 2 - 150, w + 40,
                            Lang._t("Delete_x", getDefaultDisplayName(deleteConfirm, backend)),
                            new Runnable() { @Override public void run() {
                                // delete() receives the name before the field is reset.
                                delete(deleteConfirm); deleteConfirm = null; } },
                            new Runnable() { @Override public void run() { deleteConfirm = null; } });
        }
	}

    @Override
    public strictfp ArrayList<String> music() { return null; }
    
    /**
     * This is a filter's tri-state choice. REQUIRED and FORBIDDEN are mutually exclusive with
     * ALLOWED as the neutral state.
     */
    public strictfp static enum FilterState { ALLOWED, REQUIRED, FORBIDDEN }
    
    class FilterAdapter implements ScrollBar.ScrollElementAdapter<SettableFilter> {
        @Override
        public strictfp int getHeight(SettableFilter t, MyDraw d, int availableWidth) {
            return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
        }
        
        @Override
        public strictfp void draw(final SettableFilter sf, MyDraw d, int x, int y, int width) {
            d.drawWoodGrain(x, y, width, AGame.FOUNT.height + MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING + MyDraw.UI_SPACING);
            d.text(Lang._t(sf.getNameKey()), AGame.FOUNT, x, y);
            x += width;
            
            final FilterState currentFS;
            // Filters with no entry count as ALLOWED, which is why Clear_Filter can simply empty
            // the map.
            if (filterStates.containsKey(sf)) {
                currentFS = filterStates.get(sf);
            } else {
                currentFS = FilterState.ALLOWED;
            }
            // The buttons are laid out right to left from the row's right edge.
            int bw = (int) d.textSize(Lang._t(FilterState.REQUIRED.name()), AGame.FOUNT).x + MyDraw.BUTTON_H * 2;
            x -= bw;
            d.toggle(x, y, bw, Lang._t(FilterState.REQUIRED.name()), null, new InputRunnable() {
                // REQUIRED toggles with ALLOWED and is disabled while the filter is FORBIDDEN.
                @Override public void run(Input in) { filterStates.put(sf, (currentFS == FilterState.REQUIRED) ? FilterState.ALLOWED : FilterState.REQUIRED); reloadList(); } },
                    currentFS == FilterState.REQUIRED, currentFS != FilterState.FORBIDDEN);
            bw = (int) d.textSize(Lang._t(FilterState.ALLOWED.name()), AGame.FOUNT).x + MyDraw.BUTTON_H * 2;
            x -= bw + MyDraw.BUTTON_SPACING;
            d.toggle(x, y, bw, Lang._t(FilterState.ALLOWED.name()), null, new InputRunnable() {
                // ALLOWED toggles between ALLOWED and FORBIDDEN, so clicking it from REQUIRED also
                // forbids the filter.
                @Override public void run(Input in) { filterStates.put(sf, (currentFS == FilterState.FORBIDDEN) ? FilterState.ALLOWED : FilterState.FORBIDDEN); reloadList(); } },
                    currentFS != FilterState.FORBIDDEN, true);
        }
    }
    
    @Override public strictfp String appearancePostfix() { return "DAY"; }
    @Override public strictfp boolean alwaysUseAppearancePostfix() { return true; }
    
    private final FileAdapter fileAdapter = new FileAdapter();
    private final ScrollBar fileScrollBar = new ScrollBar();
}
