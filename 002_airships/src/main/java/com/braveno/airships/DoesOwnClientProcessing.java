/*
 * Declares an empty interface that types implement only as a marker tag.
 */
package com.braveno.airships;

public interface DoesOwnClientProcessing {}
