package game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.resource.HeadlessDevice;
import game.GameDriver;
import game.GameScene;
import game.MainCanvas;
import game.STA;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules: the login check (a session the QQ client kept in its "mboxclient" record goes
 * straight to the player list) and the parsing of the leaderboard text the server sends.
 */
public class OnlineRulesTest {

    @Test
    public void aKeptSessionSkipsTheLoginAndTheListShowsTheFailure() throws Exception {
        // start() returns at once once the game runs. So the session record is written only before
        // the first start.
        start();
        // With a kept session, the login prompt's state moves straight on to the list (60003).
        GameScene.engine.setLevel(60002);
        GameDriver.frames(3);
        assertEquals(60003, MainCanvas.currentState);   // "数据获取中"
        assertFalse(Billing.backLabel());
        GameDriver.frames(10);                          // "获取数据异常！"
        assertTrue(Billing.backLabel());
        // Changing tab starts a new fetch, so the back label is hidden again.
        GameDriver.key(-4);                             // the next tab fetches again
        assertFalse(Billing.backLabel());
        GameDriver.frames(10);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frame();
        assertEquals(1, MainCanvas.currentState);
    }

    @Test
    public void leaderboardTextIsSplitIntoScoreAndNicknameRows() throws Exception {
        start();
        RankingScreen ranking = MainCanvas.billing;
        ranking.startRanking(0);
        GameDriver.frames(2);
        // Rows are split at "|#|", and each keeps its score|nickname pair. The trailing separator
        // adds no empty row.
        ranking.onRequestResult(3, false, "1200|小明|#|950|Tom|#|");
        assertArrayEquals(new String[]{"1200|小明", "950|Tom"}, rows(ranking));
        // The literal text "null" gives the single message row.
        ranking.onRequestResult(3, false, "null");      // no leaderboard yet
        assertArrayEquals(new String[]{"无排行榜数据"}, rows(ranking));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frame();
        assertEquals(1, MainCanvas.currentState);
    }

    private static String[] rows(RankingScreen ranking) throws Exception {
        Field f = RankingScreen.class.getDeclaredField("listLines");
        f.setAccessible(true);
        return (String[]) f.get(ranking);
    }

    /** To the title menu, the QQ client's settings record holding a session before the game starts (short
     *  count, then byte key length, key, short value length, value). */
    private static void start() throws Exception {
        if (STA.canvas != null) {
            return;
        }
        // This must run before openRecordStore. It also precedes toTitle, so the game finds the
        // session as it starts.
        HeadlessDevice.start();                         // RMS needs the emulator's device
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] settings = {"_uid", "10001", "_sid", "s1"};
        // The pair count is 2 here. Lengths are String lengths, which equal the byte counts only
        // for ASCII text like these.
        out.writeShort(settings.length / 2);
        for (int i = 0; i < settings.length; i += 2) {
            out.writeByte(settings[i].length());
            out.write(settings[i].getBytes());
            out.writeShort(settings[i + 1].length());
            out.write(settings[i + 1].getBytes());
        }
        RecordStore store = RecordStore.openRecordStore("mboxclient", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        GameDriver.toTitle();
    }
}
