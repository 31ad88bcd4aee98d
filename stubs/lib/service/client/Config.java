/*
 * Stand-in for the billing SDK's factory (lib.service.client.Config), which no registry serves: it makes the
 * payment handler for a result listener. The mode picks the SDK's billing channel (0 = plain SMS,
 * 3 = amount-based); the stand-in has the one PaymentHandler, which always answers unpaid.
 */
package lib.service.client;

import lib.core.payment.GameState;
import lib.core.payment.PaymentHandler;

public final class Config {
    public static PaymentHandler createHandler(GameState listener, int mode) {
        return new PaymentHandler(listener);
    }
}
