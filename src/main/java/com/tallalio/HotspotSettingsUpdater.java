/*
 * Rebuilds the connected-clients text on the settings screen from the server controller's client
 * list, and hides the view when no client is listed.
 */
package com.tallalio;

import android.view.View;

import java.util.ArrayList;

final class HotspotSettingsUpdater implements Runnable {
	final HotspotSettings settings;

	HotspotSettingsUpdater(HotspotSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void run() {
		// Skips the update when the settings activity this was built for is no longer the current
		// one.
		if (TallalioUtils.settingsActivity == settings) {
			String info = "";
			if (ServerThread.instance != null) {
				final ArrayList<ConnectionInfo>connections = ServerThread.instance.controller.connectedClients;
				for (int i = 0; i < connections.size(); ++i) {
					final ConnectionInfo connInfo = connections.get(i);
					// Connection time in whole seconds; for example, 3725 s formats below as
					// 01:02:05.
					long period = (System.currentTimeMillis() - connInfo.firstSeen) / 1000;
					String customer = connInfo.name != null ? connInfo.name : "";
					customer += String.format(" - %02d:%02d:%02d", period / 3600, (period / 60) % 60, period % 60);
					if (connInfo.ip.length() > 0) {
						customer += "\n   - " + connInfo.ip + " ";
						// MAC strings longer than 15 characters are cut to their first 12 plus an
						// ellipsis.
						if (connInfo.mac.length() > 0)
							customer += ((connInfo.mac.length() > 15) ?
									connInfo.mac.substring(0, 12) + "..." : connInfo.mac);
					}

					// Entries are joined with newlines, with none before the first.
					info += ((i == 0) ? "" : "\n") + "Connected: " + customer;
				}
			}

			settings.m_txtConnected.setText(info);
			if (info.length() == 0)
				settings.m_txtConnected.setVisibility(View.GONE);
			else
				settings.m_txtConnected.setVisibility(View.VISIBLE);
		}
	}
};
