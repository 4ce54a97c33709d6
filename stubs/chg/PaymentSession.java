// Stand-in for the operator's billing SDK (package chg): it takes no payment and answers unpaid.
package chg;

import javax.microedition.lcdui.Display;

public final class PaymentSession {
    public int queryCode() {
        return 0;
    }

    public void submit(int code) {
        answer("Not paid: code refused");
    }

    public void finish() {
    }

    // the answer comes after the caller's current event, as a real service's would
    static void answer(final String message) {
        Display.getDisplay(PaymentHub.midlet).callSerially(new Runnable() {
            public void run() {
                PaymentHub.listener.onChargeFailed(0, 0, message);
            }
        });
    }
}
