package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.MainCanvas;
import game.STA;

import javax.microedition.rms.RecordStore;

/** Steps the billing, more-games and ranking tests share (no test of its own). */
final class Billing {

    /** A new game (the save dropped, the game started again), in play on stage 0's first map. */
    static void play() {
        try {
            RecordStore.deleteRecordStore("qijizhidao_vN73nomarl");
        } catch (Exception e) {
            // no save yet
        }
        // A restart is needed only when a game is already running.
        if (STA.canvas != null) {
            GameDriver.restart();
        }
        GameDriver.toTitle();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until(new GameDriver.Condition() {
            public boolean holds() {
                return MainCanvas.currentState == 7 && GameDriver.scene().state == 1;
            }
        }, 3000);
    }

    /** In play: the pause menu's "QQ社区", which opens the community's login check (60002). */
    static void community() {
        // The left soft key opens the pause menu; down selects its second entry.
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.key(-2);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.frames(2);
    }

    /** Opens a scene state as the scripts and the ring menu do (requestState). */
    static void open(int s) {
        GameDriver.scene().requestState(s);
        GameDriver.frames(2);
        assertEquals(s, GameDriver.scene().state);
    }

    /** The purchase's "sending" page fills the screen black. */
    static boolean sending() {
        // Both the middle and the corner must be black.
        return GameDriver.pixel(120, 200) == 0 && GameDriver.pixel(5, 5) == 0;
    }

    /** Paints frames in real time until the billing stand-in has answered the SMS (its thread takes 500 ms). */
    static void answered() {
        // 300 frames with 20 ms sleeps allow at least 6 s of real time, well over the 500 ms
        // answer.
        for (int i = 0; i < 300 && sending(); i++) {
            GameDriver.frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // go on painting
            }
        }
        assertTrue(!sending());
        assertEquals(203, MainCanvas.currentState);
    }

    /** White pixels of the right soft key's label ("返回"), drawn once a page takes keys. */
    static boolean backLabel() {
        for (int x = 205; x < 238; x++) {
            for (int y = 300; y < 318; y++) {
                // The mask counts any pixel with the high bit set in each channel as the label's
                // white.
                if ((GameDriver.pixel(x, y) & 0x808080) == 0x808080) {
                    return true;
                }
            }
        }
        return false;
    }
}
