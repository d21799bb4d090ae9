/*
 * Publishes a mission sequence to the Steam Workshop as a step machine: each tick call advances at
 * most one stage and returns a Progress for display. The stages run in order: name the files, zip
 * the sequence directory, render a 512x512 preview through d, write both files to Steam remote
 * storage, then update an existing item or publish a new one. The caller must assign d before the
 * preview stage can proceed. The Steam result arrives through this object, registered as the
 * remote-storage callback, which sets published or failed. Tick then deletes the old files on an
 * update and reports done. Any stage failure sets failed, after which every tick returns a failed
 * progress.
 */
package com.braveno.airships;

import static com.braveno.airships.AGame.BIGGER_FOUNT;
import static com.braveno.airships.AGame.HUGE_FOUNT;

import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamPublishedFileUpdateHandle;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.braveno.airships.PublishedItemsManager.Entry;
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
	public static strictfp class Progress extends GenericProgress {
		/**
		 * When true, done is also true; this marks a stop by error rather than success.
		 */
		public final boolean failed;

		public Progress(boolean done, boolean failed, int progress, int total, String desc) {
			super(done, progress, total, desc);
			this.failed = failed;
		}
	}

	final MissionSequence seq;
	/**
	 * Non-null means the existing published entry is updated instead of a new item being
	 * published.
	 */
	final Entry doUpdate;
	public MyDraw d;
	final String desc;
	final ArrayList<String> tags;
	String baseName;
	String previewName;
	boolean inited;
	boolean failed;
	
	byte[] seqData = null;
	byte[] previewImageData = null;
	
	/**
	 * Stage flags, each set once its step succeeds; tick tests them in this order.
	 */
	boolean uploadedSeq;
	boolean uploadedPreview;
	boolean publishing;
	boolean published;
	boolean cleanedUp;
	
	String publishError = null;
	/**
	 * Set from the Steam result; needsWLAId is filled only on the new-publish path.
	 */
	public boolean needsWLA = false;
	public long needsWLAId = -1;
	
	public UploadMissionProcess(MissionSequence seq, Entry doUpdate) {
		this.seq = seq;
		// The description is computed and the tags copied here, so later changes to seq's tag list
		// do not alter what is uploaded.
		desc = seq.getIdeallyEnglishDescriptionAndMods();
		tags = new ArrayList<String>(seq.tags);
		this.doUpdate = doUpdate;
	}
	
	public Progress tick() {
		// Failure is sticky: every call after it returns the same done-and-failed progress, with
		// the Steam error name appended when one was recorded.
		if (failed) {
			return new Progress(true, true, 1, 1, Lang._t("Publishing_failed") + (publishError != null ? "\n" + publishError : ""));
		}
		
		if (!inited) {
			inited = true;
			// The timestamp makes the remote file name distinct per run; the preview reuses it
			// with a prefix.
			baseName = "MISSIONSEQ-" + System.currentTimeMillis() + "-" + seq.dir.getName();
			previewName = "preview-" + baseName;
			return new Progress(false, false, 0, 5, Lang._t("Preparing_data"));
		}
		
		if (seqData == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try { ZipUtils.enzip(seq.dir, baos); seqData = baos.toByteArray(); }
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_data") + ": " + e.getMessage());
			}
			return new Progress(false, false, 1, 5, Lang._t("Preparing_preview"));
		}
		
		// Stalls at this stage, returning the same progress each tick, until the caller assigns d.
		if (d == null) { return new Progress(false, false, 1, 5, Lang._t("Preparing_preview")); }
		
		if (previewImageData == null) {
			try {
				// Draws from the frame origin: a dark background, each side's arms on the left and
				// right, and "vs" centred. The name goes centred at the top, dropping to the
				// smaller font when it measures 500 pixels or wider.
				seq.missions.get(0).loadMetadata();
				d.rect(new Clr(14, 14, 14), 0.0, 0.0, 512.0, 512.0);
				seq.missions.get(0).sideArms[0].draw(d, 64.0, 192.0, 128);
				seq.missions.get(0).sideArms[1].draw(d, 320.0, 192.0, 128);
				d.text("vs", HUGE_FOUNT, 256 - (int) d.textSize("vs", HUGE_FOUNT).x / 2, 320 - HUGE_FOUNT.height);
				if (d.textSize(seq.getIdeallyEnglishName(), HUGE_FOUNT).x < 500) {
					d.text(seq.getIdeallyEnglishName(), HUGE_FOUNT, 256 - d.textSize(seq.getIdeallyEnglishName(), HUGE_FOUNT).x / 2, 20.0);
				} else {
					d.text(seq.getIdeallyEnglishName(), BIGGER_FOUNT, 256 - d.textSize(seq.getIdeallyEnglishName(), BIGGER_FOUNT).x / 2, 20.0);
				}

				// copyArea captures the top-left 512x512 region of what was just drawn.
				org.newdawn.slick.Image previewImg = new org.newdawn.slick.Image(512, 512);
				((Graphics) d.frame().nativeRenderer()).copyArea(previewImg, 0, 0);

				byte[] rawImgData = previewImg.getTexture().getTextureData();
				ByteBuffer bb = ByteBuffer.allocate(rawImgData.length);
				bb.put(rawImgData);
				bb.rewind();
				IntBuffer ib = bb.asIntBuffer();

				previewImg.destroy();

				BufferedImage frame1 = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
				// Texture rows are bottom-up, so flip vertically while dropping the alpha byte
				for (int y = 0; y < 512; y++) {
					for (int x = 0; x < 512; x++) {
						int off = y * 512 + x;
						// ByteBuffer reads big-endian, so bytes R,G,B,A form 0xRRGGBBAA and the
						// shift leaves RGB in the low 24 bits. The sign-extended top byte is
						// ignored by TYPE_INT_RGB.
						int clr = ib.get(off) >> 8;
						frame1.setRGB(x, 511 - y, clr);
					}
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(frame1, "PNG", baos);
				previewImageData = baos.toByteArray();
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_preview") + ": " + e.getMessage());
			}
			return new Progress(false, false, 2, 5, Lang._t("Uploading_"));
		}
		
		// Each file is written on its own tick. The flag is set only after writeFile returns, so a
		// thrown error leaves it false.
		if (!uploadedSeq) {
			try { SteamBackend.writeFile(baseName, seqData); uploadedSeq = true; }
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload") + ": " + e.getMessage());
			}
			return new Progress(false, false, 3, 5, Lang._t("Uploading_preview_"));
		}
		
		if (!uploadedPreview) {
			try { SteamBackend.writeFile(previewName, previewImageData); uploadedPreview = true; }
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload_preview") + ":" + e.getMessage());
			}
			return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
		}
		
		if (!publishing) {
			try {
				ArrayList<String> myTags = new ArrayList<String>();
				// "Missions" always comes first, ahead of the sequence's own tags.
				myTags.add("Missions");
				myTags.addAll(tags);
				if (doUpdate != null) {
					SteamPublishedFileUpdateHandle spfuh = SteamBackend.storage.createPublishedFileUpdateRequest(doUpdate.fileID);
					SteamBackend.storage.updatePublishedFileFile(spfuh, baseName);
					SteamBackend.storage.updatePublishedFilePreviewFile(spfuh, previewName);
					SteamBackend.storage.updatePublishedFileDescription(spfuh, desc);
					SteamBackend.storage.updatePublishedFileTags(spfuh, AGame.normalizeTags(myTags.toArray(new String[myTags.size()])));
					SteamBackend.storage.commitPublishedFileUpdate(spfuh);
					// Registering this object routes the Steam reply to
					// onUpdatePublishedFileResult.
					SteamBackend.remoteStorageCallback = this;
				} else {
					SteamBackend.remoteStorageCallback = this;
					SteamBackend.storage.publishWorkshopFile(
						baseName,
						previewName,
						0L,
						seq.dir.getName(),
						desc,
						SteamRemoteStorage.PublishedFileVisibility.Public,
						AGame.normalizeTags(myTags.toArray(new String[myTags.size()])),
						SteamRemoteStorage.WorkshopFileType.Community
					);
				}
				// Reached only when every request call returned without throwing. From here ticks
				// wait on published, which only a callback sets.
				publishing = true;
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_publish") + ": " + e.getMessage());
			}
			return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
		}
		
		if (!published) { return new Progress(false, false, 4, 5, Lang._t("Publishing_")); }
		
		// On an update, the previous data and preview files are deleted once. Errors there are
		// only logged, and the step still counts as done.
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

	public void onFileShareResult(SteamUGCHandle fileHandle, String fileName, SteamResult sr) {

	}

	public void onDownloadUGCResult(SteamUGCHandle fileHandle, SteamResult sr) {

	}

	/**
	 * On success the new item is recorded under the directory name and the new base file name. On
	 * failure the error name is kept for tick's message. In both cases the callback registration
	 * is cleared.
	 */
	public void onPublishFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
		if (sr == SteamResult.OK) {
			published = true;
			needsWLA = needsToAcceptWLA;
			needsWLAId = publishedFileID.getNativeHandle();
			PublishedItemsManager.put(PublishedItemsManager.Type.MISSIONSEQ, seq.dir.getName(), desc, tags, -1, publishedFileID, baseName);
		} else {
			failed = true;
			publishError = sr.name();
			needsWLA = false;
			needsWLAId = -1;
			System.err.println("Publishing item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsToAcceptWLA);
		}
		SteamBackend.remoteStorageCallback = null;
	}

	public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult sr) {
		if (sr == SteamResult.OK) {
			published = true;
			needsWLA = needsToAcceptWLA;
			// Keeps the existing title, modification value and file ID, but points the entry at
			// the newly written base file.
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
