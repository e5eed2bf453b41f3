/*
 * Ends the hotspot start sequence with the "aborted" result, reaching the controller through the
 * cancel listener's dialog.
 */
package com.tallalio;

final class AbortRunnable implements Runnable {
    final CancelStepListener parent;

    AbortRunnable(CancelStepListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.parent.controller.finishStart("aborted");
    }
}
