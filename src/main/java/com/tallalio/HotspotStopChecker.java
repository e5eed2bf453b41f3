/*
 * Stops the whole service when MyService reports Bluetooth or USB active. Otherwise it stops the
 * hotspot if that is active, and does nothing if neither holds.
 */
package com.tallalio;

final class HotspotStopChecker implements Runnable {
    HotspotStopChecker() {}

    @Override
    public final void run() {
        if ((MyService.isBluetoothActive()) || (MyService.isUsbActive())) {
            MyService.instance.stopSelf();
            return;
        }
        if (MyService.isHotspotActive()) {
            ServerThread.stopHotspot();
            return;
        }
    }
}
