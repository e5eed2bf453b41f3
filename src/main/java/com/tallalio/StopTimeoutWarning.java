/*
 * Scheduled check that shows an alert suggesting a reboot if the controller is still stopping when
 * it runs.
 */
package com.tallalio;

final class StopTimeoutWarning implements Runnable {
	final HotspotController hotspot;

	StopTimeoutWarning(HotspotController hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public final void run() {
		if (HotspotController.stopping)
			TallalioUtils.showAlertDialog("Hotspot takes too long to stop, you may need to reboot your phone");
	}

}
