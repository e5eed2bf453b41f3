/*
 * Runnable that shows an alert on the shared settings activity with the settings object's
 * redPrompt as its message; Install hands off to InstallPromptClickListener, and Cancel only
 * closes the dialog.
 */
package com.tallalio;

import android.app.AlertDialog;

final class InstallPromptTask implements Runnable
{
	final HotspotSettings hotspotSettings;


	InstallPromptTask(HotspotSettings settings)
	{
		this.hotspotSettings = settings;
	}

	public final void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(TallalioUtils.settingsActivity).setMessage(this.hotspotSettings.redPrompt);
		builder.setPositiveButton("Install", new InstallPromptClickListener(this));
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
}
