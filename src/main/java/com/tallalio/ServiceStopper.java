/*
 * Runnable that stops the given service with stopSelf when a handler runs it.
 */
package com.tallalio;

final class ServiceStopper implements Runnable {
    final MyService service;

    ServiceStopper(MyService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.stopSelf();
    }
}
