/*
 * Runnable that starts MyService with a given mode. It sets the static MyService.mode before
 * startService so the service can read it when starting, and does nothing without a context.
 */
package com.tallalio;

import android.content.Context;
import android.content.Intent;

final class ServiceStarter implements Runnable {
    final int mode;

    ServiceStarter(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        Context context = TallalioUtils.getContext();
        if (context != null) {
            MyService.mode = this.mode;
            context.startService(new Intent(context, MyService.class));
        }
    }
}
