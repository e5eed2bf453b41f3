/*
 * Quits the looper of whichever thread runs it, ending that thread's Looper.loop call.
 */
package com.tallalio;

import android.os.Looper;

final class LooperQuitter implements Runnable {
    LooperQuitter() {}

    @Override
    public final void run() {
        Looper.myLooper().quit();
    }
}
