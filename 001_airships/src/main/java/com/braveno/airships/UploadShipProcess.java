/*
 * Runs a Steam Workshop upload of one ship as a step-per-call state machine: each call to tick
 * performs at most one stage (naming, serialising to JSON, rendering a two-frame GIF preview,
 * writing both files to remote storage, publishing or updating) and reports a Progress out of 5.
 * The boolean fields record which stages are finished, so stages always run in that order. After
 * the publish or update request is sent, tick only waits; the result arrives through the
 * SteamRemoteStorageCallback methods, which set published or failed. The caller must assign d
 * before the preview stage can proceed.
 */
package com.braveno.airships;

import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamPublishedFileUpdateHandle;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGCHandle;
import com.elliotkroo.GifSequenceWriter;
import com.braveno.catengine.util.Clr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;

public strictfp class UploadShipProcess implements SteamRemoteStorageCallback {
	final Airship ship;
	final PublishedItemsManager.Entry doUpdate;
	/**
	 * Drawing target assigned from outside; while it is null, tick stays at the
	 * "Preparing_preview" step without rendering.
	 */
	public MyDraw d;
	final String desc;
	final ArrayList<String> tags;
	String baseName;
	String previewName;
	/**
	 * Set once failed is true, making every later tick report done and failed with publishError
	 * appended if present.
	 */
	boolean inited;
	boolean failed;
	
	public static strictfp class Progress {
		public final boolean done;
		public final boolean failed;
		public final int progress;
		public final int total;
		public final String desc;

		/**
		 * Snapshot returned by each tick: done ends polling, failed marks an error, and
		 * progress/total drive a progress display.
		 */
		public Progress(boolean done, boolean failed, int progress, int total, String desc) {
			this.done = done;
			this.failed = failed;
			this.progress = progress;
			this.total = total;
			this.desc = desc;
		}
		
		
	}
	
	byte[] shipData = null;
	byte[] previewImageData = null;
	boolean uploadedShip;
	boolean uploadedPreview;
	boolean publishing;
	boolean published;
	boolean cleanedUp;
	String publishError = null;
	/**
	 * Copied from the publish or update result; needsWLAId is set only by a successful new
	 * publish, never by an update.
	 */
	public boolean needsWLA = false;
	public long needsWLAId = -1;
	
	public UploadShipProcess(Airship ship, String desc, ArrayList<String> tags, PublishedItemsManager.Entry doUpdate) {
		this.ship = ship;
		this.desc = desc;
		this.tags = tags;
		this.doUpdate = doUpdate;
	}
	
	public Progress tick() {
		if (failed) {
			return new Progress(true, true, 1, 1, Lang._t("Publishing_failed") + (publishError != null ? "\n" + publishError : ""));
		}
		if (!inited) {
			inited = true;
			// Millisecond timestamp keeps names distinct between uploads of the same ship; the
			// preview shares it behind a "preview-" prefix, the same prefix the cleanup step uses
			// to find an old preview.
			baseName = ship.type.name() + "-" + System.currentTimeMillis() + "-" + ship.getName();
			previewName = "preview-" + baseName;
			return new Progress(false, false, 0, 5, Lang._t("Preparing_data"));
		} else if (shipData == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
				osw.write(ship.toJSON(null).toString());
				osw.flush();
				osw.close();
				shipData = baos.toByteArray();
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_data") + ": " + e.getMessage());
			}
			return new Progress(false, false, 1, 5, Lang._t("Preparing_preview"));
		}
		
		// The JSON stage has already returned, so this only waits for the caller to supply d.
		if (d == null) {
			return new Progress(false, false, 1, 5, Lang._t("Preparing_preview"));
		}
		
		if (previewImageData == null) {
			try {
				// The ship fills 460.8 of the 512 pixels (90%), leaving 25.6 on each side; e.g.
				// width 20 and height 10 give scale min(460.8/320, 460.8/160) = 1.44.
				double shipW = 460.8;
				double scale = StrictMath.min(shipW / ship.getWidth() / 16, shipW / ship.getHeight() / 16);
				d.rect(AGame.SKY, 0, 0, 512, 512);
				d.shift(25.6, 25.6);
				d.scale(scale, scale);
				// The offsets centre the ship in the scaled area: with the numbers above, x = 160
				// - 160 = 0 and y = 160 - 80 = 80.
				ship.draw(d, shipW / scale / 2 - ship.getWidth() * 16 / 2, shipW / scale / 2 - ship.getHeight() * 16 / 2, 0, true, false, true, AirshipGame.instance.getBestCOA(), true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
				d.resetTransforms();
				Image previewImg = new Image(512, 512);
				((Graphics) d.frame().nativeRenderer()).copyArea(previewImg, 0, 0);
				byte[] rawImgData = previewImg.getTexture().getTextureData();
				ByteBuffer bb = ByteBuffer.allocate(rawImgData.length);
				bb.put(rawImgData);
				bb.rewind();
				// The int view is big-endian by default, so each pixel's four bytes form one int.
				IntBuffer ib = bb.asIntBuffer();
				previewImg.destroy();
				
				BufferedImage frame1 = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 512; y++) {
					for (int x = 0; x < 512; x++) {
						int off = y * 512 + x;
						// Shifting right by 8 drops the last byte of each pixel; if the bytes are
						// ordered R, G, B, A, the low 24 bits left are RGB, and TYPE_INT_RGB
						// ignores the top byte.
						int clr = ib.get(off) >> 8;
						// Rows are written bottom to top, flipping the copied framebuffer
						// vertically.
						frame1.setRGB(x, 511 - y, clr);
					}
				}

				d.rect(AGame.SKY, 0, 0, 512, 512);
				d.shift(25.6, 25.6);
				d.scale(scale, scale);
				// Second frame is drawn exactly like the first except that the fourth argument is
				// false, giving the two alternating GIF frames.
				ship.draw(d, shipW / scale / 2 - ship.getWidth() * 16 / 2, shipW / scale / 2 - ship.getHeight() * 16 / 2, 0, false, false, true, AirshipGame.instance.getBestCOA(), true, null, 1, TimeOfDay.ofName("DAY").ambient, 1, Clr.WHITE);
				d.resetTransforms();
				previewImg = new Image(512, 512);
				((Graphics) d.frame().nativeRenderer()).copyArea(previewImg, 0, 0);
				rawImgData = previewImg.getTexture().getTextureData();
				bb = ByteBuffer.allocate(rawImgData.length);
				bb.put(rawImgData);
				bb.rewind();
				ib = bb.asIntBuffer();
				previewImg.destroy();
				
				BufferedImage frame2 = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 512; y++) {
					for (int x = 0; x < 512; x++) {
						int off = y * 512 + x;
						int clr = ib.get(off) >> 8;
						frame2.setRGB(x, 511 - y, clr);
					}
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				MemoryCacheImageOutputStream mcios = new MemoryCacheImageOutputStream(baos);
				// Frames alternate every 4000 ms and the GIF loops continuously.
				GifSequenceWriter gsw = new GifSequenceWriter(mcios, BufferedImage.TYPE_INT_RGB, 4000, true);
				gsw.writeToSequence(frame1);
				gsw.writeToSequence(frame2);
				gsw.close();
				mcios.flush();
				mcios.close();
				previewImageData = baos.toByteArray();
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_prepare_preview") + ": " + e.getMessage());
			}
			return new Progress(false, false, 2, 5, Lang._t("Uploading_"));
		} else if (!uploadedShip) {
			try {
				SteamBackend.writeFile(baseName, shipData);
				uploadedShip = true;
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload") + ": " + e.getMessage());
			}
			return new Progress(false, false, 3, 5, Lang._t("Uploading_preview_"));
		} else if (!uploadedPreview) {
			try {
				SteamBackend.writeFile(previewName, previewImageData);
				uploadedPreview = true;
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_upload_preview") + ":" + e.getMessage());
			}
			return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
		} else if (!publishing) {
			try {
				// Types other than the three listed keep the generic "Constructions" tag; it is
				// placed ahead of the user's tags.
				String tag = "Constructions";
				switch (ship.type) {
					case AIRSHIP:  tag = "Airships"; break;
					case LANDSHIP: tag = "Landships"; break;
					case BUILDING: tag = "Buildings"; break;
				}
				ArrayList<String> myTags = new ArrayList<>();
				myTags.add(tag);
				myTags.addAll(tags);
				if (doUpdate != null) {
					// An existing item keeps its file ID and gets its file, preview, description
					// and tags replaced; the title is left as it was.
					SteamPublishedFileUpdateHandle spfuh = SteamBackend.storage.createPublishedFileUpdateRequest(doUpdate.fileID);
					SteamBackend.storage.updatePublishedFileFile(spfuh, baseName);
					SteamBackend.storage.updatePublishedFilePreviewFile(spfuh, previewName);
					SteamBackend.storage.updatePublishedFileDescription(spfuh, desc);
					SteamBackend.storage.updatePublishedFileTags(spfuh, AGame.normalizeTags(myTags.toArray(new String[myTags.size()])));
					SteamBackend.storage.commitPublishedFileUpdate(spfuh);
					SteamBackend.remoteStorageCallback = this;
				} else {
					SteamBackend.remoteStorageCallback = this;
					SteamBackend.storage.publishWorkshopFile(baseName, previewName, SteamBackend.APP_ID, ship.getName(), desc, SteamRemoteStorage.PublishedFileVisibility.Public, AGame.normalizeTags(myTags.toArray(new String[myTags.size()])), SteamRemoteStorage.WorkshopFileType.Community);
				}
				// From here tick only reports "Publishing_" until a callback sets published or
				// failed.
				publishing = true;
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return new Progress(true, true, 1, 1, Lang._t("Unable_to_publish") + ": " + e.getMessage());
			}
			return new Progress(false, false, 4, 5, Lang._t("Publishing_"));			
		} else if (!published) {
			return new Progress(false, false, 4, 5, Lang._t("Publishing_"));
		} else if (doUpdate != null && !cleanedUp) {
			try {
				// Removes the files the updated item used before; deletion errors are only
				// printed, and cleanedUp is set anyway so this happens at most once.
				SteamBackend.storage.fileDelete(doUpdate.fileName);
				SteamBackend.storage.fileDelete("preview-" + doUpdate.fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			cleanedUp = true;
		}
		return new Progress(true, false, 5, 5, Lang._t("Done"));
	}

	@Override public void onFileShareResult(SteamUGCHandle ugcHandle, String name, SteamResult result) {}

	@Override public void onDownloadUGCResult(SteamUGCHandle handle, SteamResult result) {}

	@Override
	public void onPublishFileResult(SteamPublishedFileID fileID, boolean needsWLA_, SteamResult sr) {
		if (sr == SteamResult.OK) {
			published = true;
			needsWLA = needsWLA_;
			needsWLAId = SteamNativeHandle.getNativeHandle(fileID);
			PublishedItemsManager.put(ship.type.publishedItemType, ship.getName(), desc, tags, -1, fileID, baseName);
		} else {
			failed = true;
			publishError = sr.name();
			needsWLA = false;
			needsWLAId = -1;
			System.err.println("Publishing item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsWLA_);
		}
		// Clearing the registration keeps later storage results from reaching this finished
		// process.
		SteamBackend.remoteStorageCallback = null;
	}

	@Override
	public void onUpdatePublishedFileResult(SteamPublishedFileID fileID, boolean needsWLA_, SteamResult sr) {
		if (sr == SteamResult.OK) {
			published = true;
			needsWLA = needsWLA_;
			PublishedItemsManager.put(ship.type.publishedItemType, doUpdate.title, desc, tags, doUpdate.modified, doUpdate.fileID, baseName);
		} else {
			failed = true;
			publishError = sr.name();
			needsWLA = false;
			System.err.println("Updating item failed: " + sr.name() + " " + sr.toString() + " " + sr.ordinal() + " wla " + needsWLA_);
		}
		SteamBackend.remoteStorageCallback = null;
	}
}
