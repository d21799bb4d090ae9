package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/** A kind of paint for armour and modules. */
public strictfp enum PaintType {
	;

	public long name;

	public String getName() {
		throw new UnsupportedOperationException("missing: ship");
	}

	public PaintType getPaintType(Object obj) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public Clr getTint(Object obj) {
		throw new UnsupportedOperationException("missing: ship");
	}
}
