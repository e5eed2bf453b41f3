/*
 * Checks whether the upstream data link is up. If it is, it turns NAT on and notifies the
 * controller; if not, it checks again in two seconds through natCheckTask.
 */
package com.tallalio;

final class ReadyCheckRunnable implements Runnable {
    final HotspotController controller;

    ReadyCheckRunnable(HotspotController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // NAT is switched off first if it is on, so the upstream test starts from a disabled
        // state.
        if (controller.natEnabled)
            controller.setNatEnabled(false);
        if (!controller.natEnabled) {
            if (HotspotController.isUpstreamConnected(controller.includeWimax)) {
                controller.setNatEnabled(true);
                controller.onUpstreamConnected();
            } else {
                controller.handler.postDelayed(controller.natCheckTask, 2000L);
            }
        }
    }
}
