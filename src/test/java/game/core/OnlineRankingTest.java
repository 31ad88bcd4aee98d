package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.GameScene;
import game.MainCanvas;

import org.junit.Test;

/**
 * The pause menu's "QQ社区" (the login check), the online ranking and score upload, entered where
 * RankingScreen and its host enter them (startRanking, setLevel, the answers to a challenge and a give-up); the
 * QQ server's stand-in never logs in and fails each request.
 */
public class OnlineRankingTest {

    private static final int RIGHT = GameDriver.RIGHT_SOFT;

    @Test
    public void rankingAndUploadWaitThenShowTheFailureAndLoginIsAskedFor() {
        Billing.play();
        Billing.community();                            // not logged in: "请先登录QQ"
        assertEquals(60002, MainCanvas.currentState);
        assertTrue(Billing.backLabel());
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);       // play resumes
        assertEquals(1, GameDriver.scene().state);

        MainCanvas.billing.startRanking(0);
        GameDriver.frames(2);
        // While the answer is awaited, no back label is offered and the right soft key is ignored.
        assertEquals(60000, MainCanvas.currentState);   // "正在获取积分...": no keys while waiting
        assertFalse(Billing.backLabel());
        GameDriver.key(RIGHT);
        assertEquals(60000, MainCanvas.currentState);
        // MailEngine delivers its failure on the 8th poll. These 10 frames cover that if the game
        // polls once per frame.
        GameDriver.frames(10);                          // the stand-in's answer: a failure
        assertTrue(Billing.backLabel());
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);

        // This enters the upload state directly, as RankingScreen's host does.
        GameScene.engine.setLevel(60001);               // 积分上传
        GameDriver.frames(2);
        assertTrue(Billing.backLabel());
        GameDriver.key(GameDriver.LEFT_SOFT);           // upload: "正在上传"
        assertFalse(Billing.backLabel());
        GameDriver.frames(10);                          // "上传积分异常，是否重试？"
        assertTrue(Billing.backLabel());
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);

        // a challenge and a give-up, answered with the stand-in's failure as GameController reports it
        MainCanvas.billing.onRequestResult(8, true, "");
        GameDriver.frames(2);
        assertEquals(60004, MainCanvas.currentState);   // "挑战失败，是否重试？"
        assertTrue(Billing.backLabel());
        // A failed challenge goes back to the player list (60003), not to play. A second back is
        // needed to leave it.
        GameDriver.key(RIGHT);                          // back to the player list
        GameDriver.frame();
        assertEquals(60003, MainCanvas.currentState);
        MainCanvas.billing.onRequestResult(9, true, "");
        GameDriver.frames(2);
        assertEquals(60005, MainCanvas.currentState);   // "放弃对手失败"
        assertTrue(Billing.backLabel());
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(60003, MainCanvas.currentState);
        GameDriver.key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);
    }
}
