package com.braveno.airships;

/** Editor screen mode that shows the editor off. */
public strictfp class EditorAttractIntent {
	public int typeToAdd;
}
