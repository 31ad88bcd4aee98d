package app.ui.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.creature.Role;
import app.resource.HeadlessDevice;
import app.resource.Resource;
import app.sprite.anim.FrameCache;
import app.sprite.anim.SequenceTable;
import app.sprite.anim.SimpleSequence;
import app.text.GameCanvas;
import game.MainCanvas;

/**
 * Stage 0's data (tools/gen_data.py) that the play tests do not reach: the duel backdrop and the map tiles, and the
 * actor tables and animations read through Role, SequenceTable and FrameCache. (Maps 1, 2 and the hub are walked
 * by PlayTest.)
 */
public class StageDataTest {

    @BeforeClass
    public static void setUp() {
        HeadlessDevice.start();
        MainCanvas.rawResources = Resource.loadResource("text", 0);
        Role.loadTables();
    }

    private static SimpleSequence play(SequenceTable table, FrameCache pool, int id, int frameBase) {
        SimpleSequence s = table.create(id, frameBase);
        s.reset();
        // One frame is drawn before the pool's width is checked.
        s.draw(120, 160, 20, 0, -1);
        assertTrue("sequence " + id + " has a frame", pool.getWidth() > 0);
        return s;
    }

    @Test
    public void actorsAndAnimations() {
        assertEquals(40, Role.stats.length);
        Image screen = Image.createImage(240, 320);
        GameCanvas.graphics = screen.getGraphics();
        FrameCache pool = new FrameCache(new Role(), "spriteframe", 0);
        SequenceTable table = new SequenceTable("spriteseq", pool);
        // Each kind is a row of Role.stats; its nine entries are sequence offsets from
        // roleIdBase[0].
        int[] kinds = {0, 1, 29, 26, 28, 36, 2, 5};
        for (int k = 0; k < kinds.length; k++) {
            for (int a = 0; a < 9; a++) {
                play(table, pool, Role.roleIdBase[0] + Role.stats[kinds[k]][a], Role.spriteIdBase[0]);
            }
        }
        play(table, pool, Role.roleIdBase[0], Role.spriteIdBase[0]);
        play(table, pool, 155, Role.spriteIdBase[0]);
        // effects that the code waits on must end
        int[] effects = {14, 16, 18, 19, 20, 21, 22, 23};
        for (int i = 0; i < effects.length; i++) {
            SimpleSequence s = play(table, pool, effects[i], 777);
            int ticks = 0;
            // 50 ticks bound the loop, so an effect that never ends fails the assert below instead
            // of hanging.
            while (!s.isFinished() && ticks < 50) {
                s.advance();
                ticks++;
            }
            assertTrue("effect " + effects[i] + " ends", s.isFinished());
        }
        for (int i = 26; i <= 32; i++) {
            play(table, pool, i, 0);
        }
        assertTrue(table.create(28, 0).frameCount() >= 18);
        // 多啦's body drawn with its feet at (120, 160): the placeholder's outline shows
        Image fresh = Image.createImage(240, 320);
        GameCanvas.graphics = fresh.getGraphics();
        // A fresh image, so nothing drawn earlier can colour the pixel checked.
        play(table, pool, Role.roleIdBase[0] + Role.stats[0][0], Role.spriteIdBase[0]);
        int[] rgb = new int[1];
        // The pixel just above the feet point, at y 159, is read.
        fresh.getRGB(rgb, 0, 1, 120, 159, 1, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void duelBackdropTilesAndLayerPictures() {
        // createLayer(0, 97) loads the beetle duel's backdrop as GameMap.loadMap loads a map block
        MapLayer layer = new MapLayer(0, 97, 110, null);
        layer.load();
        // TiledViewport needs the map 40 px larger than the 240 x 320 view
        assertTrue(layer.getHeight() >= 280);
        assertTrue(layer.getWidth() >= 360);
        Resource tiles = Resource.loadResource("map00", -1);
        for (int i = 0; i < 4; i++) {
            assertNotNull(tiles.getImage(i));
        }
        Role role = new Role();
        Resource items = role.getData(1);
        for (int t = 0; t <= 14; t++) {
            assertNotNull("item " + t, items.getImage(t));
        }
        assertEquals(40, items.getFrameHeight(14));
        for (int k = 1; k <= 3; k++) {
            assertNotNull("shot " + k, role.getData(3).getImage(k));
        }
        for (int i = 0; i <= 25; i++) {
            assertNotNull(role.getData(0).getImage(i));
            assertNotNull(role.getData(2).getImage(i));
        }
        for (int i = 19; i <= 21; i++) {
            assertNotNull(role.getData(12).getImage(i));
        }
    }
}
