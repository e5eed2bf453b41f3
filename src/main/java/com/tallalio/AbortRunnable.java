package com.tallalio;

final class AbortRunnable implements Runnable {
    final CancelStepListener parent;

    AbortRunnable(CancelStepListener cancelsteplistener) {
        parent = cancelsteplistener;
    }

    @Override
    public final void run() {
        parent.parent.service.finishStart("aborted");
    }
}
