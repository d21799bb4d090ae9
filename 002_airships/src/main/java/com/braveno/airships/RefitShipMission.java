/*
 * File-picker mission that loads a saved ship design and hands it to the strategic screen as the
 * replacement for an existing ship in a city. The file screen calls fileSelected or cancelled, and
 * both first return the game to the strategic screen. A selected file is then read as UTF-8 JSON
 * through the construction backend and passed to ss.rebuild.
 */
package com.braveno.airships;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public strictfp class RefitShipMission implements FileScreen.Mission {
  private final AirshipGame g;
  private final StrategicScreen ss;
  private final Airship original;
  private final ConstructionBackend backend;
  private final City c;
  
  public RefitShipMission(AirshipGame g, StrategicScreen ss, Airship original, City c, ConstructionBackend backend) {
    this.g = g;
    this.ss = ss;
    this.original = original;
    this.backend = backend;
    this.c = c;
  }

  public FileScreen.Mode mode() {
    return FileScreen.Mode.OPEN;
  }

  public String text() {
    return Lang._t("Select_ship_design_to_build");
  }

  public String fileSelectionText() {
    return Lang._t("Refit");
  }

  public String initialInput() {
    return "";
  }

  public void fileSelected(String path) {
    // Switching back before loading means a load error is reported while the strategic screen is
    // current, not the file picker.
    g.s = ss;
    try {
      JSONObject ao = new JSONObject(FileUtils.readFileToString(backend.getFile(FileScreen.splitPath(path)), "UTF-8"));
      Airship a = new Airship(ao, true);
      a.setFlipped(true, null);
      ss.rebuild(
        c,
        original,
        a,
        true
      );
    } catch (Loadable.NotFoundException e) {
      g.showError(e.getMessage());
    } catch (Exception e) {
      g.reportError(Lang._t("Unable_to_load_ship_or_building"), e, null, false);
    }
  }

  public void cancelled() {
    g.s = ss;
  }
}
