/*
 * Holds one tutorial prompt: its text, its button labels, whether combat pauses while it shows,
 * and which parts of the UI to highlight. Each chainable method sets one flag or stores one target
 * and returns the same object. A message is built by chaining these calls on the constructor's
 * result. Nothing in this class reads the flags back.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;

import java.util.ArrayList;
import java.util.Arrays;

public strictfp class TutorialMessage {
	public String text;
	public ArrayList<String> buttons = new ArrayList<String>();
	/**
	 * Defaults to true; only dontPauseCombat clears it.
	 */
	public boolean pauseCombat = true;
	public ModuleType highlightModule;
	public boolean highlightMoveButton;
	public boolean highlightBoardButton;
	public boolean highlightBudget;
	public boolean highlightCrewInfo;
	public EditMode highlightEditMode;
	public boolean highlightRemoveButton;
	public Pt highlightMovePosition;
	public boolean highlightMoveFlip;
	public boolean highlightServiceCeiling;
	public boolean highlightSpeed;
	public boolean highlightCoal;
	public boolean highlightAmmo;
	public boolean highlightWater;
	public boolean highlightRepairSupplies;
	
	public TutorialMessage highlightServiceCeiling() {
		highlightServiceCeiling = true;
		return this;
	}
	
	public TutorialMessage highlightSpeed() {
		highlightSpeed = true;
		return this;
	}
	
	public TutorialMessage highlightCoal() {
		highlightCoal = true;
		return this;
	}
	
	public TutorialMessage highlightAmmo() {
		highlightAmmo = true;
		return this;
	}
	
	public TutorialMessage highlightWater() {
		highlightWater = true;
		return this;
	}
	
	public TutorialMessage highlightRepairSupplies() {
		highlightRepairSupplies = true;
		return this;
	}
	
	/**
	 * The varargs labels are appended in the order given; calling with text alone leaves buttons
	 * empty.
	 */
	public TutorialMessage(String text, String... buttons) {
		this.text = text;
		this.buttons.addAll(Arrays.asList(buttons));
	}

	public TutorialMessage dontPauseCombat() {
		pauseCombat = false;
		return this;
	}
	
	/**
	 * Stores one module type; a later call replaces it rather than adding a second highlight.
	 */
	public TutorialMessage highlightModule(ModuleType highlightModule) {
		this.highlightModule = highlightModule;
		return this;
	}
	
	public TutorialMessage highlightBudget() {
		highlightBudget = true;
		return this;
	}
	
	public TutorialMessage highlightCrewInfo() {
		highlightCrewInfo = true;
		return this;
	}
	
	public TutorialMessage highlightMoveButton() {
		highlightMoveButton = true;
		return this;
	}
	
	public TutorialMessage highlightBoardButton() {
		highlightBoardButton = true;
		return this;
	}
	
	public TutorialMessage highlightEditMode(EditMode highlightEditMode) {
		this.highlightEditMode = highlightEditMode;
		return this;
	}
	
	public TutorialMessage highlightRemoveButton() {
		highlightRemoveButton = true;
		return this;
	}
	
	/**
	 * Sets the target point and the flip flag together, so a later call replaces both.
	 */
	public TutorialMessage highlightMoveTo(Pt highlightMovePosition, boolean highlightMoveFlip) {
		this.highlightMovePosition = highlightMovePosition;
		this.highlightMoveFlip = highlightMoveFlip;
		return this;
	}
}
