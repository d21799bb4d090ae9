/*
 * Filters file names for a FileScreen, keeping only those whose ship info from the widget exists
 * and is both loadable and buildable.
 */
package com.braveno.airships;

public strictfp class BuildableFilter implements FileScreen.Filter {
    public final ShipHelperWidget shw;

    public BuildableFilter(ShipHelperWidget shw) {
        this.shw = shw;
    }
    
    @Override
    public boolean retain(String filename) {
        ShipHelperWidget.ShipInfo si = shw.getInfo(filename);
        return si != null && si.loadable && si.buildable;
    }
}
