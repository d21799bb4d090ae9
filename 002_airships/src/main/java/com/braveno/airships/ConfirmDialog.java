/*
 * Contract for a confirm dialog: its three texts and its OK and cancel actions.
 */
package com.braveno.airships;

public interface ConfirmDialog {
	public String text();
	public String okText();
	public String cancelText();
	public void ok(UniScreen us);
	public void cancel(UniScreen us);
}
