/*
 * Runs on its own thread after a popup is confirmed: asks the PaymentHub session for a code,
 * stores it as the canvas's pendingCode for a later retry, then finishes the session.
 */
package game.ui;

import chg.PaymentHub;
import chg.PaymentSession;

final class ChargeInfoTask implements Runnable {
    private final LoadingCanvas canvas;

    ChargeInfoTask(LoadingCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        PaymentSession session = PaymentHub.getSession();
        LoadingCanvas.setPendingCode(this.canvas, session.queryCode());
        session.finish();
    }
}
