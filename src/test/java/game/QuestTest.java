package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.text.MenuDialog;

/** A quest started by the hub's quest giver, counted by duel wins, completed and rewarded once. */
public class QuestTest {

    private static void talkToQuestGiver() {
        // The giver stands in area 4, and 5 talks to it.
        GameDriver.walkToArea(4);
        GameDriver.key(53);
        GameDriver.frames(3);
    }

    @Test
    public void questStartedCountedCompletedRewarded() {
        GameDriver.toHub();
        GameDriver.finishScripts();
        talkToQuestGiver();
        // 8 frames for the talk to open; the two 5s page through it and accept.
        GameDriver.frames(8);
        GameDriver.key(53);
        GameDriver.key(53);
        GameDriver.frame();
        assertEquals(1, Mission.level);
        assertEquals(0, Mission.completed);
        assertEquals("赢得2场甲虫对战。", Mission.taskDescriptions[Mission.level - 1]);
        // not done yet: the giver says so and pays nothing
        talkToQuestGiver();
        assertTrue(MenuDialog.isActive());
        assertEquals(0, GameScene.score);
        GameDriver.finishScripts();
        // task 1 counts duel wins (20 coins each)
        BeetleDuelTest.winDuel();
        GameDriver.finishScripts();
        assertEquals(0, Mission.completed);
        BeetleDuelTest.winDuel();
        GameDriver.finishScripts();
        assertEquals(1, Mission.completed);
        // the reward (100) once; then the next task begins
        talkToQuestGiver();
        GameDriver.finishScripts();
        // Two wins at 20 coins each plus the reward of 100 give 140.
        assertEquals(140, GameScene.score);
        assertEquals(2, Mission.level);
        assertEquals(0, Mission.completed);
        talkToQuestGiver();
        GameDriver.finishScripts();
        // A second talk pays nothing more.
        assertEquals(140, GameScene.score);
    }

    @Test
    public void completionRules() {
        // The game boots only if no canvas exists yet, so this test runs alone or after others.
        if (STA.canvas == null) {
            GameDriver.boot();
        }
        // A fresh array keeps counts from earlier tests out.
        Mission.progress = new int[10];
        Mission.startLevel(1);
        Mission.progress[0] = 1;
        Mission.checkCompletion();
        assertEquals(0, Mission.completed);
        Mission.progress[0] = 2;
        Mission.checkCompletion();
        assertEquals(1, Mission.completed);
        // Completion stays once reached, even if progress drops.
        Mission.progress[0] = 0;
        Mission.checkCompletion();
        assertEquals(1, Mission.completed);
        // task 2 counts the stones on the board, not its progress slot
        Mission.startLevel(2);
        Mission.progress[1] = 5;
        MainScreen.stoneCount = 2;
        Mission.checkCompletion();
        assertEquals(0, Mission.completed);
        MainScreen.stoneCount = 3;
        Mission.checkCompletion();
        assertEquals(1, Mission.completed);
        // the reward is the task's value; without a task there is none
        GameScene.setScore(0);
        Mission.rewardTask();
        // 200 is task 2's value.
        assertEquals(200, GameScene.score);
        Mission.startLevel(0);
        Mission.rewardTask();
        assertEquals(200, GameScene.score);
        // The stone count is reset for later tests.
        MainScreen.stoneCount = 0;
    }
}
