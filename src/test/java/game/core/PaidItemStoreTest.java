package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.GameState;
import game.MainCanvas;
import lib.core.payment.PaymentHandler;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules under job 16: the activation (item 0) is complete only after both of its SMS; the counters live
 * in a RecordStore of their own, apart from the game's save, and bring a bought item back after a restart.
 */
public class PaidItemStoreTest {

    private static final String SAVE = "qijizhidao_vN73nomarl";

    @Test
    public void activationNeedsBothSmsAndIsKeptInItsOwnStoreAcrossARestart() throws Exception {
        Billing.play();
        GameState.saveState(0);
        byte[] save = record(SAVE);
        PaymentHandler.setResult(1);
        try {
            GameDriver.scene().startStage(1);        // stage select: a stage after 0
            GameDriver.frame();
            assertEquals(203, MainCanvas.currentState);
            GameDriver.key(GameDriver.LEFT_SOFT);
            Billing.answered();                      // "发送成功，还需发送1条"
            assertFalse(MainCanvas.billing.isItemComplete(0));
            GameDriver.key(GameDriver.LEFT_SOFT);
            assertTrue(Billing.sending());
            Billing.answered();
            assertTrue(MainCanvas.billing.isItemComplete(0));
            GameDriver.key(GameDriver.LEFT_SOFT);
            GameDriver.frame();
        } finally {
            PaymentHandler.setResult(-1);
        }
        assertEquals(7, MainCanvas.currentState);
        assertArrayEquals(save, record(SAVE));       // the purchase left the save alone
        GameState.saveState(0);                      // and a save leaves the counters alone
        StoreManager.load();
        assertEquals(2, StoreManager.readField(1, 0));

        GameDriver.restart();
        GameDriver.toTitle();
        assertTrue(MainCanvas.billing.isItemComplete(0));
        assertFalse(MainCanvas.billing.buyItem(0));  // nothing more to pay
    }

    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
