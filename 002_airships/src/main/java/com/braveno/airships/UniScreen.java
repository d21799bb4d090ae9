package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

/**
 * The screen of combat, ship editor and city views: a world view with tools, panels, visual layers and an intent that
 * decides what the screen is for. It holds every button, ship button, panel, float, visual layer, ship overlay and ship
 * chrome; each of them decides by the intent whether it shows. The camera shows world point (-scrollX, -scrollY) at
 * the centre of the screen, zoom screen pixels to a world unit.
 */
public strictfp class UniScreen implements Screen {
	/** The tool of no tool: clicks on the world do nothing, a drag with it scrolls the view. */
	public static final UniScreen.Tool NAVIGATE = new Tool() {
		@Override public boolean click(Input in, Pt cursor, ScreenMode sm, UniScreen us) { return false; }
		@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {}
		@Override public String getLabel() { return ""; }
		@Override public boolean rightClick(Input in, Pt cursor, ScreenMode sm, UniScreen us) { return false; }
		@Override public void tick(Input in, int ms, UniScreen us) {}
	};
	public static final double MIN_ZOOM = 0.1, MAX_ZOOM = 8;
	/** Cursor distance from the screen edge that scrolls the view (SIDE_BUMP_TO_SCROLL). */
	public static final int EDGE_SCROLL_MARGIN = 4;
	/** Cursor travel that turns a held button into a drag. */
	public static final int DRAG_THRESHOLD = 4;
	/** Half the width of the world, which spans x -3200 to 3200. */
	public static final int WORLD_HALF_W = 3200;

	public double adjScrollX;
	public double adjScrollY;
	public boolean allOutside;
	public City city;
	public Combat combat;
	public ConfirmDialog confirmDialog;
	public CampaignWorld cw;
	public ArrayList<UniScreen.InfoPanel> floats = new ArrayList<>();
	public Airship followShip;
	public boolean forciblyPulled;
	public AirshipGame g;
	public GenericProgress genericProgress;
	public boolean hasScrolledWithArrows;
	public boolean hasScrolledWithDrag;
	public boolean hideUI;
	public UniScreen.Intent intent;
	/** Light maps for lit sheets; null while nothing is drawn with them. */
	public org.newdawn.slick.Image[] lightingMap;
	public Combat.Side mySide;
	public boolean overrideCamera;
	public int scrollX;
	public int scrollY;
	public LandFormation selectedLF;
	public Airship selectedShip;
	public ArrayList<Airship> selectedShips = new ArrayList<>();
	public CombatBackgroundFlavor setupBG;
	public ArrayList<Airship> setupFleet = new ArrayList<>();
	public ArrayList<LandFormation> setupFloaters = new ArrayList<>();
	public LandFormation setupGround;
	/** Offset of the view from a followed ship. */
	public int sscrollX;
	public int sscrollY;
	public Airship standaloneEditShip;
	public int time;
	public UniScreen.Tool tool = NAVIGATE;
	public WorldMap wm;
	public double zoom = 2;

	private final ArrayList<Button> buttons = new ArrayList<>();
	private final ArrayList<ShipButton> shipButtons = new ArrayList<>();
	private final ArrayList<InfoPanel> panels = new ArrayList<>();
	private final ArrayList<VisualLayer> layers = new ArrayList<>();
	private final ArrayList<ShipOverlay> shipOverlays = new ArrayList<>();
	private final ArrayList<ShipChrome> shipChromes = new ArrayList<>();
	private TimeOfDay timeOfDay;
	private boolean textInput;
	/** Sub-unit scroll left over from keys, edges and drags. */
	private double scrollRestX, scrollRestY;
	private Pt dragFrom;
	private boolean dragging;
	/** This frame's screen shake, in screen pixels: only the drawing of the world moves. */
	private double shakeX, shakeY;
	/** The combat time of the last frame that shook: a paused combat does not shake. */
	private int shakeTime = -1;
	private ScreenMode lastMode;
	/** Whether the last render showed the confirm dialog: this step's clicks and keys were its, even if it has closed. */
	private boolean dialogShown;

	public UniScreen(AirshipGame g, UniScreen.Intent intent) {
		this.g = g;
		this.intent = intent;
		// The scenery of a screen that has neither a combat nor a city.
		ArrayList<CombatBackgroundFlavor> cbfs = Loadable.all(CombatBackgroundFlavor.class);
		setupBG = cbfs.isEmpty() ? null : cbfs.get(AGame.ANIM_R.nextInt(cbfs.size()));
		reloadComponents();
	}

	/** Drops every button, panel, float, layer, overlay and chrome (while the data they were made from reloads). */
	public void clearComponents() {
		buttons.clear();
		shipButtons.clear();
		panels.clear();
		floats.clear();
		layers.clear();
		shipOverlays.clear();
		shipChromes.clear();
	}

	/** Makes the screen's components anew from the loaded data. */
	public void reloadComponents() {
		clearComponents();
		buttons.add(new LeaveShipEditorButton());
		buttons.add(new LeaveToMainMenuButton());
		buttons.add(new LeaveToStrategicScreenButton());
		buttons.add(new LeaveMPSetupButton());
		buttons.add(new FleeButton());
		buttons.add(new MultiplayerSurrenderButton());
		buttons.add(new SaveDesignButton());
		buttons.add(new OpenDesignButton());
		buttons.add(new UndoRedoButton(false));
		buttons.add(new UndoRedoButton(true));
		buttons.add(new ClearDesignButton());
		buttons.add(new FlipShipButton());
		buttons.add(new ReplaceButton());
		buttons.add(new OverlaysToggle());
		buttons.add(new TechFilterToggle());
		for (ShipType type : ShipType.values()) {
			buttons.add(new AddConstructionButton(type));
			buttons.add(new AddMultiplayerConstructionButton(type));
			buttons.add(new BuildFromDesignButton(type));
			buttons.add(new StartDesignFromDefencesButton(type));
		}
		buttons.add(new FlipPlaceShipButton());
		buttons.add(new LandscapeEditorToggle());
		buttons.add(new ReservePanelToggle());
		buttons.add(new SaveMissionButton());
		buttons.add(new SaveCombatButton());
		buttons.add(new OpenCombatButton());
		buttons.add(new SettingsButton());
		for (CombatSpeed sp : CombatSpeed.values()) {
			buttons.add(new CombatSpeedButton(sp));
		}
		buttons.add(new ToggleAIControlButton());
		buttons.add(new FollowActionButton());
		buttons.add(new ToggleShowOutsideButton());
		buttons.add(new DamageToolToggle());
		buttons.add(new DestroyToolToggle());
		for (Spy.CitySpyAction a : Spy.CitySpyAction.values()) {
			buttons.add(new CitySpyButton(a));
		}
		buttons.add(new DoBuildFromDefencesButton());
		buttons.add(new DoBuildFromStrategicButton());
		buttons.add(new DoRefitFromDefencesButton());
		buttons.add(new DoRefitFromStrategicButton());
		buttons.add(new ZoomToFitButton());
		buttons.add(new HelpButton());
		buttons.add(new StartCombatButton());

		shipButtons.add(new MoveShipButton());
		shipButtons.add(new RemoveShipButton());
		shipButtons.add(new RenameShipInDefencesButton());
		shipButtons.add(new RefitFromListButton());
		shipButtons.add(new StartRefitFromDefencesButton());
		shipButtons.add(new RepairShipButton());
		shipButtons.add(new ScrapShipButton());
		shipButtons.add(new DefenceReserveButton());
		shipButtons.add(new CombatReserveButton());
		for (Spy.ShipSpyAction a : Spy.ShipSpyAction.values()) {
			shipButtons.add(new ShipSpyButton(a));
		}

		// Drawn in this order, later ones over earlier ones.
		panels.add(new RaidPanel());
		panels.add(new CameraControls());
		panels.add(new EditInfoPanel());
		panels.add(new EditPalettePanel());
		panels.add(new OverlayChooserPanel());
		panels.add(new EditErrorsPanel());
		panels.add(new TechFilterPanel());
		panels.add(new ModuleProfilePanel());
		panels.add(new LandscapeEditorPanel());
		panels.add(new MoveFloatersButtons());
		panels.add(new SingleCombatSettingsChooser());
		panels.add(new CombatSetupHelpPanel());
		panels.add(new FleetCostPanel());
		panels.add(new MissionInfoPanels());
		panels.add(new MissionEditorPanel());
		panels.add(new ReservePanel());
		panels.add(new RenameShipPanel());
		panels.add(new UnderConstructionChrome());
		panels.add(new CityNameOverlay());
		panels.add(new WeatherStatusOverlay());
		panels.add(new ShoutOverlay());
		panels.add(new PortraitMessagePanel());
		panels.add(new CommandButtonsPanel());
		panels.add(new MultiplayerCombatInfoPanel());
		panels.add(new SpectateInfoPanel());
		panels.add(new PlaybackControlsPanel());
		panels.add(new LobbyChat());
		panels.add(new MultiplayerChat());
		panels.add(new VictoryOrDefeatOverlay());

		floats.add(new ChallengeInfoFloat());
		floats.add(new SetupExplanationFloat());
		floats.add(new SelectionGroupsFloat());
		floats.add(new CountdownFloat());
		floats.add(new DrawCountdownFloat());
		floats.add(new MPStatusFloat());
		floats.add(new FlashFloat());
		floats.add(new UniscreenModLoadUI());

		layers.add(new SkyVisualLayer());
		layers.add(new CloudsVisualLayer());
		layers.add(new BackdropVisualLayer());
		layers.add(new FloatieVisualLayer());
		layers.add(new BirdsVisualLayer());
		layers.add(new LandFormationVisualLayer());
		layers.add(new LandFormationExternalVisualLayer());
		layers.add(new AreaLayer());
		layers.add(new ShipsLayer());
		layers.add(new TroopsVisualLayer());
		layers.add(new FragmentVisualLayer());
		layers.add(new ParticlesLayer());
		layers.add(new ShotVisualLayer());
		layers.add(new SelectionVisualLayer());
		layers.add(new MoveTargetVisualLayer());
		layers.add(new AIDebugLayer());

		shipOverlays.add(new EditorOverlay());
		shipOverlays.add(new PossiblePlacements());
		shipOverlays.add(new ShipSelectionOverlay());
		// The debug views draw whenever they are there.
		if (AGame.isDebug()) {
			layers.add(new LandFormationPathingVisualLayer());
			layers.add(new PathingLayer());
			layers.add(new PhysicsDebugLayer());
			shipOverlays.add(new OutsidePathingOverlay());
		}

		shipChromes.add(new ClickToSelectShipChrome());
		shipChromes.add(new BoardingStatusChrome());
	}

	public <T> T findFloat(Class<T> cl) {
		for (InfoPanel p : floats) {
			if (cl.isInstance(p)) { return cl.cast(p); }
		}
		return null;
	}

	/** The coat of arms the screen shows its player's things in. */
	public CoatOfArms getBestOverallCOA() {
		if (intent instanceof EditShipIntent) { return ((EditShipIntent) intent).getArms(this); }
		if (mySide != null && mySide.arms != null) { return mySide.arms; }
		return g.getBestCOA();
	}

	public <T> T getFloat(Class<T> cl) {
		return findFloat(cl);
	}

	public TimeOfDay getTimeOfDay() {
		if (combat != null && combat.timeOfDay != null) { return combat.timeOfDay; }
		if (timeOfDay == null) { timeOfDay = TimeOfDay.ofName("DAY"); }
		return timeOfDay;
	}

	/** Time runs unless the combat on the screen is stopped. */
	public boolean isTimeMoving() {
		return combat == null || combat.speed != CombatSpeed.STOP;
	}

	/** The landscape of the ground shown. */
	public LandscapeType landscapeType() {
		LandFormation ground = setupGround != null ? setupGround : city != null ? city.ground : combat != null && !combat.landFormations.isEmpty() ? combat.landFormations.get(0) : null;
		return ground != null ? ground.landscapeType : LandscapeType.ofName("GRASSLAND");
	}

	public <T> T panel(Class<T> cl) {
		for (InfoPanel p : panels) {
			if (cl.isInstance(p)) { return cl.cast(p); }
		}
		return findFloat(cl);
	}

	public double screenToWorldX(double v) {
		return v / zoom - adjScrollX;
	}

	public double screenToWorldY(double v) {
		return v / zoom - adjScrollY;
	}

	/** Changes the time of day; the sky, clouds and scenery are made anew for it. */
	public void setTimeOfDay(TimeOfDay tod) {
		timeOfDay = tod;
		if (combat != null) { combat.timeOfDay = tod; }
		for (int i = 0; i < layers.size(); i++) {
			VisualLayer l = layers.get(i);
			if (l instanceof CloudsVisualLayer) { layers.set(i, new CloudsVisualLayer()); }
			if (l instanceof BackdropVisualLayer) { layers.set(i, new BackdropVisualLayer()); }
		}
	}

	public <T> T shipOverlay(Class<T> cl) {
		for (ShipOverlay o : shipOverlays) {
			if (cl.isInstance(o)) { return cl.cast(o); }
		}
		return null;
	}

	/** Whether keys go to a text field or a panel that takes them (as at the start of this tick). */
	public boolean textInputOccurring() {
		return textInput;
	}

	private boolean computeTextInput() {
		if (confirmDialog != null || dialogShown) { return true; }
		for (InfoPanel p : panels) {
			if (p.chatEnabled(this)) { return true; }
		}
		for (InfoPanel p : floats) {
			if (p.chatEnabled(this)) { return true; }
		}
		for (ShipChrome c : shipChromes) {
			if (c.textInputOccurring(this)) { return true; }
		}
		return false;
	}

	public double worldToScreenX(double v) {
		return (v + adjScrollX) * zoom;
	}

	public double worldToScreenY(double v) {
		return (v + adjScrollY) * zoom;
	}

	/**
	 * One step: the camera; then, unless a confirm dialog is up, panels and floats, buttons, the tool (clicks that
	 * land on no part of the interface, held buttons, its tick) and ship chromes; then the intent and visual layers.
	 */
	public void input(Input in, MyDraw.State state, Pt cursor, Pt click, int ms) {
		ScreenMode sm = in.mode();
		lastMode = sm;
		time += ms;
		genericProgress = null;
		textInput = computeTextInput();
		camera(in, sm, cursor, click, ms);
		if (confirmDialog == null && !dialogShown) {
			ArrayList<InfoPanel> ps = new ArrayList<>(panels);
			ps.addAll(floats);
			for (InfoPanel p : ps) {
				p.tick(in, ms, this);
			}
			for (Button b : new ArrayList<>(buttons)) {
				if (b.visible(this)) { b.tick(in, this); }
			}
			Tool t = tool;
			if (click != null && !onInterface(click)) {
				if (in.mouseDownButton() == 1) {
					t.click(in, click, sm, this);
				} else if (in.mouseDownButton() == 2) {
					t.rightClick(in, click, sm, this);
				}
			} else if (in.mouseDown() != null && click == null && !dragging && dragFrom != null) {
				t.mouseDown(in, in.mouseDown(), sm, this);
			}
			tool.tick(in, ms, this);
			for (ShipChrome c : shipChromes) {
				c.tick(in, ms, this);
			}
		}
		// The intent runs the combat first: the layers' ticks work out what their draws read from the world as it now is.
		intent.tick(in, ms, this);
		for (VisualLayer l : new ArrayList<>(layers)) {
			l.tick(in, ms, this);
		}
		playSounds(in, sm);
	}

	/** Plays the sounds the combat made this step, panned by where they are on the screen. */
	private void playSounds(Input in, ScreenMode sm) {
		if (combat == null) { return; }
		updateView(sm);
		for (SoundEffect.Sound s : combat.sounds) {
			double pan = StrictMath.max(-1, StrictMath.min(1, (worldToScreenX(s.x) - sm.width / 2.0) / (sm.width / 2.0)));
			in.play(s.name, s.pitch, s.volume * g.volume, pan, 0);
		}
		combat.sounds.clear();
	}

	/** Whether a screen point lies on a clickable part of the interface as last drawn. */
	private boolean onInterface(Pt p) {
		Hooks hs = g.hs;
		if (hs == null) { return false; }
		for (Utils.Pair<Rect, Hook> h : hs.list) {
			if ((h.b.ofType(Hook.Type.MOUSE_1_CLICKED) || h.b.ofType(Hook.Type.MOUSE_2_CLICKED)) && h.a.contains(p.x, p.y)) { return true; }
		}
		return false;
	}

	/** Scrolls with the arrow keys, drags and (if chosen) the screen edges at the set speed, and zooms with the wheel and keys. */
	private void camera(Input in, ScreenMode sm, Pt cursor, Pt click, int ms) {
		double dx = 0, dy = 0;
		if (!overrideCamera && !textInput) {
			boolean arrows = false;
			for (InfoPanel p : panels) {
				arrows |= p.arrowKeysInUse(this);
			}
			if (!arrows) {
				double step = g.scrollSpeed * ms / 16.0;
				if (in.keyDown("LEFT")) { dx += step; }
				if (in.keyDown("RIGHT")) { dx -= step; }
				if (in.keyDown("UP")) { dy += step; }
				if (in.keyDown("DOWN")) { dy -= step; }
				if (dx != 0 || dy != 0) { hasScrolledWithArrows = true; }
			}
			if (SimplePref.SIDE_BUMP_TO_SCROLL.get() && cursor != null && in.mouseDown() == null) {
				double step = g.scrollSpeed * ms / 16.0;
				if (cursor.x < EDGE_SCROLL_MARGIN) { dx += step; }
				if (cursor.x >= sm.width - EDGE_SCROLL_MARGIN) { dx -= step; }
				if (cursor.y < EDGE_SCROLL_MARGIN) { dy += step; }
				if (cursor.y >= sm.height - EDGE_SCROLL_MARGIN) { dy -= step; }
			}
			double zoomBy = 1;
			if (in.keyDown("ADD") || in.keyDown("EQUALS") || in.keyDown("PRIOR")) { zoomBy *= 1 + g.zoomSpeed * 0.0005 * ms; }
			if (in.keyDown("SUBTRACT") || in.keyDown("MINUS") || in.keyDown("NEXT")) { zoomBy /= 1 + g.zoomSpeed * 0.0005 * ms; }
			if (zoomBy != 1) { zoomAround(zoomBy, sm.width / 2.0, sm.height / 2.0); }
		}
		if (in.wheel() != 0 && cursor != null) {
			boolean taken = false;
			for (InfoPanel p : panels) {
				taken |= p.doScroll(this, in.wheel(), cursor, sm);
			}
			for (InfoPanel p : floats) {
				taken |= p.doScroll(this, in.wheel(), cursor, sm);
			}
			if (!taken && !overrideCamera) {
				zoomAround(StrictMath.pow(1 + g.mouseWheelZoomSpeed * 0.04, in.wheel()), cursor.x, cursor.y);
			}
		}
		// A press on the world starts a possible drag; with the right button, or the left one with no tool, moving it scrolls.
		if (click != null) {
			dragFrom = onInterface(click) ? null : click;
			dragging = false;
		} else if (in.mouseDown() == null) {
			dragFrom = null;
			dragging = false;
		} else if (dragFrom != null && !overrideCamera && (in.mouseDownButton() != 1 || tool == NAVIGATE)) {
			Pt c = in.mouseDown();
			if (dragging || StrictMath.abs(c.x - dragFrom.x) + StrictMath.abs(c.y - dragFrom.y) > DRAG_THRESHOLD) {
				dragging = true;
				hasScrolledWithDrag = true;
				dx += c.x - dragFrom.x;
				dy += c.y - dragFrom.y;
				dragFrom = c;
			}
		}
		if (dx != 0 || dy != 0) {
			scrollRestX += dx / zoom;
			scrollRestY += dy / zoom;
			int ix = (int) scrollRestX, iy = (int) scrollRestY;
			scrollRestX -= ix;
			scrollRestY -= iy;
			if (followShip != null) {
				sscrollX += ix;
				sscrollY += iy;
				// The offset goes no further than the view can follow within the world's width.
				double room = StrictMath.max(0, WORLD_HALF_W - sm.width / 2.0 / zoom);
				int base = (int) -(followShip.getX() + followShip.getBBWidth() / 2);
				sscrollX = (int) StrictMath.max(-room - base, StrictMath.min(room - base, sscrollX));
			} else {
				scrollX += ix;
				scrollY += iy;
			}
		}
		updateView(sm);
	}

	/** Zooms by factor, keeping the world point under screen point x, y in place. */
	private void zoomAround(double factor, double x, double y) {
		double newZoom = StrictMath.max(MIN_ZOOM, StrictMath.min(MAX_ZOOM, zoom * factor));
		double wx = screenToWorldX(x), wy = screenToWorldY(y);
		zoom = newZoom;
		if (lastMode != null) {
			// The world point stays under the cursor: x = (wx + scroll + w / 2 / zoom) * zoom.
			int nx = (int) StrictMath.round(x / zoom - wx - lastMode.width / 2.0 / zoom);
			int ny = (int) StrictMath.round(y / zoom - wy - lastMode.height / 2.0 / zoom);
			if (followShip != null) {
				sscrollX += nx - scrollX;
				sscrollY += ny - scrollY;
			}
			scrollX = nx;
			scrollY = ny;
		}
	}

	/** Follows the followed ship, and works out the view shift for the screen size. */
	private void updateView(ScreenMode sm) {
		if (followShip != null) {
			scrollX = (int) -(followShip.getX() + followShip.getBBWidth() / 2) + sscrollX;
			scrollY = (int) -(followShip.getY() + followShip.getBBHeight() / 2) + sscrollY;
		}
		// The view stays within the world's width (x -3200 to 3200), centred on it when wider.
		double room = StrictMath.max(0, WORLD_HALF_W - sm.width / 2.0 / zoom);
		scrollX = (int) StrictMath.max(-room, StrictMath.min(room, scrollX));
		adjScrollX = scrollX + sm.width / 2.0 / zoom;
		adjScrollY = scrollY + sm.height / 2.0 / zoom;
	}

	/** The ships on the screen, each with its side (null outside combat). */
	private ArrayList<Utils.Pair<Airship, Combat.Side>> ships() {
		ArrayList<Utils.Pair<Airship, Combat.Side>> l = new ArrayList<>();
		if (combat != null) {
			for (Combat.Side s : combat.sides) {
				for (Airship a : s.ships) {
					l.add(new Utils.Pair<>(a, s));
				}
			}
		} else if (city != null) {
			for (Airship a : city.getDefences()) {
				l.add(new Utils.Pair<>(a, (Combat.Side) null));
			}
			Fleet fl = wm == null ? null : wm.getGarrison(city);
			if (fl != null) {
				for (Airship a : fl.actives) {
					l.add(new Utils.Pair<>(a, (Combat.Side) null));
				}
			}
		} else {
			for (Airship a : setupFleet) {
				l.add(new Utils.Pair<>(a, (Combat.Side) null));
			}
		}
		if (intent instanceof SingleShipIntent) {
			// A refit's design stands in for the original, which it hides.
			for (int i = l.size() - 1; i >= 0; i--) {
				if (l.get(i).a == ((SingleShipIntent) intent).getIgnoredOriginalShip(this)) { l.remove(i); }
			}
			Airship a = ((SingleShipIntent) intent).getShip(this);
			boolean listed = false;
			for (Utils.Pair<Airship, Combat.Side> p : l) {
				listed |= p.a == a;
			}
			if (a != null && !listed) { l.add(new Utils.Pair<>(a, (Combat.Side) null)); }
		}
		return l;
	}

	/** Draws the world through the visual layers, then the tool, ship chromes and buttons, panels, floats, top bar and dialogs. */
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		lastMode = sm;
		updateView(sm);
		TimeOfDay tod = getTimeOfDay();
		double vibrate = 0;
		if (combat != null && SimplePref.SCREEN_SHAKE.get() && combat.time != shakeTime) {
			shakeTime = combat.time;
			for (Blast b : combat.blasts) {
				vibrate += b.getVibrateContribution(this, sm);
			}
		}
		shakeX = (AGame.ANIM_R.nextDouble() * 2 - 1) * vibrate;
		shakeY = (AGame.ANIM_R.nextDouble() * 2 - 1) * vibrate;
		d.resetTransforms();
		d.rect(intent.drawAsBlueprint() ? SkyVisualLayer.BLUEPRINT : tod.skyColors[tod.skyColors.length - 1], 0, 0, sm.width, sm.height);
		double cropX = screenToWorldX(0), cropY = screenToWorldY(0), cropW = sm.width / zoom, cropH = sm.height / zoom;
		for (VisualLayer l : layers) {
			worldTransform(d);
			l.draw(d, this, cropX, cropY, cropW, cropH);
		}
		d.resetTransforms();
		tool.draw(d, cursor, sm, this);
		d.resetTransforms();
		ArrayList<Utils.Pair<Airship, Combat.Side>> ships = ships();
		for (Utils.Pair<Airship, Combat.Side> p : ships) {
			Airship a = p.a;
			int x = (int) worldToScreenX(a.getX()), y = (int) worldToScreenY(a.getY());
			int w = (int) (a.getBBWidth() * zoom), h = (int) (a.getBBHeight() * zoom);
			for (ShipChrome c : shipChromes) {
				c.draw(d, cursor, a, p.b, x, y, w, h, sm, this);
				d.resetTransforms();
			}
		}
		// The selected ship's buttons come first, above the rows they would cover; any other row that would cover one is
		// left out until its ship is selected. The buttons of the constructions (UnderConstructionChrome) stay clear too.
		ArrayList<Rect2D> rows = new ArrayList<>();
		for (int i = 0; city != null && intent instanceof DefencesIntent && i < city.constructing.size(); i++) {
			Airship a = city.constructing.get(i).ship;
			rows.add(new Rect2D(worldToScreenX(a.getIntX()), worldToScreenY(a.getIntY()) - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING,
					d.bw(Lang._t("Move")) + d.bw(Lang._t("Cancel")) + MyDraw.BUTTON_SPACING * 2, MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING));
		}
		for (Utils.Pair<Airship, Combat.Side> p : new ArrayList<>(ships)) {
			if (p.a == selectedShip) { ships.remove(p); ships.add(0, p); }
		}
		for (Utils.Pair<Airship, Combat.Side> p : ships) {
			Airship a = p.a;
			if (!hideUI) { drawShipButtons(d, sm, rows, a, p.b, (int) worldToScreenX(a.getX()), (int) worldToScreenY(a.getY()), (int) (a.getBBWidth() * zoom)); }
		}
		// The bar goes under the panels, which may title the screen at its left (the fleet's cost, the battle's name).
		if (!hideUI) { d.drawTopBar(sm); }
		for (InfoPanel p : panels) {
			p.draw(d, cursor, sm, hs, this);
			d.resetTransforms();
		}
		for (InfoPanel p : new ArrayList<>(floats)) {
			p.draw(d, cursor, sm, hs, this);
			d.resetTransforms();
		}
		if (!hideUI) { drawTopBar(d, sm); }
		if (textInput) {
			// Typed keys belong to the text field or panel that takes them, not to the hotkeys of the widgets.
			d.state.beginFrame();
		}
		if (genericProgress != null) {
			int w = StrictMath.min(sm.width - MyDraw.SIDE_CLEARANCE * 2, 400);
			int x = sm.width / 2 - w / 2, y = sm.height / 2 - MyDraw.BUTTON_H;
			d.drawShadowedWindow(x, y, w, AGame.FOUNT.lineHeight + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2);
			d.text(genericProgress.desc == null ? "" : genericProgress.desc, AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET);
			d.progressBar(x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET + AGame.FOUNT.lineHeight + MyDraw.UI_SPACING, w - MyDraw.WINDOW_INSET * 2,
					genericProgress.total <= 0 ? 0 : genericProgress.progress * 1.0 / genericProgress.total);
		}
		final ConfirmDialog cd = confirmDialog;
		dialogShown = cd != null;
		if (cd != null) {
			// Modal: nothing under the dialog takes clicks or hotkeys.
			d.getHooks().list.clear();
			d.state.beginFrame();
			int w = StrictMath.min(sm.width - MyDraw.SIDE_CLEARANCE * 2, 500);
			d.confirmDialog(sm.width / 2 - w / 2, sm.height / 3, w, cd.text(), cd.okText(), cd.cancelText(),
					new Runnable() { @Override public void run() { cd.ok(UniScreen.this); } },
					new Runnable() { @Override public void run() { cd.cancel(UniScreen.this); } });
		}
	}

	private void worldTransform(MyDraw d) {
		d.resetTransforms();
		d.scale(zoom, zoom);
		d.shift(adjScrollX + shakeX / zoom, adjScrollY + shakeY / zoom);
	}

	/** The ship buttons that show for a ship, in a row above it on the screen, unless it would cover one of the rows. */
	private void drawShipButtons(MyDraw d, ScreenMode sm, ArrayList<Rect2D> rows, final Airship a, final Combat.Side side, int x, int y, int w) {
		ArrayList<ShipButton> l = new ArrayList<>();
		int total = 0;
		for (ShipButton b : shipButtons) {
			if (b.acceptsTool(tool) && b.visible(a, side, this)) {
				l.add(b);
				total += d.bw(b.text(a, side, this)) + MyDraw.BUTTON_SPACING;
			}
		}
		if (l.isEmpty() || x + w < 0 || x > sm.width) { return; }
		int bx = x + w / 2 - (total - MyDraw.BUTTON_SPACING) / 2, by = y - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;
		bx = StrictMath.max(MyDraw.SIDE_CLEARANCE, StrictMath.min(sm.width - MyDraw.SIDE_CLEARANCE - total, bx));
		for (int i = 0; i < rows.size(); i++) {
			Rect2D r = rows.get(i);
			if (Rect2D.intersects(r.x, r.y, r.w, r.h, bx, by, total, MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING)) {
				if (a != selectedShip) { return; }
				by = (int) r.y - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;
				i = -1;
			}
		}
		rows.add(new Rect2D(bx, by, total, MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING));
		for (final ShipButton b : l) {
			String text = b.text(a, side, this);
			int bw = d.bw(text);
			d.button(bx, by, bw, text, null, new InputRunnable() {
				@Override public void run(Input in) { b.click(in, a, side, UniScreen.this); }
			}, b.enabled(a, side, this));
			String tt = b.tooltip(a, side, this);
			if (tt != null) { d.tooltip(bx, by, bw, MyDraw.BUTTON_H, tt); }
			bx += bw + MyDraw.BUTTON_SPACING;
		}
	}

	/**
	 * The visible buttons of the top bar, in a row ending at its right (its left is a panel's title), each as wide as
	 * its text and hotkey. When they would not fit, their margins and hotkey labels are narrowed alike, down to the bare
	 * labels; when even those would not fit, the buttons go in rows of about equal width, the later ones below the bar.
	 */
	private void drawTopBar(MyDraw d, ScreenMode sm) {
		d.hook(0, 0, sm.width, MyDraw.TOP_BAR_H, new Hook(Hook.Type.MOUSE_1_CLICKED, Hook.Type.MOUSE_2_CLICKED) {
			@Override public void run(Input in, Pt p, Hook.Type t) {}
		});
		ArrayList<Button> shown = new ArrayList<>();
		ArrayList<Integer> ws = new ArrayList<>(), least = new ArrayList<>();
		int full = -MyDraw.BUTTON_SPACING, bare = -MyDraw.BUTTON_SPACING, room = sm.width - MyDraw.SIDE_CLEARANCE * 2;
		for (Button b : buttons) {
			if (!b.visible(this)) { continue; }
			String text = b.text(this), hk = b.hotkey(this) == null ? null : b.translatedHotkey(this);
			int w = b.isToggle() ? d.tw(text) : hk == null ? d.bw(text) : d.bw(text, hk);
			int l = StrictMath.min(w, (int) d.textSize(text, AGame.FOUNT).x + MyDraw.BUTTON_SPACING * 2);
			shown.add(b);
			ws.add(w);
			least.add(l);
			full += w + MyDraw.BUTTON_SPACING;
			bare += l + MyDraw.BUTTON_SPACING;
		}
		double fit = full <= room ? 1 : StrictMath.max(0, (room - bare) / (double) (full - bare));
		if (fit < 1 && bare <= room) {
			// The buttons take the whole bar: the panel's title under them is left out.
			d.drawTopBar(sm);
		}
		int total = 0;
		for (int i = 0; i < shown.size(); i++) {
			ws.set(i, least.get(i) + (int) ((ws.get(i) - least.get(i)) * fit));
			total += ws.get(i) + MyDraw.BUTTON_SPACING;
		}
		int rowW = total / ((total - MyDraw.BUTTON_SPACING) / room + 1), end = 0;
		int x = 0, y = MyDraw.TOP_BAR_INSET - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;
		for (int i = 0; i < shown.size(); i++) {
			if (i == end) {
				int w = 0;
				while (end < shown.size() && (end == i || w < rowW && w + ws.get(end) <= room)) {
					w += ws.get(end++) + MyDraw.BUTTON_SPACING;
				}
				x = sm.width - MyDraw.SIDE_CLEARANCE - (w - MyDraw.BUTTON_SPACING);
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			final Button b = shown.get(i);
			String text = b.text(this);
			String hk = b.hotkey(this) == null ? null : b.translatedHotkey(this);
			InputRunnable r = new InputRunnable() {
				@Override public void run(Input in) { b.click(in, UniScreen.this); }
			};
			int w = ws.get(i);
			if (b.isToggle()) {
				d.toggle(x, y, w, text, hk, r, b.selected(this), b.enabled(this));
			} else if (b.gold(this)) {
				d.goldbutton(x, y, w, text, hk, r, b.enabled(this));
			} else {
				d.button(x, y, w, text, hk, r, b.enabled(this));
			}
			b.renderExtra(this, d, x, y, w, MyDraw.BUTTON_H);
			x += w + MyDraw.BUTTON_SPACING;
		}
	}

	/** The music of the intent: combat, a city, or the editors and setups. */
	public ArrayList<String> music() {
		if (intent instanceof CombatIntent) { return AGame.COMBAT_MUSIC; }
		if (city != null) { return AGame.CITY_MUSIC; }
		return AGame.EDITOR_MUSIC;
	}

	/** The lit sheets of the time of day. */
	public String appearancePostfix() {
		return getTimeOfDay().name;
	}

	public boolean alwaysUseAppearancePostfix() {
		return false;
	}

	/** Draws the ships on the screen with their overlays. */
	private strictfp class ShipsLayer implements VisualLayer {
		@Override public void tick(Input in, int ms, UniScreen us) {}

		@Override public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
			TimeOfDay tod = getTimeOfDay();
			boolean outside = allOutside || intent.showOutside();
			for (Utils.Pair<Airship, Combat.Side> p : ships()) {
				Airship a = p.a;
				boolean onScreen = Rect2D.intersects(cropX, cropY, cropW, cropH, a.getX() - 64, a.getY() - 64, a.getBBWidth() + 128, a.getBBHeight() + 128);
				CoatOfArms arms = p.b != null && p.b.arms != null ? p.b.arms : getBestOverallCOA();
				if (onScreen) {
					a.draw(d, a.getX(), a.getY(), time, outside, false, true, arms, intent.showDecals(), lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, Clr.WHITE);
					if (combat != null && !outside) {
						// The crew show through the hull drawn from the inside.
						for (Crewman c : a.crew) {
							c.anim.draw(d, c.getX(), c.getY(), false, lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint, null, null, null, true);
						}
						for (Crewman c : a.boarders) {
							c.anim.draw(d, c.getX(), c.getY(), false, lightingMap, tod.lightStrength, tod.ambient, tod.ambientSaturation, tod.ambientTint, null, null, null, true);
						}
					}
				}
				for (ShipOverlay o : shipOverlays) {
					if (onScreen || o.drawIfOffScreen()) {
						worldTransform(d);
						o.draw(d, a, us);
					}
				}
				worldTransform(d);
			}
		}
	}

	/** Draws the combat's particles: those in the air, and those stuck to a body where it is now. */
	private strictfp class ParticlesLayer implements VisualLayer {
		@Override public void tick(Input in, int ms, UniScreen us) {}

		@Override public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
			if (combat == null) { return; }
			for (Particle p : combat.particles) {
				p.draw(d, 0, 0);
			}
			if (combat.physics == null) { return; }
			for (Body b : combat.physics.bodies) {
				for (Particle p : b.stuckParticles) {
					p.draw(d, b.getX(), b.getY());
				}
			}
		}
	}

	/** A command button of the screen's top bar. */
	public static abstract strictfp class Button {
		public abstract void click(Input in, UniScreen us);

		public boolean enabled(UniScreen us) {
			return true;
		}

		/** Drawn gold, as the main action of the screen. */
		public boolean gold(UniScreen us) {
			return false;
		}

		/** The key (by its default name) that clicks the button, or null. */
		public String hotkey(UniScreen us) {
			return null;
		}

		/** Drawn as a toggle, on while selected. */
		public boolean isToggle() {
			return false;
		}

		/** Drawn after the button, at its place. */
		public void renderExtra(UniScreen us, MyDraw d, int x, int y, int w, int h) {
		}

		public boolean selected(UniScreen us) {
			return false;
		}

		public abstract String text(UniScreen us);

		/** Every step while the button shows. */
		public void tick(Input in, UniScreen us) {
		}

		/** The hotkey as bound in the key settings (binding <class name>_<hotkey>). */
		public String translatedHotkey(UniScreen us) {
			return Keys.get(getClass().getSimpleName() + "_" + hotkey(us), hotkey(us));
		}

		public abstract boolean visible(UniScreen us);
	}

	/** A panel or float drawn over the screen. */
	public strictfp interface InfoPanel {
		/** Whether the panel uses the arrow keys (so they don't scroll the view). */
		boolean arrowKeysInUse(UniScreen us);
		/** Whether the panel takes the keys, as a text field does. */
		boolean chatEnabled(UniScreen us);
		/** Whether the panel takes this turn of the mouse wheel. */
		boolean doScroll(UniScreen us, int i, Pt cursor, ScreenMode sm);
		void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us);
		void tick(Input in, int i, UniScreen us);
	}

	/** What the screen is used for (a combat, editing a ship, the defences of a city, ...). */
	public strictfp interface Intent {
		boolean allowMultiSelect();
		default boolean canSelectModulesAndDecals() {
			return false;
		}

		/** Whether the world is drawn as a blueprint (the editors). */
		boolean drawAsBlueprint();
		default boolean showDecals() {
			return true;
		}

		/** Whether ships are drawn from the outside (armour over modules). */
		default boolean showOutside() {
			return false;
		}

		void tick(Input in, int i, UniScreen us);
	}

	/** A button shown above a ship. */
	public static abstract strictfp class ShipButton {
		/** Whether the button shows while this tool is in use. */
		public boolean acceptsTool(UniScreen.Tool tool) {
			return true;
		}

		public abstract void click(Input in, Airship ship, Combat.Side side, UniScreen us);

		public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
			return true;
		}

		public abstract String text(Airship ship, Combat.Side side, UniScreen us);

		public String tooltip(Airship ship, Combat.Side side, UniScreen us) {
			return null;
		}

		public abstract boolean visible(Airship ship, Combat.Side side, UniScreen us);
	}

	/** Drawn around each ship, e.g. its status; x, y, w, h are the ship's box on the screen. */
	public strictfp interface ShipChrome {
		void draw(MyDraw d, Pt cursor, Airship ship, Combat.Side side, int x, int y, int w, int h, ScreenMode sm, UniScreen us);
		boolean textInputOccurring(UniScreen us);
		void tick(Input in, int i, UniScreen us);
	}

	/** Drawn over a ship, in world units. */
	public strictfp interface ShipOverlay {
		void draw(MyDraw d, Airship ship, UniScreen us);
		default boolean drawIfOffScreen() {
			return false;
		}
	}

	/** What mouse clicks on the world do. */
	public static abstract strictfp class Tool {
		public abstract boolean click(Input in, Pt cursor, ScreenMode sm, UniScreen us);
		/** Drawn in screen pixels, after the world. */
		public abstract void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us);
		public abstract String getLabel();

		/** Every step a mouse button is held after its press on the world. */
		public boolean mouseDown(Input in, Pt cursor, ScreenMode sm, UniScreen us) {
			return false;
		}

		public abstract boolean rightClick(Input in, Pt cursor, ScreenMode sm, UniScreen us);
		public abstract void tick(Input in, int i, UniScreen us);
	}

	/** One drawn layer of the world view, in world units; the crop rectangle is the part on the screen. */
	public strictfp interface VisualLayer {
		void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH);
		void tick(Input in, int i, UniScreen us);
	}
}
