package com.tallalio;

final class ReadyCheckRunnable implements Runnable {
    final HotspotController service;

    ReadyCheckRunnable(HotspotController hotspotcontroller) {
        service = hotspotcontroller;
    }

    @Override
    public final void run() {
        if (service.natEnabled)
            service.setNatEnabled(false);
        if (!service.natEnabled) {
            if (HotspotController.isApConnected(service.autoStart)) {
                service.setNatEnabled(true);
                service.onApConnected();
            } else {
                service.handler.postDelayed(service.pendingStopTask, 2000L);
            }
        }
    }
}
