/*
 * Runs on its own thread when a failed charge is retried: submits the canvas's stored pendingCode
 * through the PaymentHub session, then finishes the session.
 */
package game.ui;

import chg.PaymentHub;
import chg.PaymentSession;

final class ChargeSubmitTask implements Runnable {
    private final LoadingCanvas canvas;

    ChargeSubmitTask(LoadingCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        PaymentSession session = PaymentHub.getSession();
        session.submit(LoadingCanvas.getPendingCode(this.canvas));
        session.finish();
    }
}
