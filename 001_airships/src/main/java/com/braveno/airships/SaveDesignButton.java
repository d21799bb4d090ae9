/*
 * Editor button that saves the ship being edited as a design file; challenge editing is excluded.
 * A click builds a ShipHelperWidget and a construction backend for the ship's type, then opens a
 * FileScreen in save mode. SaveShipMission decides what happens when a file is chosen or the
 * dialog is cancelled.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

public strictfp class SaveDesignButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        return us.intent instanceof SingleShipIntent && !(us.intent instanceof ChallengeEditShipIntent);
    }
    
    @Override public String text(UniScreen us) {
        return Lang._t("Save_design");
    }

    @Override public void click(Input in, UniScreen us) {
        // The helper is built with the best coat of arms, the standard tech bonuses and zero for
        // both trailing numbers. The same instance is passed to the mission, so its cache can be
        // cleared after saving.
        ShipHelperWidget shw = ShipHelperWidget.get(
                ((SingleShipIntent) us.intent).type(us),
                us.g.getBestCOA(),
                Tech.getStandardBonuses(),
                null,
                0,
                0
        );
        ConstructionBackend cbe = ShipEditorUtils.shipsList(((SingleShipIntent) us.intent).type(us), shw);
        us.g.s = new FileScreen(cbe, new SaveShipMission(us.g, us, cbe, shw), shw, new PriceInlineInfo(shw, null), ((SingleShipIntent) us.intent).type(us).name());
    }

    @Override public String hotkey(UniScreen us) { return "V"; }

    
    private static strictfp class SaveShipMission implements FileScreen.Mission {
        private final AirshipGame g;
        private final UniScreen us;
        private final ConstructionBackend backend;
        private final ShipHelperWidget shw;
        
        public SaveShipMission(AirshipGame g, UniScreen us, ConstructionBackend backend, ShipHelperWidget shw) {
            this.g = g;
            this.us = us;
            this.backend = backend;
            this.shw = shw;
        }
        
        @Override public FileScreen.Mode mode() { return FileScreen.Mode.SAVE; }
        @Override public String text() { return Lang._t("Save_"); }
        @Override public String fileSelectionText() { return Lang._t("Save"); }
        @Override public String initialInput() { return AGame.makeFileSafe(ship().getName()); }
        
        private Airship ship() {
            return ((SingleShipIntent) us.intent).getShip(us);
        }
        
        @Override public void fileSelected(String path) {
            // The editor screen is restored before writing, so it comes back whether the save
            // succeeds or fails.
            g.s = us;
            try {
                // The name is taken from the chosen path before the ship is serialised, so the
                // saved JSON carries it.
                ship().setName(FileScreen.getDefaultDisplayName(path, backend));
                FileUtils.write(backend.getFile(FileScreen.splitPath(path)), ship().toJSON(null).toString(4), "UTF-8");
                shw.clearCacheFor(FileScreen.splitPath(path));
                ((SingleShipIntent) us.intent).justSaved(us);
                Analytics.shipSave(ship().type);
            } catch (Exception e) {
                long space = -1;
                try {
                    // Free space in kilobytes, probed with a 3000 ms timeout; it stays -1 if the
                    // probe fails.
                    space = FileSystemUtils.freeSpaceKb(backend.getFile(FileScreen.splitPath(path)).getAbsolutePath(), 3000);
                } catch (Exception e1) {}
                // With less than 10 * 1024 KB (10 MB) free, a disk space message is shown;
                // otherwise the original exception is reported.
                if (space != -1 && space < 10 * 1024) {
                    g.showError(Lang._t("Insufficient_space_on_disk"));
                } else {
                    g.reportError(Lang._t("Unable_to_save_ship_or_building"), e, null, false);
                }
            }
        }
        
        @Override public void cancelled() { g.s = us; }
    }
}
