/*
 * Runnable that asks the controller to re-check whether mobile data is ready whenever it is run.
 */
package com.tallalio;

final class DelayedStateUpdateTask implements Runnable {
	final HotspotController hotspot;

	DelayedStateUpdateTask(HotspotController hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public final void run() {
		hotspot.checkMobileDataReady();
	}
}
