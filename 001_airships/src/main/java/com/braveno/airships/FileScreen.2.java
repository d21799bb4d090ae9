package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * File browser for opening or saving through a Backend; the chosen path is reported to the Mission
 * once, or a cancel is reported instead.
 */
public class FileScreen implements Screen {
	public strictfp enum Mode {
		OPEN,
		SAVE
	}
	
	public static final Img MOVE = new Img("ui", 0, 416, 16, 16, false), RENAME = new Img("ui", 416, 416, 16, 16, false),
	  MOVE_TO = new Img("ui", 16, 416, 16, 16, false), ADD_TO_MOVE_SET = new Img("ui", 0, 416, 16, 16, false);
	public static Img FOLDER = new Img("ui", 112, 947, 15, 13, false);
	public final Backend backend;
	public final Mission mission;
	public final HelperWidget helper;
	public final String statePrefName;
	public InlineInfo inlineInfo;
	
	private final ArrayList<String> dirPath;
	private int selected = -1;
	
	private List<String> baseL;
	private List<String> displayedL;
	
	private int msSinceKeyScroll = 0;
	private int msSinceClickSelect = 0;
	private boolean calledBack = false;
	private String actionPath = null;
	private boolean cancelled = false;
	private String overwriteConfirm = null;
	private String deleteConfirm = null;
	private String toRename;
	private boolean createDir;
	private final ArrayList<String> toMove = new ArrayList<>();
	public Filter enabledFilter = EVERYTHING;
	public Sorter currentSorter;
	public static boolean showFileManagement = false;
	public boolean showFilterSettings;
	public ScrollBar filterScrollBar = new ScrollBar();
	public boolean reloadRequired = false;
	public boolean selectFirstElementOnReload = true;
	public BackgroundTask backgroundTask = null;
	private final ScrollBar fileScrollBar = new ScrollBar();
	
	@Override public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// While a background task reports it is busy, all input is ignored for this tick.
		if (backgroundTask != null && backgroundTask.backgroundTick(ms)) { return; }
		if (helper != null) { helper.tick(in, drawState, cursor, click, ms, dirPath); if (helper.blocking()) { return; } }
		// First tick only: build the list, and in save mode prefill the name and select the
		// existing file of that name, if there is one.
		if (baseL == null) {
			// Default to selecting first element for 'open'.
			selectFirstElementOnReload = mission.mode() == Mode.OPEN;
			reloadList();
			reFilterList();
			if (mission.mode() == Mode.SAVE) {
				input.setText(AGame.makeFileSafe(mission.initialInput()));
				if (displayedL.contains(input.getText() + backend.saveSuffix())) { setSelected(displayedL.indexOf(input.getText() + backend.saveSuffix())); }
			}
		}
		// Non-short-circuit "|" so every popUpdateNeeded() runs and clears its flag, even when an
		// earlier one is already true.
		if (currentSorter.popUpdateNeeded() | (helper != null && helper.popUpdateNeeded()) | reloadRequired) { reloadRequired = false; reloadList(); }
		reFilterList();
		statePrefs.put(statePrefName, getSortAndFilterState());
		ScreenMode sm = in.mode();
		// Without a helper the list takes the middle half of the screen, e.g. width 800 gives x
		// 200, w 400; with one, it takes half the width left after clearances.
		int x = helper == null ? sm.width / 4 : MyDraw.SIDE_CLEARANCE;
		int w = helper == null ? sm.width / 2 : (sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2;
		int y = MyDraw.SIDE_CLEARANCE + AGame.BIG_FOUNT.height;
		int h = sm.height - MyDraw.SIDE_CLEARANCE * 2 - AGame.BIG_FOUNT.height - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;
		fileScrollBar.tick(in, x, y, w, h);
		if (showFilterSettings) { filterScrollBar.tick(in, x + w + MyDraw.UI_SPACING, y, w, h); }
		msSinceKeyScroll += ms;
		msSinceClickSelect += ms;
		// Only one modal state handles keys per tick, in this order; normal navigation runs only
		// when none is active.
		if (overwriteConfirm != null) {
			if (in.keyPressed("ENTER") && drawState.canClick() && canDoAction()) {
				action();
				drawState.hasClicked();
			}
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				overwriteConfirm = null;
				drawState.hasClicked();
			}
		} else if (deleteConfirm != null) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				deleteConfirm = null;
				drawState.hasClicked();
			}
			
		} else if (createDir) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				createDir = false;
				drawState.hasClicked();
			}
			dirNameInput.input(in, cursor, click, ms);
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				doCreateDir();
				drawState.hasClicked();
			}
		} else if (toRename != null) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				toRename = null;
				drawState.hasClicked();
			}
			renameInput.input(in, cursor, click, ms);
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				doRename();
				drawState.hasClicked();
			}
		} else if (!toMove.isEmpty()) {
			if (in.keyPressed("ESCAPE") && drawState.canClick()) {
				toMove.clear();
				drawState.hasClicked();
			}
		} else {
			if (mission.mode() == Mode.SAVE) {
				input.input(in, cursor, click, ms);
			} else {
				search.input(in, cursor, click, ms);
			}
			// Held arrow keys step at most once per 150 ms. With nothing selected, DOWN picks the
			// first entry and UP the last; neither wraps at the ends.
			if (msSinceKeyScroll >= 150) {
				if (in.keyDown("DOWN") && !displayedL.isEmpty()) {
					if (selected == -1) { setSelected(0); }
					else if (selected < displayedL.size() - 1) { setSelected(selected + 1); }
					msSinceKeyScroll = 0;
				}
				if (in.keyDown("UP") && !displayedL.isEmpty()) {
					if (selected == -1) { setSelected(displayedL.size() - 1); }
					else if (selected > 0) { setSelected(selected - 1); }
					msSinceKeyScroll = 0;
				}
			}
			// Going up at the root does nothing.
			if (in.keyPressed("LEFT") && drawState.canClick() && !dirPath.isEmpty()) {
				dirPath.remove(dirPath.size() - 1);
				reloadRequired = true;
				selectFirstElementOnReload = true;
				return;
			}
			if (in.keyPressed("ENTER") && drawState.canClick()) {
				ArrayList<String> path = namePath(dirPath, input.getText());
				// In open mode the highlighted entry takes precedence over the typed text.
				if (mission.mode() == Mode.OPEN && selected != -1) { path.clear(); path.addAll(splitPath(displayedL.get(selected))); }
				// At the root ".." does nothing, but still ends the tick.
				if (input.getText().equals("..")) {
					if (!dirPath.isEmpty()) { dirPath.remove(dirPath.size() - 1); reloadRequired = true; selectFirstElementOnReload = true; }
					return;
				} else if (backend.isDirectory(path)) {
					dirPath.add(input.getText());
					reloadRequired = true;
					selectFirstElementOnReload = true;
					return;
				} else if (canDoAction() && (mission.mode() == Mode.OPEN || backend.isValidName(input.getText()) && !backend.isLocked(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
					// Saving over an existing file asks for confirmation first.
					if (mission.mode() == Mode.SAVE && notNullAndExists(backend.getFile(namePath(dirPath, input.getText() + backend.saveSuffix())))) {
						overwriteConfirm = input.getText();
					} else {
						action();
					}
					drawState.hasClicked();
					return;
				}
			}
			if (in.keyPressed("RIGHT") && drawState.canClick()) {
				if (input.getText().equals("..")) {
					if (!dirPath.isEmpty()) { dirPath.remove(dirPath.size() - 1); reloadRequired = true; selectFirstElementOnReload = true; }
				} else if (backend.isDirectory(namePath(dirPath, input.getText()))) {
					dirPath.add(input.getText());
					reloadRequired = true;
					selectFirstElementOnReload = true;
					return;
				}
			}
			if (in.keyPressed("ESCAPE") && drawState.canClick()) { drawState.hasClicked(); cancel(); }
		}
		// calledBack makes sure the mission callback fires at most once.
		if (!calledBack) {
			if (cancelled) {
				calledBack = true;
				mission.cancelled();
			} else if (actionPath != null) {
				// A save target outside the game directory is dropped, so the screen stays open.
				if (mission.mode() == Mode.SAVE && !checkWithinGameDir(backend.getRawFile(splitPath(actionPath)))) { actionPath = null; return; }
				calledBack = true;
				mission.fileSelected(actionPath);
				if (mission.mode() == Mode.SAVE && helper != null) { helper.clearCacheFor(namePath(dirPath, actionPath)); }
			}
		}
	}
	
	private static final Img REMOVE = new Img("ui", 144, 416, 16, 16, false);
	
	/**
	 * Every row has the same height, so the scroll bar needs no per-row measuring.
	 */
	private class FileAdapter implements ScrollBar.ScrollElementAdapter<String> {
		@Override public strictfp int getHeight(String fileName, MyDraw d, int availableWidth) {
			return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
		}
		@Override public strictfp void draw(String path, MyDraw d, int x, int y, int w) {
			// Indices may be stale until the pending reload runs.
			if (reloadRequired) { return; }
			// Pseudo-entry whose suffix is the number of entries hidden by the filter.
			if (path.startsWith("///numFilteredItems/")) {
				String n = path.substring("///numFilteredItems/".length());
				d.text(Lang._t("x_filtered_items", n), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + 5);
				return;
			}
			if (!displayedL.contains(path)) { return; } // Might no longer be displayed.
			int index = displayedL.indexOf(path);
			String clr = "";
			if (index == selected) { clr = MyDraw.SELECTED_C; }
			
			
			if (path.equals("..")) {
				d.blit(FOLDER, x + MyDraw.PANEL_INSET, y + 5);
				d.text(clr + "..", AGame.FOUNT, x + MyDraw.PANEL_INSET * 2 + FOLDER.srcWidth, y + 5);
				d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
					if (d.state.canClick()) {
						// A second click on the same row within 450 ms counts as a double click.
						if (selected == index && msSinceClickSelect <= 450) {
							dirPath.remove(dirPath.size() - 1);
							reloadRequired = true;
							selectFirstElementOnReload = true;
						} else {
							setSelected(index);
						}
						msSinceClickSelect = 0;
						d.state.hasClicked();
					}
				}});
			} else if (backend.isDirectory(splitPath(path))) {
				d.blit(FOLDER, x + MyDraw.PANEL_INSET, y + 5);
				d.text(clr + inlineInfo.displayName(displayedL.get(index)), AGame.FOUNT, x + MyDraw.PANEL_INSET * 2 + FOLDER.srcWidth, y + 5);
				d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
					if (d.state.canClick()) {
						if (selected == index && msSinceClickSelect <= 450) {
							dirPath.clear();
							dirPath.addAll(splitPath(path));
							reloadRequired = true;
							selectFirstElementOnReload = true;
						} else {
							setSelected(index);
						}
						msSinceClickSelect = 0;
						d.state.hasClicked();
					}
				}});
			} else {
				// Files the current filter rejects are still listed, but greyed out.
				if (!enabledFilter.retain(path)) { clr = "[aaaaaa]"; }
				d.text(clr + inlineInfo.displayName(displayedL.get(index)), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + 5);
				// While a move set is being built, file rows do not react to clicks.
				if (toMove.isEmpty()) {
					d.hook(x, y, w - MyDraw.BUTTON_H, MyDraw.BUTTON_H, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Type type) {
						if (d.state.canClick()) {
							if (selected == index && msSinceClickSelect <= 450 && canDoAction()) {
								input.setText(getDefaultDisplayName(displayedL.get(index), backend));
								if (mission.mode() == Mode.OPEN) {
									action();
								} else {
									// A double click in save mode asks for overwrite confirmation,
									// unless the target is locked.
									if (!backend.isLocked(namePath(dirPath, input.getText()))) {
										overwriteConfirm = input.getText();
									}
								}
							} else {
								setSelected(index);
							}
							msSinceClickSelect = 0;
							d.state.hasClicked();
						}
					}});
				}
				
				int fileManagementButtonSpace = 0;
				// Reserves room for the three management buttons to the right of the info text.
				if (showFileManagement) { fileManagementButtonSpace = MyDraw.BUTTON_H * 3 + MyDraw.BUTTON_SPACING * 3; }
				d.text(clr + inlineInfo.info(displayedL.get(index)),
				  AGame.FOUNT, x + w - fileManagementButtonSpace - inlineInfo.width() * AGame.FOUNT.displayWidth, y + 5);
			}
			
			ArrayList<String> pathL = new ArrayList<>();
			// For "..", pathL is the parent of the current directory.
			if (path.equals("..")) {
				pathL.addAll(dirPath);
				pathL.remove(pathL.size() - 1);
			} else {
				pathL.addAll(splitPath(displayedL.get(index)));
			}
			// Locked entries get no management buttons.
			if (!backend.isLocked(pathL)) {
				if (!path.equals("..") && showFileManagement) {
				// Buttons are laid out right to left from the row's right edge.
				int xx = x + w - MyDraw.BUTTON_H;
				if (toMove.isEmpty()) {
					if (!pathL.isEmpty()) {
						d.iconButton(xx, y, REMOVE, new Runnable() { @Override public void run() {
							deleteConfirm = displayedL.get(index);
						}}, !pathL.isEmpty() && !path.equals(".."));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Remove"));
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, MOVE, new Runnable() { @Override public void run() {
							toMove.add(displayedL.get(index));
						}}, canAddToMoveSet(pathL));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move"));
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, RENAME, new Runnable() { @Override public void run() {
							toRename = displayedL.get(index); renameInput.setText(getDefaultDisplayName(toRename, backend));
						}}, !pathL.isEmpty());
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Rename"));
					}
				} else {
					// The toggle stays enabled for entries already in the set, so they can always
					// be taken out again.
					d.iconToggle(xx, y, ADD_TO_MOVE_SET, new Runnable() { @Override public void run() {
						if (toMove.contains(joinPath(pathL))) { toMove.remove(joinPath(pathL)); } else { toMove.add(joinPath(pathL)); }
					}}, toMove.contains(joinPath(pathL)), toMove.contains(joinPath(pathL)) || canAddToMoveSet(pathL));
					d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move"));
					// Only directories can receive the move set.
					if (backend.isDirectory(pathL)) {
						xx -= MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
						d.iconButton(xx, y, MOVE_TO, new Runnable() { @Override public void run() {
							doMoveTo(pathL);
						}}, canMoveTo(pathL));
						d.tooltip(xx, y, MyDraw.BUTTON_H, MyDraw.BUTTON_H, Lang._t("Move_Into"));
					}
				}
				}
			}
		}
	}
		
	private final FileAdapter fileAdapter = new FileAdapter();
	
	/**
	 * Shared by all file screens and keyed by statePrefName, so sort and filter choices carry over
	 * between screens that use the same name.
	 */
	public static HashMap<String, SortAndFilterState> statePrefs = new HashMap<>();
}
