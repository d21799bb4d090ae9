/*
 * One class serves both history buttons: the redo flag picks the Y or Z hotkey, the label and
 * which step runs. The button shows only while a ship is being edited.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public class UndoRedoButton extends UniScreen.Button {
	public final boolean redo;
	
	public UndoRedoButton(boolean redo) {
		this.redo = redo;
	}
	
	@Override
	public boolean visible(UniScreen us) {
		return us.intent instanceof EditShipIntent;
	}
	
	@Override
	public String hotkey(UniScreen us) {
		return redo ? "Y" : "Z";
	}

	@Override
	public String text(UniScreen us) {
		return redo ? Lang._t("redo") : Lang._t("undo");
	}

	@Override
	public void click(Input in, UniScreen us) {
		// Re-checking enabled makes a hotkey press do nothing when no step is available. It also
		// does nothing when the intent is not a ship edit, which guards the casts below.
		if (!enabled(us)) { return; }
		if (redo) {
			((EditShipIntent) us.intent).redo(us);
		} else {
			((EditShipIntent) us.intent).undo(us);
		}
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		if (!(us.intent instanceof EditShipIntent)) { return false; }
		if (redo) {
			return ((EditShipIntent) us.intent).canRedo();
		} else {
			return ((EditShipIntent) us.intent).canUndo();
		}
	}
}
