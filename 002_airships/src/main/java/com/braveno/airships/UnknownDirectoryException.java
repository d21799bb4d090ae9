/*
 * Unchecked exception that keeps the unresolved path segments and builds its message from the
 * joined path.
 */
package com.braveno.airships;

import java.util.List;

public strictfp class UnknownDirectoryException extends RuntimeException {
	public List<String> dirPath;
	
	public UnknownDirectoryException(List<String> dirPath) {
		super("Unknown directory " + FileScreen.joinPath(dirPath) + ".");
		this.dirPath = dirPath;
	}
}
