/*
 * Toggle button in the ship editor that arms or clears a replacement source stored on the
 * EditPalettePanel. A source comes from the active placement tool or, for modules and decals, from
 * a single selected item. A click stores the first source it finds, checking module, armour, paint
 * and decal in that order. The button counts as selected while any of the four panel fields is
 * set, and clicking it then clears all four. Its label names the stored source.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public class ReplaceButton extends UniScreen.Button {
    @Override public boolean visible(UniScreen us) {
        // The button stays visible while a replacement is armed, even when no source can be
        // derived any more, so it can always be switched off.
        return us.intent instanceof EditShipIntent && (selected(us) || (srcModuleType(us) != null) || (srcArmourType(us) != null) || (srcPaintType(us) != null) || (srcDecalType(us) != null));
    }
    
    @Override public String text(UniScreen us) {
        EditPalettePanel epp = us.panel(EditPalettePanel.class);
        
        // These checks run in the same module, armour, paint, decal order that click uses to set a
        // field.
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
    
    private ModuleType srcModuleType(UniScreen us) {
        if (!(us.intent instanceof EditShipIntent)) { return null; }
        // A module placement tool takes priority over the selection. Otherwise exactly one module
        // must be selected: with two selected and no tool, this returns null.
        if (us.tool instanceof PlaceModuleTool) {
            return ((PlaceModuleTool) us.tool).mt;
        }
        if (((EditShipIntent) us.intent).selectedModules.size() == 1) {
            return ((EditShipIntent) us.intent).selectedModules.iterator().next().type;
        }
        return null;
    }
    
    private ArmourType srcArmourType(UniScreen us) {
        if (!(us.intent instanceof EditShipIntent)) { return null; }
        if (us.tool instanceof PlaceArmourTool) {
            return ((PlaceArmourTool) us.tool).at;
        }
        return null;
    }
    
    private PaintType srcPaintType(UniScreen us) {
        if (!(us.intent instanceof EditShipIntent)) { return null; }
        if (us.tool instanceof PaintArmourTool) {
            return ((PaintArmourTool) us.tool).pt;
        }
        return null;
    }
    
    private DecalType srcDecalType(UniScreen us) {
        if (!(us.intent instanceof EditShipIntent)) { return null; }
        if (us.tool instanceof PlaceDecalTool) {
            return ((PlaceDecalTool) us.tool).dt;
        }
        // As with modules, the decal tool wins, and otherwise exactly one selected decal is
        // needed.
        if (((EditShipIntent) us.intent).selectedDecals.size() == 1) {
            return ((EditShipIntent) us.intent).selectedDecals.iterator().next().type;
        }
        return null;
    }

    @Override public void click(Input in, UniScreen us) {
        EditPalettePanel epp = us.panel(EditPalettePanel.class);
        // Selected means some source is set, so this branch turns the toggle off. Otherwise only
        // the first non-null source is stored, and the other fields are left as they are.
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

    @Override public String hotkey(UniScreen us) { return "SLASH"; }
    @Override public boolean isToggle() { return true; }

    @Override public boolean selected(UniScreen us) {
        EditPalettePanel epp = us.panel(EditPalettePanel.class);
        return (epp.replaceModuleSrc != null) || (epp.replaceArmourSrc != null) || (epp.replacePaintSrc != null) || (epp.replaceDecalSrc != null);
    }
}
