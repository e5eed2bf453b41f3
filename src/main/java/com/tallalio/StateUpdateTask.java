/*
 * Runnable that asks the controller to re-check whether mobile data is ready when run.
 */
package com.tallalio;

final class StateUpdateTask implements Runnable {
	final HotspotController hotspot;

	StateUpdateTask(HotspotController hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public final void run() {
		hotspot.checkMobileDataReady();
	}
}
