/*
 * Click handler for the message dialog's positive button: if the owning task carries a non-empty
 * URL, it opens it with a view intent started from the settings activity.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DialogUrlListener implements DialogInterface.OnClickListener {
	final MessageDialogTask dialogTask;

	DialogUrlListener(MessageDialogTask task) {
		dialogTask = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		if (dialogTask.url != null && dialogTask.url.length() > 0) {
			Uri uri = Uri.parse(dialogTask.url);
			TallalioUtils.settingsActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
};
