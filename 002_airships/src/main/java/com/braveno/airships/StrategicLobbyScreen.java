package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import org.json.*;

/** Lobby screen of a multiplayer campaign. */
public strictfp class StrategicLobbyScreen implements Screen {
	public JSONObject armsJSON;
	public HashMap<Integer,StrategicPlayerInfo> channelPlayers = new HashMap<>();
	public LobbyChat chat;
	public ScrollBar chatScrollBar;
	public TextField empireNameField;
	public ScrollBar empiresScrollBar;
	public AirshipGame g;
	public String gameName;
	public StrategicSetupHoster hoster;
	public int initiatorID;
	public boolean isResumeFromLoaded;
	public String lang;
	public JSONObject loadGameData;
	public CampaignWorld loadedGame;
	public ArrayList<ModInfo> modInfos = new ArrayList<>();
	public ScrollBar playerScrollBar;
	public boolean readySent;
	public long seed;
	public boolean showSettingsTab;
	public boolean welcomeReceived;
	public String worldID;

	public StrategicLobbyScreen(AirshipGame g, Object obj1, Object obj2, Object obj3) throws IOException {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void claimEmpire(int i, JSONObject o, String s) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void claimLoadedEmpire(Empire e) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean processWelcome(JSONObject o) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void sendEmpireNameAndArmsUpdate() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean update(Input in, int i) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void yieldEmpire() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void input(Input in, MyDraw.State state, Pt cursor1, Pt cursor2, int i) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public ArrayList<String> music() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public String appearancePostfix() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean alwaysUseAppearancePostfix() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}
}
