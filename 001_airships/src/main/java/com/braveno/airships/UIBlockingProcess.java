/*
 * A Runnable that also exposes a status string and two hook methods.
 */
package com.braveno.airships;

public interface UIBlockingProcess extends Runnable {
	public String getStatus();
	public void postRunOnMainThread();
	public void failedDueToDeadlock();
}
