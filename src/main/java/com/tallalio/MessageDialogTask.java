/*
 * Holds the text, button labels and optional URL for a message dialog and, when run on the main
 * thread, builds and shows it. The positive button defaults to "OK" and hands clicks to
 * DialogUrlListener, which reads this task's url. The negative button appears only for a non-empty
 * cancel label, and dialogShowing is cleared once show() returns.
 */
package com.tallalio;

import android.app.AlertDialog;

final class MessageDialogTask implements Runnable {
	final String okButton;
	final String cancelButton;
	final String message;
	final String url;

	MessageDialogTask(String message, String okButton,
			String url, String cancelButton) {
		this.message = message;
		this.okButton = okButton;
		this.url = url;
		this.cancelButton = cancelButton;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(TallalioUtils.settingsActivity)
						.setMessage(message);
		builder.setPositiveButton(okButton == null ? "OK" : okButton, new DialogUrlListener(this));
		if (cancelButton != null && cancelButton.length() > 0)
			builder.setNegativeButton(cancelButton, null);
		builder.show();

		TallalioUtils.dialogShowing = false;
	}
}
