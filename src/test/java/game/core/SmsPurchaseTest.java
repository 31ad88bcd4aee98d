package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.GameScene;
import game.MainCanvas;
import javax.wireless.messaging.TextMessage;

import lib.core.payment.PaymentHandler;
import ralnorio.MessageConnectionImpl;

import org.junit.Test;

/** SMS purchases; and a paid answer (only a test's own) grants exactly its item. */
public class SmsPurchaseTest {

    private static final int LEFT = GameDriver.LEFT_SOFT;
    private static final int RIGHT = GameDriver.RIGHT_SOFT;

    @Test
    public void shopGoldPurchaseFailsRetriesAndCancelsGrantingNothing() {
        Billing.play();
        Billing.open(9);                             // the shop, as its keeper's script opens it
        int score = GameScene.score;
        // A StoreManager counter. A failed and then cancelled purchase must leave it unchanged.
        int sent = StoreManager.readField(1, 1);
        GameDriver.key(LEFT);                        // 购买金币: the price text over the shop
        assertEquals(203, MainCanvas.currentState);
        // The price text comes first. Nothing is sent until the second left key.
        assertFalse(Billing.sending());
        GameDriver.key(LEFT);                        // send
        assertTrue(Billing.sending());
        // PaymentHandler answers -1 unless a test set otherwise, so the purchase fails.
        Billing.answered();                          // the stand-in: failed, "是否重试？"
        // Retry shows the price text again instead of sending at once.
        GameDriver.key(LEFT);                        // retry: the price text again, then send again
        assertFalse(Billing.sending());
        GameDriver.key(LEFT);
        assertTrue(Billing.sending());
        Billing.answered();
        GameDriver.key(RIGHT);                       // cancel
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);
        // The shop (scene state 9) is still open after cancelling.
        assertEquals(9, GameDriver.scene().state);
        assertEquals(score, GameScene.score);
        assertEquals(sent, StoreManager.readField(1, 1));
    }

    @Test
    public void aPaidAnswerGrantsExactlyItsItem() {
        Billing.play();
        Billing.open(6);                             // beetle status, as the ring menu opens it
        int score = GameScene.score;
        assertEquals(1, GameScene.level);
        // Paid answers are switched on, and the finally block resets them to -1 for later tests.
        PaymentHandler.setResult(1);
        try {
            GameDriver.key(LEFT);                    // 甲虫升级
            GameDriver.key(LEFT);
            Billing.answered();                      // success text; either key takes the item
            GameDriver.key(LEFT);
            GameDriver.frame();
            // The upgrade sets the level from 1 to 8 and leaves the score alone.
            assertEquals(8, GameScene.level);
            assertEquals(score, GameScene.score);
            assertTrue(MainCanvas.billing.isItemComplete(3));
            // Only item 3 is granted. The activation stays incomplete.
            assertFalse(MainCanvas.billing.isItemComplete(0));
            GameDriver.key(LEFT);                    // bought for good: not sold again
            assertEquals(7, MainCanvas.currentState);

            Billing.open(9);
            GameDriver.key(LEFT);                    // 购买金币
            GameDriver.key(LEFT);
            Billing.answered();
            GameDriver.key(RIGHT);
            GameDriver.frame();
        } finally {
            PaymentHandler.setResult(-1);
        }
        // Gold adds exactly 1000 to the score and leaves the level unchanged.
        assertEquals(score + 1000, GameScene.score);
        assertEquals(8, GameScene.level);
        assertFalse(MainCanvas.billing.isItemComplete(1));    // gold is bought anew each time
        GameDriver.key(LEFT);
        assertEquals(203, MainCanvas.currentState);
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);
    }

    @Test
    public void theSmsConnectionMakesAMessageOfATypeReadAtRunTime() {
        // Built at run time, this string is a different object from
        // MessageConnection.TEXT_MESSAGE, so newMessage must compare the type by value.
        String type = new StringBuffer("te").append("xt").toString();
        assertTrue(new MessageConnectionImpl("sms://:0").newMessage(type, "sms://10658") instanceof TextMessage);
    }
}
