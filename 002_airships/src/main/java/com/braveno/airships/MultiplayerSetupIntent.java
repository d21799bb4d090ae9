package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Input;
import org.json.*;

/** Screen mode for setting up the fleets of a multiplayer combat. */
public strictfp class MultiplayerSetupIntent implements UniScreen.Intent {
	public int channelID;
	public String channelName;
	public HashMap<Integer,PlayerInfo> channelPlayers = new HashMap<>();
	public ArrayList<ChatMsg> chat = new ArrayList<>();
	public String combatID;
	public int costLimit;
	public boolean flipped;
	public boolean fromMetaLobby;
	public AirshipGame g;
	public boolean instantCommandRegeneration;
	public int landscapingCost;
	public boolean leaveToMetaLobby;
	public boolean loadModsFromHandshake;
	public ArrayList<ModInfo> modInfos = new ArrayList<>();
	public boolean modsLoaded;
	public ModReloadProgressDialog mrpd;
	public boolean oneShipOnly;
	public boolean readySent;
	public long seed;
	public EnumSet<ShipType> shipTypes;
	public int techTier;
	public boolean unableToLoadCorrectMods;
	public boolean welcomeReceived;

	public MultiplayerSetupIntent(boolean b1, AirshipGame g, Server server, int i1, boolean b2, EnumSet<ShipType> enumSet, int i2, boolean b3, boolean b4) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public MultiplayerSetupIntent(boolean b1, AirshipGame g, Server server, int i1, boolean b2, EnumSet<ShipType> enumSet, int i2, boolean b3, boolean b4, String s) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean allModsReceived() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void doLoadModsFromHandshake(JSONObject o, UniScreen us) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void genGround(UniScreen us) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean isInitiating() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void leave(UniScreen us, boolean b) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public int remainingBudget(UniScreen us) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void resetAllModChunksSent() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean allowMultiSelect() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public boolean drawAsBlueprint() {
		throw new UnsupportedOperationException("missing: multiplayer");
	}

	public void tick(Input in, int i, UniScreen us) {
		throw new UnsupportedOperationException("missing: multiplayer");
	}
}
