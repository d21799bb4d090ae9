/*
 * Unchecked exception for load failures, with an optional underlying cause.
 */
package com.braveno.airships;

public strictfp class UnableToLoadException extends RuntimeException {
	public UnableToLoadException(String s) { super(s); }
	public UnableToLoadException(String s, Throwable e) { super(s, e); }
}
