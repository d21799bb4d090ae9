package com.braveno.airships;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Settings fixed for one launch. They are read once from the optional launch_settings.json in the
 * game directory; a missing file or key leaves the default.
 */
public strictfp class LaunchSettings {
	public static boolean useCustomWindow = false;
	public static int customWindowW = 800;
	public static int customWindowH = 600;
	public static int customWindowX = 0;
	public static int customWindowY = 0;
	public static boolean customWindowFullscreen = false;
	public static boolean customWindowFullscreenWindow = false;
	public static boolean customWindowUseSimpleGraphics = false;
	public static String customGIFSaveDirectoryLocation = null;
	public static int maxGIFSizeMB = 10;
	public static String customMultiplayerServerAddress = null;
	public static boolean forceCustomMultiplayerServer = false;
	public static int maxResumeAttempts = 5;
	public static boolean performanceStats = false;
	/** Base address of the account web service (ending in "/"), or null to run offline. */
	public static String accountServiceURL = null;
	/** Address that the service's media paths (charge images) are relative to; the service's own address if not given. */
	public static String accountMediaURL = null;

	static {
		File f = new File(AGame.getGameDirectory(), "launch_settings.json");
		if (f.exists()) {
			try {
				JSONObject o = new JSONObject(FileUtils.readFileToString(f, "UTF-8"));
				useCustomWindow = o.optBoolean("useCustomWindow", useCustomWindow);
				customWindowW = o.optInt("customWindowW", customWindowW);
				customWindowH = o.optInt("customWindowH", customWindowH);
				customWindowX = o.optInt("customWindowX", customWindowX);
				customWindowY = o.optInt("customWindowY", customWindowY);
				customWindowFullscreen = o.optBoolean("customWindowFullscreen", customWindowFullscreen);
				customWindowFullscreenWindow = o.optBoolean("customWindowFullscreenWindow", customWindowFullscreenWindow);
				customWindowUseSimpleGraphics = o.optBoolean("customWindowUseSimpleGraphics", customWindowUseSimpleGraphics);
				customGIFSaveDirectoryLocation = o.optString("customGIFSaveDirectoryLocation", customGIFSaveDirectoryLocation);
				maxGIFSizeMB = o.optInt("maxGIFSizeMB", maxGIFSizeMB);
				customMultiplayerServerAddress = o.optString("customMultiplayerServerAddress", customMultiplayerServerAddress);
				forceCustomMultiplayerServer = o.optBoolean("forceCustomMultiplayerServer", forceCustomMultiplayerServer);
				maxResumeAttempts = o.optInt("maxResumeAttempts", maxResumeAttempts);
				performanceStats = o.optBoolean("performanceStats", performanceStats);
				accountServiceURL = o.optString("accountServiceURL", accountServiceURL);
				accountMediaURL = o.optString("accountMediaURL", accountServiceURL);
			} catch (Exception e) {
				System.err.println("Unable to read launch settings: " + e);
			}
		}
	}
}
