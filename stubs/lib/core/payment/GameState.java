/*
 * Stand-in for the SMS billing SDK's payment-result listener (lib.core.payment.GameState), which no registry
 * serves: the game's billing screen implements it and the SDK's PaymentHandler reports each payment to it.
 */
package lib.core.payment;

public interface GameState {
    /** Result of one payment: 1 = the SMS went through (paid), -1 = it failed (unpaid). */
    void handleSelection(int result);
}
