/*
 * Runs once a second to report traffic since the controller's baseline, broadcast it to the
 * launching package, refresh the connected clients and repost itself.
 */
package com.tallalio;

import android.content.Intent;

final class TrafficStatsRunnable implements Runnable {
    final HotspotController controller;

    TrafficStatsRunnable(HotspotController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Counts are measured from the lastRxBytes and lastTxBytes baselines kept by the
        // controller.
        long received = HotspotController.getTrafficBytes(true) - controller.lastRxBytes;
        long sent = HotspotController.getTrafficBytes(false) - controller.lastTxBytes;
        // A delta above 1 GiB or below zero, for example after a counter reset, becomes 1024, so
        // the int casts below stay in range.
        if (received > 0x40000000L || received < 0L)
            received = 1024L;
        if (sent > 0x40000000L || sent < 0L)
            sent = 1024L;
        if (MyService.instance != null) {
            MyService.instance.onTrafficUpdate(true, (int) received, (int) sent);
        }
        // Broadcasts only when launchedFrom is set; a launchedFrom of "x" sends the action
        // "x.BYTES".
        if (controller.launchedFrom.length() > 0) {
            Intent intent = new Intent(controller.launchedFrom + ".BYTES");
            intent.putExtra("wifiSent", (int) sent);
            intent.putExtra("wifiRecv", (int) received);
            TallalioUtils.getContext().sendBroadcast(intent);
        }
        controller.refreshConnectedClients();
        // An exception while reposting is ignored, which stops the loop.
        try {
            controller.handler.postDelayed(controller.trafficPoller, 1000L);
        }
        catch (Exception exception) {
        }
    }
}
