/*
 * Requests activation from the server for one service mode on its own thread. It then applies the
 * reply and starts that mode, or shows a failure summary when no map comes back.
 */
package com.tallalio;

import java.util.Map;

final class ActivationThread extends Thread {
    final int serviceId;

    ActivationThread(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public final void run() {
        try {
            String str = MyService.getModeText(this.serviceId, "page");
            // The page name gets suffix 2 when purchaseChecked is set and 1 otherwise, so a page
            // "p" becomes "p2" or "p1".
            Map activationMap = ServerThread.requestMap(TallalioUtils.purchaseChecked ? str + "2" : str + "1");
            if (activationMap == null) {
                TallalioUtils.setPrefSummary(this.serviceId, "Activation failed.");
            } else {
                MyService.applyServerResponse(this.serviceId, activationMap);
                MyService.startModeAsync(this.serviceId);
            }
        } catch (Exception e) {
        }
    }
}
