// Stand-in for the operator's billing SDK (package chg): it takes no payment and answers unpaid.
package chg;

public interface ViewEvent {
    String[] getMessages();
}
