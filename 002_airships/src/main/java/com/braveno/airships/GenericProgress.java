/*
 * Immutable progress snapshot with a done flag, a progress count against a total, and a
 * description.
 */
package com.braveno.airships;

public strictfp class GenericProgress {
	public final boolean done;
	public final int progress;
	public final int total;
	public final String desc;

	public GenericProgress(boolean done, int progress, int total, String desc) {
		this.done = done;
		this.progress = progress;
		this.total = total;
		this.desc = desc;
	}	
}
