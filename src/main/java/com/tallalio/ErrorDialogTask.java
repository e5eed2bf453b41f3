/*
 * Runs on the main thread to show a one-button alert with the given message, then clears the
 * shared dialogShowing flag so later alerts can be queued.
 */
package com.tallalio;

import android.app.AlertDialog;

final class ErrorDialogTask implements Runnable {
	final String message;

	ErrorDialogTask(String message) {
		this.message = message;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(TallalioUtils.settingsActivity)
				.setMessage(message)
				.setPositiveButton("OK", null);
		builder.show();

		TallalioUtils.dialogShowing = false;
	}
}
