package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.creature.Creature;
import app.script.InputHandler;
import app.text.MenuDialog;

/** The hub's story scripts - the scene script on entering, the key-5 areas, the auto area. */
public class HubScriptsTest {

    private static Creature scriptCreature() throws Exception {
        java.lang.reflect.Field f = ScriptRunner.class.getDeclaredField("objects");
        f.setAccessible(true);
        // objects[0] is the creature that scene_00() moves, null once it is removed.
        Creature[] objects = (Creature[]) f.get(GameScene.engine.scriptRunner);
        return objects == null ? null : objects[0];
    }

    @Test
    public void sceneScriptAreasAndAutoArea() throws Exception {
        GameDriver.toHub();
        GameScene s = GameDriver.scene();
        assertEquals(0, GameScene.mapId);
        // scene_00(): input is locked while it runs; the first dialog has two pages, then the other speaker
        assertTrue(InputHandler.isRunning());
        int x = s.player.getPosX();
        // Holding a direction for 10 frames must not move the player while the script runs.
        GameDriver.hold(-4, 10);
        assertEquals(x, s.player.getPosX());
        // Two strokes page through the first dialog's two pages; the other speaker's box is then
        // open.
        GameDriver.key(53);
        GameDriver.key(53);
        assertTrue(ScriptRunner.isDialogActive());
        // 8 frames before the next key, since a dialog takes keys after 8.
        GameDriver.frames(8);
        GameDriver.key(53);
        assertFalse(ScriptRunner.isDialogActive());
        assertEquals(200, scriptCreature().getPosX());
        GameDriver.frames(12);
        // 200 to 260 in 12 frames: the creature moves 5 px a frame, then is removed.
        assertEquals(260, scriptCreature().getPosX());
        GameDriver.frames(12);
        assertNull(scriptCreature());
        assertFalse(InputHandler.isRunning());

        // a message
        GameDriver.walkToArea(1);
        GameDriver.key(53);
        assertTrue(MenuDialog.isActive() && InputHandler.isRunning());
        GameDriver.key(53);
        assertFalse(MenuDialog.isActive() || InputHandler.isRunning());

        // yes/no: "no" changes nothing, "yes" pays 100 gold for full hearts
        GameScene.setScore(150);
        GameScene.hearts = 2;
        GameDriver.walkToArea(2);
        GameDriver.key(53);
        // The right soft key answers "no".
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frame();
        assertFalse(InputHandler.isRunning());
        assertEquals(2, GameScene.hearts);
        // Talking again and key 5 answer "yes".
        GameDriver.key(53);
        GameDriver.key(53);
        GameDriver.frame();
        assertEquals(GameScene.maxHearts, GameScene.hearts);
        assertEquals(50, GameScene.score);

        // the shop keeper talks, then opens the shop (state 9)
        GameDriver.walkToArea(3);
        GameDriver.key(53);
        GameDriver.frames(8);
        GameDriver.key(53);
        GameDriver.frame();
        assertEquals(9, s.state);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frames(2);
        assertEquals(1, s.state);

        // the first touch of the exit runs the auto area once; the next one clears the stage
        GameDriver.press(-4);
        // Walks right until the auto area's script starts, at most 300 frames.
        for (int i = 0; i < 300 && !InputHandler.isRunning(); i++) {
            GameDriver.frame();
        }
        GameDriver.release(-4);
        GameDriver.frames(3);
        assertTrue(MenuDialog.isActive());
        assertEquals(1, s.state);
        GameDriver.key(53);
        GameDriver.frames(3);
        // The second touch clears the stage: scene state 15.
        assertEquals(15, s.state);
    }
}
