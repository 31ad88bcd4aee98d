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
 * Stage 0's data (tools/gen_data.py): maps 1 and 2 read through MapLayer as GameMap reads them, and the actor
 * tables and animations read through Role, SequenceTable and FrameCache.
 */
public class StageDataTest {

    @BeforeClass
    public static void setUp() {
        HeadlessDevice.start();
        MainCanvas.rawResources = Resource.loadResource("text", 0);
        Role.loadTables();
    }

    private static MapLayer map(int mapId) {
        return block(mapId + 58);
    }

    // GameMap.loadMap(0, mapId + 58) and createLayer(0, 97) (the duel backdrop) load these blocks
    private static MapLayer block(int index) {
        MapLayer layer = new MapLayer(0, index, 110, null);
        layer.load();
        // TiledViewport needs the map 40 px larger than the 240 x 320 view
        assertTrue(layer.getHeight() >= 280);
        assertTrue(layer.getWidth() >= 360);
        return layer;
    }

    private static int count(int[][] entries, int code) {
        int n = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] == code) {
                n++;
            }
        }
        return n;
    }

    private static int[] first(int[][] entries, int code) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] == code) {
                return entries[i];
            }
        }
        throw new AssertionError("no marker " + code);
    }

    private static void assertCreatures(int[][] entries) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] == 3 || entries[i][2] == 4) {
                int kind = entries[i][3] - 2;
                assertTrue(kind >= 0 && kind < Role.stats.length);
                assertTrue("creature " + kind + " can stand", Role.stats[kind][0] > 0);
                assertTrue("creature " + kind + " has health", Role.stats[kind][9] > 0);
            }
        }
    }

    @Test
    public void firstMap() {
        MapLayer layer = map(1);
        int[][] e = layer.collectEntries();
        assertEquals(1, count(e, 0));
        assertEquals(2, first(e, 1)[3]);
        assertEquals(1, count(e, 3));
        assertEquals(1, count(e, 4));
        assertTrue(first(e, 3)[3] != first(e, 4)[3]);
        assertCreatures(e);
        boolean[] types = new boolean[10];
        for (int i = 0; i < e.length; i++) {
            if (e[i][2] == 5) {
                types[e[i][3] - 1] = true;
            }
        }
        assertTrue(types[0] && types[1] && types[4] && types[6] && types[8] && types[9]);
        // cells are 20 px; the spawn stands on floor (1); a ledge (2 then 1) tops the vine (41)
        assertEquals(20, layer.getCellWidth());
        assertEquals(20, layer.getCellHeight());
        int[] spawn = first(e, 0);
        assertEquals(1, layer.getAttribute((spawn[1] + 7) / 20, (spawn[0] + 7) / 20));
        boolean vine = false;
        for (int c = 0; c < layer.getHeight() / 20; c++) {
            if (layer.getAttribute(16, c) == 41) {
                vine = true;
                assertEquals(2, layer.getAttribute(11, c));
                assertEquals(1, layer.getAttribute(11, c + 1));
            }
        }
        assertTrue(vine);
    }

    @Test
    public void lastMapAndBackdrop() {
        int[][] e = map(2).collectEntries();
        assertEquals(1, count(e, 0));
        assertEquals(0, first(e, 1)[3]);
        assertTrue(count(e, 3) > 0);
        assertCreatures(e);
        assertEquals(100, first(map(0).collectEntries(), 1)[3]);
        block(97);
        Resource tiles = Resource.loadResource("map00", -1);
        for (int i = 0; i < 4; i++) {
            assertNotNull(tiles.getImage(i));
        }
    }

    private static SimpleSequence play(SequenceTable table, FrameCache pool, int id, int rate) {
        SimpleSequence s = table.create(id, rate);
        s.reset();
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
        play(table, pool, Role.roleIdBase[0] + Role.stats[0][0], Role.spriteIdBase[0]);
        int[] rgb = new int[1];
        fresh.getRGB(rgb, 0, 1, 120, 159, 1, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void layerPictures() {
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
