/*
 * Publishes a mission sequence to the Steam Workshop as a step machine. The caller invokes tick()
 * repeatedly, and each call does at most one step and returns a Progress. The steps are: choose
 * remote file names, zip the sequence directory into memory, render a 512x512 PNG preview on the
 * externally supplied surface d, write both files to Steam remote storage, then publish a new item
 * or update doUpdate's item. The outcome arrives asynchronously through the callback methods,
 * which set published or failed. While the request is pending, this object is registered as
 * SteamBackend.remoteStorageCallback, and each callback unregisters it.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamPublishedFileUpdateHandle;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.braveno.catengine.util.Clr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public strictfp class UploadMissionProcess implements SteamRemoteStorageCallback {
final MissionSequence seq;
/**
 * Existing published entry to replace, or null to publish a new item; its fileName is used
 * afterwards to delete the replaced remote files.
 */
final PublishedItemsManager.Entry doUpdate;
/**
 * Drawing surface assigned by the caller; tick() stays at "Preparing_preview" until it is
 * non-null.
 */
public MyDraw d;
final String desc;
final ArrayList<String> tags;
String baseName;
String previewName;
/**
 * Once failed is set, every later tick() returns the same failed Progress without doing further
 * work.
 */
boolean inited, failed;

/**
 * Extends GenericProgress with a failure flag; the failure returns use 1 of 1 so the bar reads as
 * complete.
 */
public static strictfp class Progress extends GenericProgress {
	public final boolean failed;

	public Progress(boolean done, boolean failed, int progress, int total, String desc) {
		super(done, progress, total, desc);
		this.failed = failed;
	}
}

byte[] seqData = null;
byte[] previewImageData = null;
boolean uploadedSeq, uploadedPreview;
/**
 * Set in this order: publishing once the request is sent, published by a successful callback,
 * cleanedUp after the old files are deleted.
 */
boolean publishing, published, cleanedUp;

String publishError = null;
public boolean needsWLA = false;
/**
 * Stays -1 unless a new publish succeeds; the update callback leaves it unchanged.
 */
public long needsWLAId = -1;

public UploadMissionProcess(MissionSequence seq, PublishedItemsManager.Entry doUpdate) {
	this.seq = seq;
	desc = seq.getIdeallyEnglishDescriptionAndMods();
	tags = new ArrayList<String>(seq.tags);
	this.doUpdate = doUpdate;
}

public Progress tick() {
	if (failed) {
		return new Progress(true, true, 1, 1, Lang._t("Publishing_failed") + (publishError != null ? "\n" + publishError : ""));
	}
	if (!inited) {
		inited = true;
		// The millisecond timestamp keeps each upload's remote name distinct from the files it may
		// replace; the preview name adds the "preview-" prefix that the cleanup step relies on.
		baseName = "MISSIONSEQ-" + System.currentTimeMillis() + "-" + seq.dir.getName();
		previewName = "preview-" + baseName;
		return new Progress(false, false, 0, 5, Lang._t("Preparing_data"));
	}
	if (seqData == null) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ZipUtils.enzip(seq.dir, baos);
			seqData = baos.toByteArray();
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_data") + ": " + e.getMessage());
		}
		return new Progress(false, false, 1, 5, Lang._t("Preparing_preview"));
	}
	if (d == null) {
		return new Progress(false, false, 1, 5, Lang._t("Preparing_preview"));
	}
	if (previewImageData == null) {
		try {
			// Only the first mission is shown; an empty mission list throws here and ends in the
			// failure branch.
			seq.missions.get(0).loadMetadata();
			d.rect(new Clr(14,14,14), 0, 0, 512, 512);
			// The two arms are 128 wide at x=64 and x=320, leaving a 128-pixel gap whose centre,
			// x=256, holds "vs".
			seq.missions.get(0).sideArms[0].draw(d, 64, 192, 128);
			seq.missions.get(0).sideArms[1].draw(d, 64 + 128 + 128, 192, 128);
			d.text("vs", AGame.HUGE_FOUNT, 256 - (int) d.textSize("vs", AGame.HUGE_FOUNT).x / 2, 320 - AGame.HUGE_FOUNT.height);
			// Titles 500 pixels or wider fall back to the smaller font so they fit within the
			// 512-pixel image.
			if (d.textSize(seq.getIdeallyEnglishName(), AGame.HUGE_FOUNT).x < 500) {
				d.text(seq.getIdeallyEnglishName(), AGame.HUGE_FOUNT, 256 - d.textSize(seq.getIdeallyEnglishName(), AGame.HUGE_FOUNT).x / 2, 20);
			} else {
				d.text(seq.getIdeallyEnglishName(), AGame.BIGGER_FOUNT, 256 - d.textSize(seq.getIdeallyEnglishName(), AGame.BIGGER_FOUNT).x / 2, 20);	
			}
			Image previewImg = new Image(512, 512);
			((Graphics) d.frame().nativeRenderer()).copyArea(previewImg, 0, 0);
			byte[] rawImgData = previewImg.getTexture().getTextureData();
			ByteBuffer bb = ByteBuffer.allocate(rawImgData.length);
			bb.put(rawImgData);
			bb.rewind();
			// The int view reads each four bytes of the copied texture data big-endian, so the
			// shift by 8 drops the lowest byte and keeps the upper 24 bits as the RGB value.
			IntBuffer ib = bb.asIntBuffer();
			// Safe to release here because the pixels now live in bb.
			previewImg.destroy();
			BufferedImage frame = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 512; y++) {
				for (int x = 0; x < 512; x++) {
					int off = y * 512 + x;
					int clr = ib.get(off) >> 8;
					// Buffer row 0 is written to y=511, which flips the copied rows vertically.
					frame.setRGB(x,511-y, clr);
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(frame, "PNG", baos);
			previewImageData = baos.toByteArray();
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_preview") + ": " + e.getMessage());
		}
		return new Progress(false, false, 2, 5, Lang._t("Uploading_"));
	}
	if (!uploadedSeq) {
		try {
			SteamBackend.writeFile(baseName, seqData);
			uploadedSeq = true;
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload") + ": " + e.getMessage());
		}
		return new Progress(false, false, 3, 5, Lang._t("Uploading_preview_"));
	}
	if (!uploadedPreview) {
		try {
			SteamBackend.writeFile(previewName, previewImageData);
			uploadedPreview = true;
		} catch (Exception e) {
			failed = true;
			e.printStackTrace();
			return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload_preview") + ":" + e.getMessage());
		}
		return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
	}
	if (!publishing) {
		try {
			ArrayList<String> myTags = new ArrayList<String>();
			// "Missions" always comes first, followed by the sequence's own tags copied in the
			// constructor.
			myTags.add("Missions");
			myTags.addAll(tags);
			// The update path fills and commits an update handle before registering for the
			// result, while the new-publish path registers before calling publishWorkshopFile.
			if (doUpdate != null) {
				SteamPublishedFileUpdateHandle spfuh = SteamBackend.storage.createPublishedFileUpdateRequest(doUpdate.fileID);
				SteamBackend.storage.updatePublishedFileFile(spfuh, baseName);
				SteamBackend.storage.updatePublishedFilePreviewFile(spfuh, previewName);
				SteamBackend.storage.updatePublishedFileDescription(spfuh, desc);
				SteamBackend.storage.updatePublishedFileTags(spfuh, AGame.normalizeTags(myTags.toArray(new String[myTags.size()])));
				SteamBackend.storage.commitPublishedFileUpdate(spfuh);
				SteamBackend.remoteStorageCallback = this;
			} else {	
				SteamBackend.remoteStorageCallback = this;
				SteamBackend.storage.publishWorkshopFile(baseName, previewName, SteamBackend.APP_ID, seq.dir.getName(), desc,
						SteamRemoteStorage.PublishedFileVisibility.Public,
						AGame.normalizeTags(myTags.toArray(new String[myTags.size()])),
						SteamRemoteStorage.WorkshopFileType.Community);
			}
			// Only reached if no call threw; from here tick() waits for one of the result
			// callbacks.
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
	// Errors while deleting the replaced files are only logged; cleanup is attempted once and the
	// process still reports Done.
	if (doUpdate != null && !cleanedUp) {
		try {
			SteamBackend.storage.fileDelete(doUpdate.fileName);
			SteamBackend.storage.fileDelete("preview-" + doUpdate.fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cleanedUp = true;
	}
	return new Progress(true, false, 5, 5, Lang._t("Done"));
}

@Override public void onFileShareResult(SteamUGCHandle fileHandle, String fileName, SteamResult sr) {}
@Override public void onDownloadUGCResult(SteamUGCHandle fileHandle, SteamResult sr) {}

/**
 * Result of a new publish: on success it records the item with modified -1 and its new file ID; on
 * failure it stores the result name for tick() to show.
 */
@Override public void onPublishFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
	if (sr == SteamResult.OK) {
		published = true;
		needsWLA = needsToAcceptWLA;
		needsWLAId = SteamNativeHandle.getNativeHandle(publishedFileID);
		PublishedItemsManager.put(PublishedItemsManager.Type.MISSIONSEQ, seq.dir.getName(), desc, tags, -1, publishedFileID, baseName);
	} else {
		failed = true;
		publishError = sr.name();
		needsWLA = false;
		needsWLAId = -1;
		System.err.println("Publishing item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsToAcceptWLA);
	}
	// Cleared in both outcomes so later storage results are not routed to this object.
	SteamBackend.remoteStorageCallback = null;
}

/**
 * Result of an update: keeps the entry's existing title, file ID and modified value, pointing it
 * at the new baseName.
 */
@Override public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
	if (sr == SteamResult.OK) {
		published = true;
		needsWLA = needsToAcceptWLA;
		PublishedItemsManager.put(PublishedItemsManager.Type.MISSIONSEQ, doUpdate.title, desc, tags, doUpdate.modified, doUpdate.fileID, baseName);
	} else {
		failed = true;
		publishError = sr.name();
		needsWLA = false;
		System.err.println("Updating item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsToAcceptWLA);
	}
	SteamBackend.remoteStorageCallback = null;
}
}
