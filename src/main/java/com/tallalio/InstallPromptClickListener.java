/*
 * Dialog button handler that asks VpnHelper for a certificate-install intent and launches it from
 * the settings object with request code 509.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;

final class InstallPromptClickListener implements DialogInterface.OnClickListener
{
	final InstallPromptTask prompt;


	InstallPromptClickListener(InstallPromptTask installPromptTask)
	{
		this.prompt = installPromptTask;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = VpnHelper.createCertInstallIntent();
		// When VpnHelper returns null nothing is launched, so no result for 509 arrives.
		if (intent != null)
			this.prompt.hotspotSettings.startActivityForResult(intent, 509);
	}
}
