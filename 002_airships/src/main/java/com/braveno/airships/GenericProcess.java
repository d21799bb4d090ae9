/*
 * A task driven by repeated tick calls, each returning a GenericProgress.
 */
package com.braveno.airships;

public interface GenericProcess {
	GenericProgress tick();
}
