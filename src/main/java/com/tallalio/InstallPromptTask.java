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
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TallalioUtils.settingsActivity).setMessage(this.hotspotSettings.redPrompt);
		builder.setPositiveButton("Install", new InstallPromptClickListener(this));
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
}
