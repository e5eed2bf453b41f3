package com.tallalio;

final class StopVpnRunnable implements Runnable {
    final ApPollRunnable poll;

    StopVpnRunnable(ApPollRunnable abstractpollrunnable) {
        poll = abstractpollrunnable;
    }

    @Override
    public final void run() {
        VpnHelper.stopVpn();
    }
}
