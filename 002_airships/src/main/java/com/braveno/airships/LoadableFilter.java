/*
 * Keeps a file listed unless its ship info marks it unloadable; files without info are kept.
 */
package com.braveno.airships;

public strictfp class LoadableFilter implements FileScreen.Filter {
	public final ShipHelperWidget shw;

	public LoadableFilter(ShipHelperWidget shw) {
		this.shw = shw;
	}
	
	@Override
	public boolean retain(String filename) {
		ShipHelperWidget.ShipInfo si = shw.getInfo(filename);
		return si == null || si.loadable;
	}
}
