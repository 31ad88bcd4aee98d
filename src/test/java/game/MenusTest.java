package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.text.MenuDialog;

/** The pause menu, the ring menu and its screens, the shop, and the rules they rest on. */
public class MenusTest {

    private static final int FIRE = GameDriver.FIRE;
    private static final int LEFT = GameDriver.LEFT_SOFT;
    private static final int RIGHT = GameDriver.RIGHT_SOFT;

    private static GameDriver.Condition sceneState(final int s) {
        return new GameDriver.Condition() {
            public boolean holds() {
                // Holds on the game screen (MainCanvas state 7) with the given scene state.
                return MainCanvas.currentState == 7 && GameDriver.scene().state == s;
            }
        };
    }

    private static int state() {
        return GameDriver.scene().state;
    }

    private static void key(int code) {
        GameDriver.key(code);
    }

    /** A new game on a phone without a save, in play on map 1. */
    private static void play() {
        try {
            // Each test starts from no save; restart makes the game read the store afresh.
            RecordStore.deleteRecordStore("qijizhidao_vN73nomarl");
        } catch (Exception e) {
            // no store yet
        }
        GameDriver.restart();
        GameDriver.toTitle();
        key(FIRE);
        GameDriver.until(sceneState(1), 300);
    }

    /** Opens a scene state as the scripts and menus do (requestState), then paints its first frame. */
    private static void open(int s) {
        GameDriver.scene().requestState(s);
        // Two frames are painted before the state is checked.
        GameDriver.frames(2);
        assertEquals(s, state());
    }

    private static Slot stone(int id, int rotation) {
        Slot s = new Slot();
        s.setId(id);
        s.setValue(rotation);
        return s;
    }

    @Test
    public void pauseMenuContinueSettingsHelpBackToTitle() {
        play();
        key(LEFT);
        assertEquals(2, state());
        key(FIRE);                                   // 继续游戏
        assertEquals(1, state());
        key(LEFT);
        // -2 moves the selection down: two steps from 继续游戏 reach 设置.
        key(-2);
        key(-2);
        key(FIRE);                                   // 设置
        // Settings is MainCanvas state 14; the right soft key returns to the pause menu, scene
        // state 2.
        assertEquals(14, MainCanvas.currentState);
        key(RIGHT);
        assertEquals(7, MainCanvas.currentState);
        assertEquals(2, state());
        key(-2);
        key(FIRE);                                   // 帮助
        assertEquals(4, MainCanvas.currentState);
        key(RIGHT);
        key(-2);
        key(FIRE);                                   // 返回主菜单: "确认退出？"
        assertTrue(MenuDialog.isActive());
        key(RIGHT);                                  // 否
        GameDriver.frame();
        assertFalse(MenuDialog.isActive());
        assertEquals(7, MainCanvas.currentState);
        assertEquals(2, state());
        // Asked again, the left soft key answers "yes" and leaves for MainCanvas state 3.
        key(FIRE);
        key(LEFT);                                   // 是
        GameDriver.frame();
        assertEquals(3, MainCanvas.currentState);
    }

    @Test
    public void ringMenuScreensAndAStoneSlabPickedUpInPlay() {
        play();
        // map 1's exit leads to map 2, which holds a stone slab: the player is put on it
        GameDriver.scene().enterMap(2);
        GameDriver.frame();
        GameDriver.until(sceneState(1), 100);
        app.game.creature.BattleRole[] objects = GameDriver.scene().world.map.objects;
        for (int i = 0; i < objects.length; i++) {
            // Type 5 is the stone slab among map 2's objects.
            if (objects[i] != null && objects[i].getType() == 5) {
                GameDriver.scene().player.setPos(objects[i].getPosX(), objects[i].getPosY());
            }
        }
        GameDriver.until(new GameDriver.Condition() {
            public boolean holds() {
                // The slab must be picked up within 60 frames of standing on it.
                return MainScreen.stoneCount == 1;
            }
        }, 60);
        assertTrue(StageLogic.stoneUnseen);
        key(FIRE);                                   // "获得 1个“神秘石板”！"
        GameDriver.until(sceneState(1), 60);
        key(RIGHT);
        assertEquals(3, state());
        GameDriver.frames(6);
        key(FIRE);                                   // the ring opens on 角色
        // Key 3 (51) steps the ring forward one screen, state 4 to 8.
        for (int i = 4; i <= 8; i++) {               // role, item bag, beetle, quest log, stone board
            GameDriver.frames(3);
            assertEquals(i, state());
            key(51);
        }
        key(49);                                     // 3 wrapped round to the role screen, 1 back
        assertEquals(8, state());
        assertFalse(StageLogic.stoneUnseen);           // the board seen: no more "新"
        key(RIGHT);
        assertEquals(3, state());
        GameDriver.frames(6);
        key(RIGHT);
        GameDriver.until(sceneState(1), 20);
        key(RIGHT);
        GameDriver.frames(6);
        key(-3);                                     // from 角色 round to 甲虫 (beetle status)
        key(-3);
        key(-3);
        key(FIRE);
        assertEquals(6, state());
        int edge = GameDriver.pixel(147, 107);       // stamina 3 (level 1) is one and a half hearts:
        assertEquals(edge, GameDriver.pixel(163, 107));   // the second heart is filled (half) at its left edge,
        assertFalse(edge == GameDriver.pixel(179, 107));  // the third stays empty
        key(LEFT);                                   // 甲虫升级: the purchase of item 3
        assertEquals(203, MainCanvas.currentState);
        key(RIGHT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);
        key(RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void shopBuysWithMoneyAndOpensTheGoldPurchase() {
        play();
        // 250 gold: item 0 at 100 leaves 150.
        GameScene.setScore(250);
        open(9);                                     // as the shop NPC's script command does
        key(FIRE);                                   // item 0, price 100: "确认购买？"
        assertTrue(MenuDialog.isActive());
        key(LEFT);
        GameDriver.frame();
        assertEquals(150, GameScene.score);
        // flags[i] counts the item owned; one purchase sets 1.
        assertEquals(1, GameScene.flags[0]);
        key(FIRE);                                   // "购买成功"
        key(LEFT);                                   // 购买金币
        assertEquals(203, MainCanvas.currentState);
        assertEquals(9, state());
    }

    @Test
    public void shopRefusesWithoutMoneyOrOwnedAndSavesAPurchase() {
        play();
        GameScene.setScore(1500);
        open(9);
        key(-2);
        key(-4);                                     // item 5, price 1000
        // The first FIRE asks, the second confirms.
        key(FIRE);
        key(FIRE);
        GameDriver.frame();
        assertEquals(1, GameScene.flags[5]);
        // 1500 - 1000 = 500.
        assertEquals(500, GameScene.score);
        key(FIRE);
        key(FIRE);                                   // owned: a message only, FIRE closes it
        key(FIRE);
        GameDriver.frame();
        assertEquals(1, GameScene.flags[5]);
        assertEquals(500, GameScene.score);
        // -3 steps left to item 4.
        key(-3);                                     // item 4, price 800 > 500: a message only
        key(FIRE);
        key(FIRE);
        GameDriver.frame();
        assertEquals(0, GameScene.flags[4]);
        assertEquals(500, GameScene.score);
        key(-1);                                     // item 1 (dumplings, 200) may be bought again
        key(-4);
        // Each round asks, confirms and closes the success message; two buys at 200 take 500 down
        // to 100.
        for (int i = 0; i < 2; i++) {
            key(FIRE);
            key(FIRE);
            GameDriver.frame();
            key(FIRE);
        }
        assertEquals(2, GameScene.flags[1]);
        assertEquals(10, GameScene.ammo);
        assertEquals(100, GameScene.score);
        // Flags and score are overwritten in memory, so only loadState(0) can bring back the saved
        // purchase.
        GameScene.flags[5] = 0;
        GameScene.setScore(0);
        GameState.loadState(0);
        assertEquals(1, GameScene.flags[5]);
        assertEquals(100, GameScene.score);
    }

    @Test
    public void stoneBoardPicksRotatesOnlyThePickedStoneAndSwaps() {
        play();
        // Nine cells for a 3x3 board; stones go in cells 0 and 1.
        MainScreen.stones = new Slot[9];
        MainScreen.stones[0] = stone(2, 3);
        MainScreen.stones[1] = stone(5, 0);
        MainScreen.stoneCount = 2;
        open(8);
        key(FIRE);                                   // edit mode
        // Key 3 rotates only a picked stone.
        key(51);                                     // nothing picked: no rotation
        assertEquals(3, MainScreen.stones[0].getValue());
        key(FIRE);                                   // pick stone 0
        // Rotations run 0..3: 3 + 1 wraps to 0, and two steps back with key 1 give 2.
        key(51);
        assertEquals(0, MainScreen.stones[0].getValue());
        key(49);
        key(49);
        assertEquals(2, MainScreen.stones[0].getValue());
        // Right, from cell 0 to cell 1.
        key(-4);
        key(FIRE);                                   // swap with stone 1
        assertEquals(5, MainScreen.stones[0].getId());
        assertEquals(2, MainScreen.stones[1].getId());
        key(FIRE);                                   // pick stone 1, move it to the empty cell below
        // Down from cell 1 is cell 4: three cells to a row.
        key(-2);
        key(FIRE);
        assertNull(MainScreen.stones[1]);
        assertEquals(2, MainScreen.stones[4].getId());
        // Up, back to the now empty cell 1.
        key(-1);
        key(FIRE);                                   // an empty cell cannot be picked
        key(51);
        assertNull(MainScreen.stones[1]);
        key(RIGHT);
        assertEquals(8, state());
        key(RIGHT);
        assertEquals(3, state());
    }

    @Test
    public void addStoneGivesEachOfTheNinePiecesOnceAfterLoadedOnes() {
        GameDriver.restart();
        GameScene.resetGame();
        MainScreen.stones[4] = stone(3, 1);          // as GameState.loadState leaves a saved stone
        MainScreen.stoneCount = 1;
        // Ten calls for nine pieces: the tenth must add nothing.
        for (int i = 0; i < 10; i++) {
            GameScene.menu.addStone();
        }
        assertEquals(9, MainScreen.stoneCount);
        int seen = 0;
        for (int i = 0; i < 9; i++) {
            // One bit per id: 511 is bits 0 to 8, so ids 0 to 8 each appear, and nine cells make
            // each appear once.
            seen |= 1 << MainScreen.stones[i].getId();
            assertTrue(MainScreen.stones[i].getValue() >= 0 && MainScreen.stones[i].getValue() <= 3);
        }
        assertEquals(511, seen);
        // The loaded stone keeps its cell.
        assertEquals(3, MainScreen.stones[4].getId());
        assertTrue(StageLogic.stoneUnseen);
    }

    @Test
    public void returnBadgeSpendsItselfAndGoesToStageSelect() {
        play();
        open(5);
        key(-2);                                     // item 4: none owned, nothing to use
        key(FIRE);
        assertFalse(MenuDialog.isActive());
        // One badge and two of item 0 owned.
        GameScene.flags[4] = 1;
        GameScene.flags[0] = 2;
        key(FIRE);
        key(RIGHT);                                  // 否
        GameDriver.frame();
        assertEquals(5, state());
        assertEquals(1, GameScene.flags[4]);
        key(FIRE);
        key(LEFT);                                   // 是
        GameDriver.frame();
        // "Yes" spends the badge and opens stage select, scene state 11; item 0 is untouched.
        assertEquals(11, state());
        assertEquals(0, GameScene.flags[4]);
        assertEquals(2, GameScene.flags[0]);
    }
}
