package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.creature.Role;
import game.GameDriver;
import game.GameScene;
import game.GameState;
import game.MainCanvas;
import lib.core.payment.PaymentHandler;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules: the activation (item 0) is complete only after both of its SMS; the counters live
 * in a RecordStore of their own, apart from the game's save, and bring a bought item back after a restart,
 * where falling off the map then offers the revive (item 2).
 */
public class PaidItemStoreTest {

    /**
     * The game's save store name, used exactly as the game spells it.
     */
    private static final String SAVE = "qijizhidao_vN73nomarl";

    @Test
    public void activationNeedsBothSmsAndIsKeptInItsOwnStoreAcrossARestart() throws Exception {
        Billing.play();
        // The save is written first so that its bytes can be compared after the purchase.
        GameState.saveState(0);
        byte[] save = record(SAVE);
        // Every payment now answers paid. The finally block restores -1 so that later tests are
        // not paid.
        PaymentHandler.setResult(1);
        try {
            // Any stage after 0 asks for the activation (203).
            GameDriver.scene().startStage(1);        // stage select: a stage after 0
            GameDriver.frame();
            assertEquals(203, MainCanvas.currentState);
            GameDriver.key(GameDriver.LEFT_SOFT);
            Billing.answered();                      // "发送成功，还需发送1条"
            // After one SMS of two, the item is not yet complete.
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
        // The counters are reloaded from their store, so the check reads what was kept.
        StoreManager.load();
        // Item 0's counter holds 2, one for each of its SMS.
        assertEquals(2, StoreManager.readField(1, 0));

        Billing.play();                              // the game started again
        assertTrue(MainCanvas.billing.isItemComplete(0));
        // buyItem gives false for an item already complete.
        assertFalse(MainCanvas.billing.buyItem(0));  // nothing more to pay
        Field player = GameScene.class.getDeclaredField("player");
        player.setAccessible(true);
        ((Role) player.get(GameDriver.scene())).setPosY(10000);    // fallen off the map: a revive is sold
        GameDriver.frames(2);
        assertEquals(203, MainCanvas.currentState);
        GameDriver.key(GameDriver.RIGHT_SOFT);       // not bought: "是否重新开始？"
        GameDriver.frames(2);
        // Declining the revive leads to scene state 16.
        assertEquals(16, GameDriver.scene().state);
    }

    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
