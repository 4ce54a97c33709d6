// Stand-in for the operator's billing SDK (package chg): it takes no payment and answers unpaid.
package chg;

import javax.microedition.midlet.MIDlet;

public final class PaymentHub {
    static MIDlet midlet;
    static GameEventListener listener;

    public static void charge(MIDlet midlet, GameEventListener listener, String gameId) {
        PaymentHub.midlet = midlet;
        PaymentHub.listener = listener;
        PaymentSession.answer("Not paid: no billing here");
    }

    public static PaymentSession getSession() {
        return new PaymentSession();
    }
}
