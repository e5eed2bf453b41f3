/*
 * Stops the hotspot on the backend thread, if a controller still exists there.
 */
package com.tallalio;

final class BackendDisposer implements Runnable {
	@Override
	public final void run() {
		if (ServerThread.instance.controller != null) {
			ServerThread.instance.controller.stopHotspot();
		}
	}
}
