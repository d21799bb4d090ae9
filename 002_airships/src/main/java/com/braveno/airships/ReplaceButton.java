/*
 * Toggle button in the ship editor that picks a module, armour, paint or decal type as the source
 * for a replace, stored in EditPalettePanel. The source comes from the active placement tool or,
 * for modules and decals, a single selected item. Clicking again while any source is set clears
 * all four.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public class ReplaceButton extends UniScreen.Button {
  @Override
  public boolean visible(UniScreen us) {
    // Visible while a replace is active or while some source type can be taken, so an active
    // replace can always be switched off.
    return us.intent instanceof EditShipIntent && (selected(us) || srcModuleType(us) != null || srcArmourType(us) != null || srcPaintType(us) != null || srcDecalType(us) != null);
  }
  
  @Override
  public String text(UniScreen us) {
    EditPalettePanel epp = us.panel(EditPalettePanel.class);
    // The label names the first source that is set, checked in the order module, armour, paint,
    // decal.
    if (epp.replaceModuleSrc != null) {
      return Lang._t("Replace_x", epp.replaceModuleSrc.getName());
    }
    if (epp.replaceArmourSrc != null) {
      return Lang._t("Replace_x", epp.replaceArmourSrc.getName());
    }
    if (epp.replacePaintSrc != null) {
      return Lang._t("Replace_x", epp.replacePaintSrc.getName());
    }
    if (epp.replaceDecalSrc != null) {  
      return Lang._t("Replace_x", epp.replaceDecalSrc.getName());
    }
    return Lang._t("Replace_");
  }
  
  /**
   * The placement tool wins over the selection; a selection counts only when exactly one module is
   * selected, so two selected modules yield null.
   */
  private ModuleType srcModuleType(UniScreen us) {
    if (us.intent instanceof EditShipIntent) {
      if (us.tool instanceof PlaceModuleTool) {
        return ((PlaceModuleTool) us.tool).mt;
      }
      if (((EditShipIntent) us.intent).selectedModules.size() == 1) {
        return ((EditShipIntent) us.intent).selectedModules.iterator().next().type;
      }
    }
    return null;
  }
  
  private ArmourType srcArmourType(UniScreen us) {
    if (us.intent instanceof EditShipIntent && us.tool instanceof PlaceArmourTool) {
      return ((PlaceArmourTool) us.tool).at;
    }
    return null;
  }
  
  private PaintType srcPaintType(UniScreen us) {
    if (us.intent instanceof EditShipIntent && us.tool instanceof PaintArmourTool) {
      return ((PaintArmourTool) us.tool).pt;
    }
    return null;
  }
  
  private DecalType srcDecalType(UniScreen us) {
    if (us.intent instanceof EditShipIntent) {
      if (us.tool instanceof PlaceDecalTool) {
        return ((PlaceDecalTool) us.tool).dt;
      }
      if (((EditShipIntent) us.intent).selectedDecals.size() == 1) {
        return ((EditShipIntent) us.intent).selectedDecals.iterator().next().type;
      }
    }
    return null;
  }
  
  @Override
  public void click(Input in, UniScreen us) {
    EditPalettePanel epp = us.panel(EditPalettePanel.class);
    if (selected(us)) {
      epp.replaceModuleSrc = null;
      epp.replaceArmourSrc = null;
      epp.replacePaintSrc = null;
      epp.replaceDecalSrc = null;
    } else if (srcModuleType(us) != null) {
      epp.replaceModuleSrc = srcModuleType(us);
    } else if (srcArmourType(us) != null) {
      epp.replaceArmourSrc = srcArmourType(us);
    } else if (srcPaintType(us) != null) {
      epp.replacePaintSrc = srcPaintType(us);
    } else if (srcDecalType(us) != null) {
      epp.replaceDecalSrc = srcDecalType(us);
    }
  }

  @Override
  public String hotkey(UniScreen us) {
    return "SLASH";
  }
  
  @Override
  public boolean isToggle() {
    return true;
  }
  
  /**
   * Selected means any of the four sources is set, which is also what makes the next click clear
   * them.
   */
  @Override
  public boolean selected(UniScreen us) {
    EditPalettePanel epp = us.panel(EditPalettePanel.class);
    return epp.replaceModuleSrc != null || epp.replaceArmourSrc != null || epp.replacePaintSrc != null || epp.replaceDecalSrc != null;
  }
}
