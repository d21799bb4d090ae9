package com.braveno.airships;

/**
 * How the variants of a module, decal or armour type follow each other in the editor: in a plain
 * list, or as rotations, whose order runs backwards when the piece is mirrored.
 */
public strictfp enum VariantType {
	LIST(false), ROTATION(true);

	public final boolean reverseIterationOrderIfFlipped;

	VariantType(boolean reverseIterationOrderIfFlipped) {
		this.reverseIterationOrderIfFlipped = reverseIterationOrderIfFlipped;
	}
}
