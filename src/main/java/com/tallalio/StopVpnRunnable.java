/*
 * Stops the VPN tunnel through VpnHelper each time it runs.
 */
package com.tallalio;

final class StopVpnRunnable implements Runnable {
    final ApPollRunnable poll;

    StopVpnRunnable(ApPollRunnable poll) {
        this.poll = poll;
    }

    @Override
    public final void run() {
        VpnHelper.stopVpn();
    }
}
