/*
 * Base confirm dialog that shows fixed text with a translated OK label and a null cancel label.
 * Subclasses supply ok(), and cancel does nothing.
 */
package com.braveno.airships;

public abstract strictfp class MessageDialog implements ConfirmDialog {
	public final String text;
	public MessageDialog(String text) { this.text = text; }
	public String text() { return text; }
	public String okText() { return Lang._t("OK"); }
	public String cancelText() { return null; }
	public abstract void ok(UniScreen us);
	public void cancel(UniScreen us) {
		// This space intentionally left blank.
	}
}
