/*
 * Each run reports PcLinkState's received and sent byte counts to the service as enabled traffic.
 * It then posts the service's tickRunnable on the service handler after 1000 ms.
 */
package com.tallalio;

import com.sytetec.pcbridge.PcLinkState;

final class PeriodicStatusUpdater implements Runnable {
    final MyService service;

    PeriodicStatusUpdater(MyService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.onTrafficUpdate(true, PcLinkState.rxBytes, PcLinkState.txBytes);
        // Reschedule itself every second
        this.service.handler.postDelayed(this.service.tickRunnable, 1000L);
    }
}
