/*
 * Runnable work that also reports a status and has main-thread and deadlock-failure hooks.
 */
package com.braveno.airships;

public interface UIBlockingProcess extends Runnable {
	String getStatus();

	void postRunOnMainThread();

	void failedDueToDeadlock();
}
