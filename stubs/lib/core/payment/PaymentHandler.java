/*
 * Stand-in for the SMS billing SDK's payment handler (lib.core.payment.PaymentHandler), which no registry serves.
 * It hands each SMS to the project's own simulated connection, ralnorio.MessageConnectionImpl, on a thread of
 * its own as the SDK does, and then answers the listener UNPAID: handleSelection(-1). A sent SMS is no proof
 * of payment (the simulated connection always "sends"). Only a test's own call to setResult(1) makes it
 * answer paid; nothing in the game calls setResult.
 */
package lib.core.payment;

import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ralnorio.MessageConnectionImpl;

public final class PaymentHandler {
    private static int result = -1;
    private final GameState listener;

    public PaymentHandler(GameState listener) {
        this.listener = listener;
    }

    /** For tests only: the answer the following payments get (1 = paid, -1 = failed). */
    public static void setResult(int answer) {
        result = answer;
    }

    /** The real SDK reads its settings from the MIDlet; the stand-in has none to read. */
    public void init(MIDlet midlet) {
    }

    /** Sends the SMS {@code content} to {@code number}. */
    public void pay(String number, String content) {
        send(number, content);
    }

    /** Amount-based billing (FeeMode 0): the SDK picks the SMS from its channel and step codes. */
    public void payWithAmount(int yuan, String channelCode, String stepCode) {
        send(channelCode, stepCode + yuan);
    }

    private void send(final String number, final String content) {
        new Thread() {
            public void run() {
                try {
                    String address = "sms://" + number;
                    MessageConnection connection = new MessageConnectionImpl(address);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, address);
                    message.setPayloadText(content);
                    connection.send(message);
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.handleSelection(result);
            }
        }.start();
    }
}
