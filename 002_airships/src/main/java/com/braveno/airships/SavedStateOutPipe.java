/*
 * Tracks named JSON sections of a saved state and rebuilds only the ones that changed. Callers
 * register each section with a writer, then compileAndGetHash runs the writers of new or changed
 * sections, hashes their JSON and folds all section hashes into one value. A section registered
 * again with the same version keeps its cached JSON and hash. A section not registered since the
 * previous compile is dropped. toJSON then packs every cached section under its id.
 */
package com.braveno.airships;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;
import org.json.JSONStream;

public strictfp class SavedStateOutPipe implements OutPipe {
	/**
	 * A hit entry was registered since the last compile. A non-null toWrite means the cached JSON
	 * is stale and must be regenerated on the next compile.
	 */
	public static strictfp class HashEntry {
		final String id;
		final int version;
		int hash;
		OutPipe.Writer toWrite;
		boolean hit;
		JSONObject o;

		public HashEntry(String id, int version, OutPipe.Writer toWrite) {
			this.id = id;
			this.version = version;
			this.hash = 0;
			this.o = null;
			this.toWrite = toWrite;
			this.hit = true;
		}
	}

	public final TreeMap<String, HashEntry> entries = new TreeMap<String, HashEntry>();

	public SavedStateOutPipe() {}

	/**
	 * putAll copies references, so both pipes share the same HashEntry objects and a compile on
	 * one updates the cached JSON the other sees.
	 */
	public SavedStateOutPipe(SavedStateOutPipe prev) {
		entries.putAll(prev.entries);
	}

	@Override
	public void register(Writer writer, String id, int version) {
		HashEntry he = entries.get(id);
		// Same id and version means the cached JSON and hash are reused, so only the hit flag is
		// set.
		if (he != null && he.version == version) {
			he.hit = true;
		} else {
			entries.put(id, new HashEntry(id, version, writer));
		}
	}

	@Override
	public void registerWithoutVersion(Writer writer, String id) {
		HashEntry he = entries.get(id);
		// The version is bumped on every call, so the section is always rewritten and rehashed on
		// the next compile.
		entries.put(id, new HashEntry(id, he == null ? 1 : he.version + 1, writer));
	}

	/** Drops entries not registered since the last call, hashes everything and returns the resulting hash. */
	public int compileAndGetHash() {
		int h = 0;
		Iterator<HashEntry> it = entries.values().iterator();
		while (it.hasNext()) {
			HashEntry he = it.next();
			if (!he.hit) {
				it.remove();
				continue;
			}
			if (he.toWrite != null) {
				long start_ru = System.currentTimeMillis();
				he.o = he.toWrite.write(he.id);
				long end_ru = System.currentTimeMillis();
				PerfStats.syncTimes.put("write " + he.id, end_ru - start_ru);
				he.hash = JSONStream.streamHash(he.o);
				PerfStats.syncTimes.put("hash " + he.id, System.currentTimeMillis() - end_ru);
				he.toWrite = null;
			}
			// Clearing hit means the entry is removed at the next compile unless it is registered
			// again before then.
			he.hit = false;
			// TreeMap iterates in id order, so the result is stable. For example, hashes 3 then 5
			// give 0*17+3 = 3, then 3*17+5 = 56.
			h = h * 17;
			h += he.hash;
		}
		return h;
	}

	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		o.put("storageType", "packedJSON").put("storageVersion", 1);
		for (HashEntry he : entries.values()) {
			o.put(he.id, he.o);
		}
		return o;
	}

	public static JSONObject toJSON(CampaignWorld cw) {
		final SavedStateOutPipe op = new SavedStateOutPipe();
		// The world's sections are registered on op while the world JSON is built; the world
		// itself is then added as an always-rewritten section.
		final JSONObject o = cw.toJSON(op);
		op.registerWithoutVersion(new Writer() {
			@Override
			public JSONObject write(String id) {
				return o;
			}
		}, "world");
		op.compileAndGetHash();
		return op.toJSON();
	}
}
