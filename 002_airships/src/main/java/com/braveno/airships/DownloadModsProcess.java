/*
 * Installs a list of published mods, one per tick, and reports progress for the caller to show.
 * Each step reads the item's bytes from the Steam backend and unzips them into a temporary folder.
 * It then moves the first subfolder holding an info.json into the mods directory, replacing any
 * folder of the same name.
 */
package com.braveno.airships;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public strictfp class DownloadModsProcess {
	public static strictfp class Progress {
		public final boolean done;
		public final int progress;
		public final int total;
		public final String desc;

		public Progress(boolean done, int progress, int total, String desc) {
			this.done = done;
			this.progress = progress;
			this.total = total;
			this.desc = desc;
		}

	}
	
	private final ArrayList<PublishedItemsManager.Entry> entries;
	public String errors = "";

	public DownloadModsProcess(ArrayList<PublishedItemsManager.Entry> entries) {
		this.entries = entries;
	}
	
	private boolean inited = false;
	private int dlIndex = 0;
	
	/**
	 * The first call only reports the first title and downloads nothing, so that title can be
	 * shown before the blocking read. Each later call handles one entry and returns the next
	 * title, or the done state once dlIndex reaches the end.
	 */
	public Progress tick() {
		if (!inited) {
			inited = true;
			return new Progress(false, 0, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
		}
		if (dlIndex < entries.size()) {
			PublishedItemsManager.Entry e = entries.get(dlIndex);
			File tmpDir = new File(new File(new File(AGame.getGameDirectory(), "steam"), "tmp"), e.fileName);
			System.out.println(e.fileName);
			try {
				byte[] data = SteamBackend.readFile(e.fileName);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				AGame.deleteDir(tmpDir);
				System.out.println("data len=" + data.length);

				ZipUtils.unzip(bis, tmpDir);
				
				System.out.println("unzipped");
				
				// Move the first unpacked folder that contains an info.json into the mods directory.
				boolean moved = false;
				for (File subDir : tmpDir.listFiles()) {
					System.out.println("subDir " + subDir);
					if (subDir.isDirectory() && new File(subDir, "info.json").exists()) {
						File target = new File(new File(AGame.getGameDirectory(), "mods"), subDir.getName());
						if (target.exists()) {
							FileUtils.deleteDirectory(target);
						}
						FileUtils.moveDirectory(subDir, target);
						moved = true;
						break;
					}
				}
				
				System.out.println("moved=" + moved);
			} catch (Exception ex) {
				System.out.println("failed");
				ex.printStackTrace();
				errors += Lang._t("Cannot_download_x", e.title) + ": " + ex.getMessage() + "\n";
			} finally {
				// The temporary folder is cleared whether the entry succeeded or not.
				AGame.deleteDir(tmpDir);
			}
			dlIndex++;
			if (dlIndex < entries.size()) {
				return new Progress(false, dlIndex, entries.size(), Lang._t("Downloading_x", entries.get(dlIndex).title));
			}
		}
		return new Progress(true, entries.size(), entries.size(), Lang._t("Done"));
	}
}
