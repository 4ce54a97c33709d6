// Stand-in for the operator's billing SDK (package chg): it takes no payment and answers unpaid.
package chg;

public interface GameEventListener {
    void onChargeSuccess(String confirmationCode);

    void onChargeFailed(int processStage, int currentIndex, String errorMessage);

    void onCommand(String command);

    void onView(ViewEvent event);
}
