/*
 * Stores a save as a directory of separately versioned JSON files and rewrites only the entries
 * that changed. The root index.gug names the current save ID. That ID's subdirectory holds one
 * "<version>_<id>.gug" file per entry, plus its own index.gug mapping each entry ID to its current
 * version. Callers construct the object, register a writer for every entry that should survive,
 * then call write(); any entry not registered since the last write is dropped and its file
 * deleted.
 */
package com.braveno.airships;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONStream;

public strictfp class IODirectory implements OutPipe, InPipe {
	public final File dirF;
	public final String saveID;
	private String oldID;
	/**
	 * Keyed by entry ID; being a TreeMap, the index and the packed output list entries in sorted
	 * ID order.
	 */
	private TreeMap<String, WriteEntry> entries = new TreeMap<String, WriteEntry>();
	/**
	 * When set, registering an entry with an unchanged version keeps the writer only so write()
	 * can compare fresh output against the stored file.
	 */
	public boolean debug = false;
	
	/**
	 * Gathers each entry's stored JSON into one object keyed by entry ID, reading every file from
	 * disk through read().
	 */
	public JSONObject toPackedJSON() throws IOException {
		JSONObject o = new JSONObject();
		for (WriteEntry e : entries.values()) {
			o.put(e.id, read(e.id));
		}
		return o;
	}
	
	/**
	 * hit means the entry was registered since the last write. currentVersion is the version on
	 * disk and newVersion is what write() will store. Entries loaded from an index start with hit
	 * false and no writer; newly registered ones start with currentVersion 0 and hit true.
	 */
	private static strictfp class WriteEntry {
		final String id;
		boolean hit;
		OutPipe.Writer writer;
		OutPipe.Writer debugWriter;
		int currentVersion;
		int newVersion;
		
		public WriteEntry(OutPipe.Writer writer, String id, int version) {
			this.writer = writer;
			this.id = id;
			this.newVersion = version;
			hit = true;
		}
		
		public WriteEntry(String id, int version) {
			this.id = id;
			this.currentVersion = version;
		}
	}
	
	/**
	 * Puts the whole tree under f, with file sizes, into the error report.
	 */
	private void reportCorruptedIODir(File f, Exception e) {
		StringBuilder sb = new StringBuilder();
		list(f, "", sb);
		AirshipGame.instance.reportError("Corrupted IO Dir at " + f.getAbsolutePath().replace("\\", "/") + "\n" + sb, e, null, false, true);
	}
	
	private void list(File f, String indent, StringBuilder sb) {
		sb.append(indent).append(f.isDirectory() ? "+ " : "- ").append(f.getName());
		if (f.isDirectory()) {
			sb.append("\n");
			for (File f2 : f.listFiles()) {
				list(f2, indent + "  ", sb);
			}
		} else {
			sb.append(" size ").append(FileUtils.sizeOf(f)).append("\n");
		}
	}
	
	public IODirectory(File dirF, String newID) throws IOException {
		this.dirF = dirF;
		JSONObject o = new JSONObject();
		// index.gug is tried before index2.gug. write() creates index2 first and only then
		// replaces index, so if it stops between the delete and the move, this fallback still
		// finds a header.
		File[] fs = new File[] { new File(dirF, "index.gug"), new File(dirF, "index2.gug") };
		for (File f : fs) {
			if (f.exists()) {
				try {
					o = (JSONObject) JSONStream.read(new ByteArrayInputStream(FileUtils.readFileToByteArray(f)));
					break;
				} catch (Exception e) {
					reportCorruptedIODir(dirF, e);
				}
			}
		}
		oldID = o.optString("id", null);
		// A null newID reopens the existing save. Otherwise files go under newID, and the old
		// subdirectory is removed on the next write.
		saveID = newID == null ? oldID : newID;
		
		if (saveID == null) {
			reportCorruptedIODir(dirF, null);
			throw new RuntimeException("Missing header file in " + dirF.getAbsolutePath().replace("\\", "/"));
		}
		
		// Per-save index: each key is an entry ID and each value its current version. If neither
		// file exists, entries stay empty.
		o = new JSONObject();
		fs = new File[] { new File(new File(dirF, saveID), "index.gug"), new File(new File(dirF, saveID), "index2.gug") };
		IOException readFail = null;
		for (File f : fs) {
			if (f.exists()) {
				try {
					o = (JSONObject) JSONStream.read(new ByteArrayInputStream(FileUtils.readFileToByteArray(f)));
					readFail = null;
					break;
				} catch (IOException e) {
					e.printStackTrace();
					readFail = e;
				}
			}
		}
		if (readFail != null) {
			reportCorruptedIODir(dirF, readFail);
			// A save under a new or the same ID writes every entry anew, so only opening to read fails.
			if (newID == null) { throw readFail; }
		}
		for (String key : o.keySet()) {
			entries.put(key, new WriteEntry(key, o.getInt(key)));
		}
	}
	
	/**
	 * Example: stored version 3, register version 4 sets newVersion 4 and the writer, so write()
	 * stores 4_id.gug and deletes 3_id.gug. Registering version 3 again only marks the entry as
	 * kept and writes nothing.
	 */
	public void register(OutPipe.Writer writer, String id, int version) {
		if (entries.containsKey(id)) {
			WriteEntry we = entries.get(id);
			we.hit = true;
			if (we.currentVersion != version) {
				we.newVersion = version;
				we.writer = writer;
			} else if (debug) {
				we.debugWriter = writer;
			}
		} else {
			entries.put(id, new WriteEntry(writer, id, version));
		}
	}
	
	/**
	 * Forces a rewrite by bumping the version, e.g. current 2 becomes 3; a new ID starts at 1.
	 */
	public void registerWithoutVersion(OutPipe.Writer writer, String id) {
		if (entries.containsKey(id)) {
			WriteEntry we = entries.get(id);
			we.hit = true;
			we.writer = writer;
			we.newVersion = we.currentVersion + 1;
		} else {
			entries.put(id, new WriteEntry(writer, id, 1));
		}
	}
	
	public void write() throws IOException {
		// Anything at this path that is not a directory is removed, so that entry files can be
		// created beneath it.
		if (!dirF.isDirectory()) {FileUtils.deleteQuietly(dirF); }
		ArrayList<File> toDelete = new ArrayList<File>();
		Iterator<WriteEntry> it = entries.values().iterator();
		while (it.hasNext()) {
			WriteEntry we = it.next();
			// Not registered since the last write: the entry's file is queued for deletion and the
			// entry is forgotten.
			if (!we.hit) {
				toDelete.add(new File(new File(dirF, saveID), we.currentVersion + "_" + we.id + ".gug"));
				it.remove();
			} else if (we.writer != null) {
				JSONObject o = we.writer.write(we.id);
				// For an entry new since construction, currentVersion is 0, so a nonexistent 0_
				// file is queued and deleteQuietly ignores it.
				if (we.currentVersion != we.newVersion) {
					toDelete.add(new File(new File(dirF, saveID), we.currentVersion + "_" + we.id + ".gug"));
				}
				File f = new File(new File(dirF, saveID), we.newVersion + "_" + we.id + ".gug");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				JSONStream.toStream(o, bos);
				FileUtils.writeByteArrayToFile(f, bos.toByteArray());
				// Resetting hit and writer means the next write() drops this entry unless it is
				// registered again.
				we.currentVersion = we.newVersion;
				we.hit = false;
				we.writer = null;
			} else if (we.debugWriter != null) {
				JSONObject o = we.debugWriter.write(we.id);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				JSONStream.toStream(o, bos);
				byte[] data = bos.toByteArray();
				File f = new File(new File(dirF, saveID), we.currentVersion + "_" + we.id + ".gug");
				byte[] data2 = FileUtils.readFileToByteArray(f);
				if (!Arrays.equals(data, data2)) {
					System.err.println("MISMATCH AT " + we.id + " " + we.currentVersion);
					System.out.println("MISMATCH AT " + we.id + " " + we.currentVersion);
					JSONObject o2 = (JSONObject) JSONStream.read(new ByteArrayInputStream(data2));
					String s1 = o.toString(4);
					String s2 = o2.toString(4);
					AirshipGame.instance.reportError("MISMATCH AT " + we.id + " " + we.currentVersion, null, s1 + "\n\n---\n\n" + s2, false, true);
					debug = false;
					System.out.println(s1);
					System.out.println("---");
					System.out.println(s2);
					System.out.println("---");
					String[] l1 = s1.split("\n");
					String[] l2 = s2.split("\n");
					for (int i = 0; i < l1.length && i < l2.length; i++) {
						if (!l1[i].equals(l2[i])) {
							System.out.println(i);
							System.out.println(l1[i]);
							System.out.println(l2[i]);
							System.out.println("");
							break;
						}
					}
				}
				we.debugWriter = null;
			}
		}
		// The index is written only after all entry files, and old versions are deleted only after
		// it replaces index.gug, so the stored index keeps naming files that still exist.
		JSONObject o = new JSONObject();
		for (WriteEntry we : entries.values()) {
			o.put(we.id, we.currentVersion);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JSONStream.toStream(o, bos);
		FileUtils.writeByteArrayToFile(new File(new File(dirF, saveID), "index2.gug"), bos.toByteArray());
		FileUtils.deleteQuietly(new File(new File(dirF, saveID), "index.gug"));
		FileUtils.moveFile(new File(new File(dirF, saveID), "index2.gug"), new File(new File(dirF, saveID), "index.gug"));
		for (File f : toDelete) {
			FileUtils.deleteQuietly(f);
		}
		// On a changed save ID, the root header is rewritten to name the new subdirectory with the
		// same write-then-replace order, and the old subdirectory is deleted. A first save writes
		// index.gug directly.
		if (!saveID.equals(oldID)) {
			bos = new ByteArrayOutputStream();
			JSONStream.toStream(new JSONObject().put("version", 1).put("id", saveID), bos);
			FileUtils.writeByteArrayToFile(new File(dirF, oldID == null ? "index.gug" : "index2.gug"), bos.toByteArray());
			if (oldID != null) {
				FileUtils.deleteQuietly(new File(dirF, "index.gug"));
				FileUtils.moveFile(new File(dirF, "index2.gug"), new File(dirF, "index.gug"));
				FileUtils.deleteDirectory(new File(dirF, oldID));
			}
			oldID = saveID;
		}
		// Updates the directory's modification time.
		FileUtils.touch(dirF);
	}
	
	/**
	 * Reads the file for the entry's current version; an unknown ID is logged and throws
	 * IOException.
	 */
	public JSONObject read(String id) throws IOException {
		if (!entries.containsKey(id)) {
			System.err.println(id + " not found");
			throw new IOException(id + " not found");
		}
		return (JSONObject) JSONStream.read(new ByteArrayInputStream(FileUtils.readFileToByteArray(new File(new File(dirF, saveID), entries.get(id).currentVersion + "_" + id + ".gug"))));
	}
}
