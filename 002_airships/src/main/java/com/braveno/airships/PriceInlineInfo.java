/*
 * Supplies file-list text for ship files: a price column six wide and a readable display name for
 * each path.
 */
package com.braveno.airships;

import java.util.List;

public strictfp class PriceInlineInfo implements FileScreen.InlineInfo {
  private final ShipHelperWidget shw;
  private final Airship refittingFrom;
  
  public PriceInlineInfo(ShipHelperWidget shw, Airship refittingFrom) {
    this.shw = shw;
    this.refittingFrom = refittingFrom;
  }
  
  @Override
  public int width() { return 6; }

  /**
   * Shows refitCost when refitting, cost otherwise, and an empty string for unknown or unloadable
   * files.
   */
  @Override
  public String info(String filename) {
    ShipHelperWidget.ShipInfo si = shw.getInfo(filename);
    if (si == null || !si.loadable) { return ""; }
    if (refittingFrom == null) {
      return "$" + si.cost;
    } else {
      return "$" + si.refitCost;
    }
  }

  @Override
  public String displayName(String path) {
    List<String> pathBits = FileScreen.splitPath(path);
    String base = pathBits.get(0);
    String name = pathBits.get(pathBits.size() - 1);
    if (name.endsWith(".json")) { name = name.substring(0, name.length() - ".json".length()); }
    if (path.equals("Steam:")) { return "Steam"; }
    // Split with limit 3 keeps later dashes, so "a-b-c-d" shows as "c-d".
    if (path.startsWith("Steam:")) { return name.split("-", 3)[2]; }
    // A single segment containing ':' is treated as a mod root. Its id is the segment minus its
    // last character, and the mod's name is shown when the mod is known.
    if (base.contains(":") && pathBits.size() == 1) {
      String modID = base.substring(0, base.length() - 1);
      Mod m = Mod.getById(modID);
      return m == null ? modID : m.getName();
    } else {
      PublishedItemsManager.Entry e = PublishedItemsManager.get(shw.st.publishedItemType, path.split("[.]json")[0]);
      if (e != null) {
        return name + " [65c0f9]" + Lang._t("Published");
      }
      return name;
    }
  }
  
}
