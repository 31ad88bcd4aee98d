package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.SoundManager;

/** The start, the title menu, an interruption, save and continue, and the rules they rest on. */
public class StartTest {

    private static final String STORE = "qijizhidao_vN73nomarl";

    private static GameDriver.Condition state(final int s) {
        return new GameDriver.Condition() {
            public boolean holds() {
                return MainCanvas.currentState == s;
            }
        };
    }

    private static GameDriver.Condition sceneState(final int s) {
        return new GameDriver.Condition() {
            public boolean holds() {
                return MainCanvas.currentState == 7 && GameDriver.scene().state == s;
            }
        };
    }

    /** A phone without a save: the store is gone, the MIDlet starts anew, "否" to the sound prompt. */
    private static void freshTitle() throws Exception {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // no store yet
        }
        GameDriver.restart();
        GameDriver.toTitle();
    }

    /** Moves down to the title entry at the given row and chooses it. */
    private static void choose(int row) {
        // Each down (-2) moves one row.
        for (int i = 0; i < row; i++) {
            GameDriver.key(-2);
        }
        GameDriver.key(GameDriver.FIRE);
        // One frame lets the chosen screen take over before the checks.
        GameDriver.frame();
    }

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        // Record ids in a RecordStore start at 1, so this is the first record written.
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void splashLoadingBarSoundPromptTitle() {
        if (STA.instance != null) {
            STA.instance.destroyApp(true);
        }
        new STA().startApp();
        GameDriver.frame();
        assertEquals(0, MainCanvas.currentState);
        assertEquals(0xffffff, GameDriver.pixel(0, 0));
        // Canvas state 6 shows the loading bar.
        GameDriver.until(state(6), 60);
        GameDriver.frames(3);
        assertEquals(0x2ec9c2, GameDriver.pixel(71, 217));
        GameDriver.boot();                              // the loading steps run on their own thread
        // The left soft key answers yes to the sound prompt.
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(1, MainCanvas.currentState);
        assertTrue(Palette.soundOn);
    }

    @Test
    public void soundPromptNoTurnsSoundOff() {
        GameDriver.restart();
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(1, MainCanvas.currentState);
        assertFalse(Palette.soundOn);
    }

    @Test
    public void titleMenuWithoutSave() throws Exception {
        freshTitle();
        choose(1);
        // Rows 1-4 open states 202, 14, 4 and 200; the right soft key goes back to the title (1).
        assertEquals(202, MainCanvas.currentState);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(1, MainCanvas.currentState);
        choose(2);
        assertEquals(14, MainCanvas.currentState);
        boolean sound = Palette.soundOn;
        GameDriver.key(GameDriver.FIRE);
        // FIRE on screen 14 flips the sound setting.
        assertEquals(!sound, Palette.soundOn);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(1, MainCanvas.currentState);
        choose(3);
        assertEquals(4, MainCanvas.currentState);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(1, MainCanvas.currentState);
        choose(4);
        assertEquals(200, MainCanvas.currentState);
        // no save: the first entry is the new game (continue is not offered)
        freshTitle();
        choose(0);
        GameDriver.until(sceneState(1), 300);
        assertEquals(0, GameScene.stage);
        assertEquals(1, GameScene.mapId);
    }

    @Test
    public void pauseScreenLeftSoftKeyResumes() throws Exception {
        freshTitle();
        choose(0);
        GameDriver.until(sceneState(1), 300);
        // The pause comes while right is held, to show that held keys are dropped.
        GameDriver.press(-4);
        GameDriver.frames(2);
        int music = SoundManager.currentSoundId;
        STA.instance.pauseApp();
        int ticks = MainCanvas.tickCount;
        GameDriver.frames(3);
        assertEquals(0, GameCanvas.pressedKeys);
        assertEquals(-1, SoundManager.currentSoundId);
        GameDriver.release(-4);
        GameDriver.key(GameDriver.FIRE);
        // FIRE neither resumes nor advances a tick while paused.
        assertEquals(ticks, MainCanvas.tickCount);
        assertEquals(0, GameDriver.pixel(5, 5));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue(MainCanvas.tickCount > ticks);
        assertEquals(1, GameDriver.scene().state);
        // Resuming brings back the music playing before the pause.
        assertEquals(music, SoundManager.currentSoundId);
    }

    @Test
    public void saveInPlayShownAndRestoredByContinueAfterRestart() throws Exception {
        freshTitle();
        choose(0);
        GameDriver.until(sceneState(1), 300);
        // 40 frames of walking pick up the coin, so the score is above 0.
        GameDriver.hold(-4, 40);
        int score = GameScene.score;
        assertTrue(score > 0);
        // what touching the stage's exit door does (GameScene.updatePlayer): stage clear, saved
        GameDriver.scene().enterMap(100);
        GameDriver.until(sceneState(15), 10);
        // Read from the store itself, so this checks what was written, not the fields in memory.
        byte[] rec = record();
        assertEquals(1, rec[1]);
        assertEquals(1, rec[2]);
        // Cleared in memory so that only the save can bring them back.
        GameState.step = 0;
        GameScene.setScore(0);
        GameDriver.restart();
        GameDriver.toTitle();
        choose(0);
        // Choosing continue stays on the title but has already read the saved step and score.
        assertEquals(1, MainCanvas.currentState);
        assertEquals(1, GameState.savedStep);
        assertEquals(score, GameState.savedScore);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(MenuDialog.isActive());
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.until(sceneState(11), 30);
        assertEquals(1, GameState.step);
        assertEquals(score, GameScene.score);
    }

    @Test
    public void saveRecordRoundTripKeepsEveryPackedField() {
        GameDriver.restart();
        GameState.loadGame();
        GameScene.resetGame();
        GameState.step = 5;
        // 300 and 123456 need more than one byte each.
        GameScene.maxEnergy = 300;
        GameScene.setScore(123456);
        GameScene.level = 7;
        GameScene.flags[7] = 9;
        GameScene.secondRoleSkills[2] = 1;
        StageLogic.tipsShown[14] = 1;
        MainScreen.stones[8] = new Slot();
        MainScreen.stones[8].setId(0);
        MainScreen.stones[8].setValue(3);
        Mission.progress[9] = 4;
        GameState.extraFlags[5] = 1;
        // A stopped timer keeps playTime at 3723000 ms, which is saved in seconds as 3723.
        GameTimer.running = false;
        GameTimer.playTime = 3723000L;
        GameState.saveState(0);
        GameScene.resetGame();
        GameState.step = 0;
        GameState.loadGame();
        GameState.loadState(0);
        assertTrue(GameState.isSaved());
        assertEquals(5, GameState.step);
        assertEquals(300, GameScene.maxEnergy);
        assertEquals(123456, GameScene.score);
        assertEquals(7, GameScene.level);
        assertEquals(9, GameScene.flags[7]);
        assertEquals(1, GameScene.secondRoleSkills[2]);
        assertEquals(1, StageLogic.tipsShown[14]);
        assertEquals(3, MainScreen.stones[8].getValue());
        // The count is taken again from the stones loaded: one slot is filled.
        assertEquals(1, MainScreen.stoneCount);
        assertEquals(4, Mission.progress[9]);
        assertEquals(1, GameState.extraFlags[5]);
        assertEquals(3723, GameState.lastTime);
        // endGame drops the save, so none is found afterwards.
        GameState.endGame();
        GameState.loadGame();
        assertFalse(GameState.isSaved());
    }
}
