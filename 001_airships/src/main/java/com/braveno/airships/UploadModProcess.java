/*
 * Publishes a mod to the Steam Workshop using the same repeated tick() step machine as the mission
 * upload. The steps are: choose remote names, regenerate the mod's derived data if needed using
 * the caller's Input, zip the mod directory, write it to Steam remote storage, read and upload the
 * directory's logo.png as the preview, then publish or update. The call then waits for a result
 * callback and finally deletes the replaced remote files. Most step flags are set before their
 * work is done, so a throwing step is not retried on the next tick.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamPublishedFileUpdateHandle;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.braveno.catengine.Input;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public strictfp class UploadModProcess implements SteamRemoteStorageCallback {
public final Mod mod;
public final PublishedItemsManager.Entry doUpdate;
private String baseName;
private String previewName;
private byte[] modData;
private byte[] previewData;

/**
 * Standalone progress value; failure returns use 1 of 1, and success ends at 8 of 8.
 */
public static strictfp class Progress {
	public final boolean done, failed;
	public final int progress, total;
	public final String desc;

	public Progress(boolean done, boolean failed, int progress, int total, String desc) {
		this.done = done;
		this.failed = failed;
		this.progress = progress;
		this.total = total;
		this.desc = desc;
	}
}

/**
 * Holds the text shown by every tick() after a failure; it is set by compression errors and failed
 * callbacks, but not by upload or publish exceptions.
 */
public String publishError = null;
public boolean needsWLA = false;
public long needsWLAId = -1;

public boolean inited, baked, zipped, uploadedMod, uploadedPreview, publishing, published, cleanedUp, failed;

/**
 * Buffer size for reading logo.png in pieces.
 */
private static final int CHUNK = 4096;

public UploadModProcess(Mod mod, PublishedItemsManager.Entry doUpdate) {
	this.mod = mod;
	this.doUpdate = doUpdate;
}

public Progress tick(Input in) {
	if (failed) {
		return new Progress(true, true, 1, 1, Lang._t("Publishing_failed") + (publishError != null ? "\n" + publishError : ""));
	}
	if (!inited) {
		inited = true;
		baseName = "MOD-" + System.currentTimeMillis() + "-" + mod.id;
		previewName = "preview-" + baseName;
		return new Progress(false, false, 0, 8, Lang._t("Generating_graphics_for_x", mod.id));
	}
	if (!baked) {
		// Marked before regenerating, so an exception thrown by regenerateDerivedData escapes
		// tick() once and the next call moves on to zipping.
		baked = true;
		boolean needsGenerateDerivedData = true;
		try {
			// If the check itself throws, the default of true forces regeneration.
			needsGenerateDerivedData = mod.needsGenerateDerivedData();
		} catch (Exception e) {}
		if (needsGenerateDerivedData) {
			mod.regenerateDerivedData(in);	
		}
		return new Progress(false, false, 1, 8, Lang._t("Preparing_data"));
	}
	if (!zipped) {
		zipped = true;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ZipUtils.enzip(mod.dir, bos);
			modData = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			publishError = Lang._t("Unable_to_compress_mod") + ": " + e.getMessage();
			failed = true;
			return new Progress(true, true, 1, 1, publishError);
		}
		return new Progress(false, false, 2, 8, Lang._t("Uploading_"));
	}
	if (!uploadedMod) {
		uploadedMod = true;
		try {
			SteamBackend.writeFile(baseName, modData);
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload") + ": " + e.getMessage());	
		}
		return new Progress(false, false, 3, 8, Lang._t("Uploading_"));
	}
	if (!uploadedPreview) {
		uploadedPreview = true;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole logo is read into memory in CHUNK-sized reads; a missing file throws and
			// fails the process.
			FileInputStream fis = new FileInputStream(new File(mod.dir, "logo.png"));
			byte[] data = new byte[CHUNK];
			int count;
			while((count = fis.read(data)) != -1) { 
				bos.write(data, 0, count);
			}
			fis.close();
			previewData = bos.toByteArray();
			SteamBackend.writeFile(previewName, previewData);
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload") + ": " + e.getMessage());
		}
		return new Progress(false, false, 2, 5, Lang._t("Publishing_"));
	}
	if (!publishing) {
		try {
			ArrayList<String> tags = new ArrayList<String>();
			// "Mods" always leads the tag list, followed by the mod's own tags.
			tags.add("Mods");
			tags.addAll(mod.tags);
			if (doUpdate != null) {
				SteamPublishedFileUpdateHandle spfuh = SteamBackend.storage.createPublishedFileUpdateRequest(doUpdate.fileID);
				SteamBackend.storage.updatePublishedFileFile(spfuh, baseName);
				SteamBackend.storage.updatePublishedFilePreviewFile(spfuh, previewName);
				SteamBackend.storage.updatePublishedFileDescription(spfuh, mod.getIdeallyEnglishDescription());
				SteamBackend.storage.updatePublishedFileTags(spfuh, AGame.normalizeTags(tags.toArray(new String[tags.size()])));
				SteamBackend.storage.commitPublishedFileUpdate(spfuh);
				// Registered after the commit on the update path, but before publishWorkshopFile
				// on the new-item path.
				SteamBackend.remoteStorageCallback = this;
			} else {	
				SteamBackend.remoteStorageCallback = this;
				SteamBackend.storage.publishWorkshopFile(baseName, previewName, SteamBackend.APP_ID, mod.getIdeallyEnglishName(), mod.getIdeallyEnglishDescription(),
					SteamRemoteStorage.PublishedFileVisibility.Public, AGame.normalizeTags(tags.toArray(new String[tags.size()])), SteamRemoteStorage.WorkshopFileType.Community);
			}
			// Only reached without an exception; further ticks report "Publishing_" until a
			// callback sets published or failed.
			publishing = true;
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_publish") + ": " + e.getMessage());
		}
		return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
	}
	if (!published) {
		return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
	}
	// Deletes the previous item's file and its "preview-" companion; errors are only logged and
	// the step runs once.
	if (doUpdate != null && !cleanedUp) {
		try {
			SteamBackend.storage.fileDelete(doUpdate.fileName);
			SteamBackend.storage.fileDelete("preview-" + doUpdate.fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cleanedUp = true;
	}
	return new Progress(true, false, 8, 8, Lang._t("Done"));
}

@Override public void onFileShareResult(SteamUGCHandle fileHandle, String fileName, SteamResult sr) {}
@Override public void onDownloadUGCResult(SteamUGCHandle fileHandle, SteamResult sr) {}

/**
 * Result of a new publish: on success it stores the mod under its English name with modified -1
 * and the returned file ID, then clears the callback registration.
 */
@Override public void onPublishFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
	if (sr == SteamResult.OK) {
		published = true;
		needsWLA = needsToAcceptWLA;
		needsWLAId = SteamNativeHandle.getNativeHandle(publishedFileID);
		PublishedItemsManager.put(PublishedItemsManager.Type.MOD, mod.getIdeallyEnglishName(), mod.getIdeallyEnglishDescription(), mod.tags, -1, publishedFileID, baseName);
	} else {
		failed = true;
		publishError = sr.name();
		needsWLA = false;
		needsWLAId = -1;
		System.err.println("Publishing item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsToAcceptWLA);
	}
	SteamBackend.remoteStorageCallback = null;
}

/**
 * Result of an update: keeps the entry's title, file ID and modified value while pointing it at
 * the new baseName; needsWLAId is left unchanged.
 */
@Override public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
	if (sr == SteamResult.OK) {
		published = true;
		needsWLA = needsToAcceptWLA;
		PublishedItemsManager.put(PublishedItemsManager.Type.MOD, doUpdate.title, mod.getIdeallyEnglishDescription(), mod.tags, doUpdate.modified, doUpdate.fileID, baseName);
	} else {
		failed = true;
		publishError = sr.name();
		needsWLA = false;
		System.err.println("Updating item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsToAcceptWLA);
	}
	SteamBackend.remoteStorageCallback = null;
}
}
