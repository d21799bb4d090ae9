// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** The hook rectangles of one frame, in registration order (later = on top). */
public class Hooks {
	public final List<Utils.Pair<Rect, Hook>> list = new ArrayList<>();

	public Hooks() {}

	public void add(Rect r, Hook h) {
		list.add(new Utils.Pair<>(r, h));
	}

	/**
	 * Runs the hooks for one input step: all HOVER hooks under the cursor, in registration order;
	 * then, for each click (button 1 or 2), only the topmost hook of that click type containing it.
	 * Works on a copy, so hooks may clear or change the list.
	 */
	void dispatch(Input in, Pt cursor, List<Input.Click> clicks) {
		List<Utils.Pair<Rect, Hook>> snapshot = new ArrayList<>(list);
		if (cursor != null) {
			for (Utils.Pair<Rect, Hook> p : snapshot) {
				if (p.b.ofType(Hook.Type.HOVER) && p.a.contains(cursor.x, cursor.y)) {
					p.b.run(in, new Pt(cursor.x - p.a.x, cursor.y - p.a.y), Hook.Type.HOVER);
				}
			}
		}
		for (Input.Click c : clicks) {
			Hook.Type t = c.button == 1 ? Hook.Type.MOUSE_1_CLICKED : c.button == 2 ? Hook.Type.MOUSE_2_CLICKED : null;
			if (t == null) { continue; }
			for (int i = snapshot.size() - 1; i >= 0; i--) {
				Utils.Pair<Rect, Hook> p = snapshot.get(i);
				if (p.b.ofType(t) && p.a.contains(c.pt.x, c.pt.y)) {
					p.b.run(in, new Pt(c.pt.x - p.a.x, c.pt.y - p.a.y), t);
					break;
				}
			}
		}
	}
}
