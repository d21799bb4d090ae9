package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;
import org.json.*;

/** The main screen of the strategic campaign. */
public strictfp class StrategicScreen implements Screen, FileScreen.BackgroundTask {
	public static Clr DARKER_INK;
	public Img anchor;
	public Airship askForScrap;
	public Airship askForScuttle;
	public Object backdrops;
	public TextField chatField;
	public UniScreen combatUniScreen;
	public Pt currentCursor;
	public Img edit;
	public CampaignStatsDisplay.Mode empireDetailsMode;
	public AirshipGame g;
	public Utils.Pair<JSONObject,InPipe> gameToLoad;
	public ChatMsg helpMsg;
	public boolean menu;
	public City menuCity;
	public ModReloadProgressDialog mrpd;
	public Img refit;
	public Img repair;
	public UniScreen returnTo;
	public IODirectory saveIODir;
	public Img scrap;
	public int scrollX;
	public int scrollY;
	public Img scuttle;
	public Fleet selectedFleet;
	public ShipNameDialog shipNameDialog;
	public boolean showEmpireDetails;
	public double techScreenScrollX;
	public double techScreenScrollY;
	public int time;
	public CampaignWorld w;
	public double zoom;

	public StrategicScreen(AirshipGame g, CampaignWorld cw) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static IODirectory autosave(Object obj, CampaignWorld cw) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean backgroundTick(int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void build(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void buildWithoutNaming(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void emergencySave(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<Airship> getFleetSelection() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static String getShipTooltip(Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void leave() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int noticeHeight(MyDraw d, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void postCombat() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void rebuild(City city, Airship ship1, Airship ship2, boolean b) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void refitShip(City city, Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void renderNotice(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int i1, int i2, int i3, int i4) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void repairShip(City city, Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static FileScreen.Backend savesList() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setFleetSelection(ArrayList<Airship> arrayList) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean showNotice() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void updateBackgrounds() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void input(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public ArrayList<String> music() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String appearancePostfix() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean alwaysUseAppearancePostfix() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}
