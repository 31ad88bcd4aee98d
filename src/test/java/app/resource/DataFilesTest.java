package app.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.font.BitmapFont;
import app.text.AudioPlayer;
import app.text.GameCanvas;
import app.text.TextPanel;

/**
 * The data files under src/main/resources (written by tools/gen_data.py), loaded as the game loads them:
 * containers through Resource.loadResource, text frames through TextPanel.loadText and split on '|'.
 */
public class DataFilesTest {

    /**
     * Runs once before any test in this class. The image and resource loaders below depend on it.
     */
    @BeforeClass
    public static void startDevice() {
        HeadlessDevice.start();
    }

    // ---- image banks of ResourceCache ------------------------------------------------------------------

    private static Resource bank(String name) {
        Resource res = Resource.loadResource(name, -1);
        assertNotNull(name, res);
        assertTrue(name + " is an ImageBank", res instanceof ImageBank);
        return res;
    }

    /** frames[k] = {id, width, height}: the picture exists and has the size the code cuts from it. */
    private static void assertFrames(String name, int[][] frames) {
        Resource res = bank(name);
        for (int k = 0; k < frames.length; k++) {
            int id = frames[k][0];
            Image img = res.getImage(id);
            assertNotNull(name + " frame " + id, img);
            assertEquals(name + " frame " + id + " width", frames[k][1], img.getWidth());
            assertEquals(name + " frame " + id + " height", frames[k][2], img.getHeight());
            // The size stored in the PNG header must agree with the decoded image as well as with
            // the expected size.
            assertEquals(name + " frame " + id + " IHDR width", frames[k][1], res.getFrameWidth(id));
            assertEquals(name + " frame " + id + " IHDR height", frames[k][2], res.getFrameHeight(id));
        }
    }

    private static void assertPresent(String name, int from, int to) {
        Resource res = bank(name);
        for (int id = from; id <= to; id++) {
            assertNotNull(name + " frame " + id, res.getImage(id));
        }
    }

    private static void assertEmpty(String name, int[] ids) {
        Resource res = bank(name);
        for (int k = 0; k < ids.length; k++) {
            assertNull(name + " frame " + ids[k] + " stays empty", res.getImage(ids[k]));
        }
    }

    @Test
    public void imageBanks() {
        assertPresent("ui", 0, 24);
        assertPresent("ui", 26, 34);
        assertFrames("ui", new int[][]{{5, 33, 39}, {6, 31, 35}, {7, 40, 40}, {19, 17, 17}, {20, 17, 17}});
        // Frame 25 must stay empty between the present ranges 0..24 and 26..34.
        assertEmpty("ui", new int[]{25});
        // Only these menu ids must exist; ids not listed may be absent.
        int[] used = {0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 14, 18, 19, 20, 21, 22, 23, 24, 25, 29, 32, 33, 35, 36,
                37, 38, 40, 41, 42};
        Resource res = bank("menu");
        for (int k = 0; k < used.length; k++) {
            assertNotNull("menu frame " + used[k], res.getImage(used[k]));
        }
        assertFrames("menu", new int[][]{{1, 64, 16}, {3, 32, 15}, {11, 60, 30}, {13, 29, 24}, {14, 13, 24},
                {19, 38, 16}, {23, 130, 18}, {25, 36, 16}});
        // Integer halving: a width of 1 gives 0, so frame 5 must be at least 2 pixels wide.
        assertTrue("border corner", res.getFrameWidth(5) / 2 > 0);
        // Negative ids must give null rather than throw.
        for (int id = -13; id <= -1; id++) {
            assertNull("menu frame " + id, res.getImage(id));
        }
        assertPresent("micon", 0, 16);
        assertPresent("menubord", 0, 12);
        assertFrames("menubord", new int[][]{{0, 60, 60}, {8, 60, 60}});
        assertPresent("load", 0, 6);
        // 22 * 12 = 264 pixels high.
        assertFrames("loading", new int[][]{{3, 105, 22 * 12}});
        assertPresent("loading", 4, 4);
        assertPresent("mainmenu", 0, 8);
        // 19 * 8 = 152 and 21 * 8 = 168 pixels high.
        assertFrames("mainmenu", new int[][]{{3, 99, 19 * 8}, {4, 121, 21 * 8}});
        assertNull(bank("mainmenu").getImage(-3));
        assertPresent("smallgame", 0, 8);
        assertEmpty("smallgame", new int[]{9, 10});
        assertPresent("head", 0, 9);
        assertPresent("teach", 0, 19);
        assertEmpty("teach", new int[]{20});
        // These banks must load, yet hold zero frames.
        assertEquals(0, bank("miscbig").getFrameCount());
        assertEquals(0, bank("n97").getFrameCount());
    }

    @Test
    public void recolouredFramesAreIndexed() {
        // palette 100 = grey (PngTools.toGrayscale rewrites PLTE); it returns null on a PNG without PLTE
        assertNotNull(PngTools.toGrayscale(frameBytes("micon", 8)));
        assertNotNull(PngTools.toGrayscale(frameBytes("loading", 3)));
        assertNotNull(PngTools.toGrayscale(frameBytes("load", 0)));
        assertNotNull(PngTools.recolorPalette(frameBytes("load", 1), new int[]{0xFF0000}, new int[]{0x00FF00}));
        assertNotNull(bank("micon").getImage(8, (byte) 100));
        assertNotNull(bank("loading").getImage(3, (byte) 100));
    }

    private static byte[] frameBytes(String name, int id) {
        // frames are whole PNG files one after the other (the banks used here have no empty frame before id)
        ImageBank res = (ImageBank) bank(name);
        // Frame id starts after the summed lengths of frames 0 to id-1. For id 3, three PNGs are
        // skipped.
        int start = 0;
        for (int i = 0; i < id; i++) {
            start += pngLength(res.data, start);
        }
        byte[] out = new byte[pngLength(res.data, start)];
        System.arraycopy(res.data, start, out, 0, out.length);
        return out;
    }

    private static int pngLength(byte[] d, int start) {
        // At or past the end the length is 0, so a frame beyond the data gives an empty array.
        if (start >= d.length) {
            return 0;
        }
        // Skips the 8-byte PNG signature.
        int pos = start + 8;
        while (true) {
            // Chunk length is 4 bytes, big-endian, unsigned per byte.
            int len = ((d[pos] & 255) << 24) | ((d[pos + 1] & 255) << 16) | ((d[pos + 2] & 255) << 8) | (d[pos + 3] & 255);
            boolean end = d[pos + 4] == 'I' && d[pos + 5] == 'E' && d[pos + 6] == 'N' && d[pos + 7] == 'D';
            // Each chunk is 4 length + 4 type + data + 4 CRC = 12 + len bytes. An empty IEND adds
            // 12. The data must contain an IEND, or indexing runs past the end and throws.
            pos += 12 + len;
            if (end) {
                return pos - start;
            }
        }
    }

    // ---- plain pictures ---------------------------------------------------------------------------------

    private static Image picture(String path) throws Exception {
        InputStream in = Resource.class.getResourceAsStream(path);
        assertNotNull(path, in);
        return Image.createImage(in);
    }

    @Test
    public void pictures() throws Exception {
        picture("/logores/0.png");
        picture("/logores/1.png");
        for (int i = 0; i < 19; i++) {
            Image img = picture("/moregame/" + i + ".png");
            // Both sides of each of the 19 pictures, 0 to 18, must be even.
            assertTrue(img.getWidth() % 2 == 0 && img.getHeight() % 2 == 0);
        }
    }

    // ---- the text bundle --------------------------------------------------------------------------------

    private static TextPanel textFrame(int n) {
        Resource res = Resource.loadResource("text", 0);
        assertNotNull("text", res);
        assertTrue("text is a BinResource (type 3)", res instanceof BinResource);
        TextPanel panel = new TextPanel();
        panel.loadText(res.openFrameStream(n));
        return panel;
    }

    private static String[] fields(TextPanel panel, int line, int width) {
        TextPanel fields = new TextPanel();
        fields.setText(panel.getLine(line));
        // Each '|' becomes a line break. The large widths used below keep wrapping from adding
        // breaks, while 240 and 180 match the widths the game splits at.
        fields.setWrappedText(width, "|");
        String[] out = new String[fields.getLineCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = fields.getLine(i);
        }
        return out;
    }

    @Test
    public void textFrames() {
        // SpritePhysics.loadStage: line mapId+1 of frame 0 (1 on a replay)
        for (int frame = 0; frame <= 1; frame++) {
            TextPanel t = textFrame(frame);
            for (int map = 0; map <= 2; map++) {
                String[] f = fields(t, map + 1, 10000);
                assertTrue(f[1].startsWith("多啦"));
                for (int i = 2; i <= 6; i++) {
                    Integer.parseInt(f[i]);
                }
            }
        }
        // SpritePhysics.loadConfig: int|int|label per stage, split at width 240
        TextPanel t = textFrame(14);
        // Exactly 12 lines, one per stage, each with three fields.
        assertEquals(12, t.getLineCount());
        for (int i = 0; i < 12; i++) {
            String[] f = fields(t, i, 240);
            assertEquals(3, f.length);
            Integer.parseInt(f[0]);
            Integer.parseInt(f[1]);
            assertTrue(f[2].length() > 0);
        }
        TextPanel index = textFrame(2);
        for (int v = 0; v <= 4; v++) {
            String[] f = fields(index, v + 1, 10000);
            for (int i = 1; i <= 4; i++) {
                // Values are 1-based; subtracting 1 must give an index of 0 or more.
                assertTrue(Integer.parseInt(f[i]) - 1 >= 0);
            }
        }
        TextPanel lines = textFrame(4);
        for (int line = 1; line <= 12; line++) {
            assertEquals(5, fields(lines, line, 10000).length);
        }
        TextPanel frames = textFrame(5);
        assertEquals(7, frames.getLineCount());
        for (int v = 1; v <= 6; v++) {
            String[] f = fields(frames, v, 10000);
            assertEquals(10, f.length);
            for (int j = 3; j < f.length; j++) {
                // Empty fields are allowed; any non-empty one must parse as an int.
                if (!f[j].equals("")) {
                    Integer.parseInt(f[j]);
                }
            }
        }
        // MainCanvas.saveTitles.getLine(cleared stages 0..11); the help page
        assertTrue(textFrame(3).getLineCount() >= 12);
        assertTrue(textFrame(6).getLineCount() > 0);
        TextPanel scripts = textFrame(7);
        assertTrue(scripts.getLineCount() >= 2);
        for (int i = 1; i < scripts.getLineCount(); i++) {
            Integer.parseInt(fields(scripts, i, 1000)[2]);
        }
        TextPanel quests = textFrame(8);
        assertEquals(10, quests.getLineCount());
        for (int i = 0; i < 10; i++) {
            Integer.parseInt(fields(quests, i, 10000)[2]);
        }
        TextPanel skills = textFrame(12);
        for (int i = 0; i < 4; i++) {
            assertEquals(3, fields(skills, i, 1000).length);
        }
        TextPanel role = textFrame(13);
        assertEquals(7, role.getLineCount());
        assertEquals(2, TextPanel.splitLines(role.getLine(6), "|", 180, true).length);
        TextPanel shop = textFrame(15);
        assertEquals(8, shop.getLineCount());
        // indexOf above 0 means "*5" occurs, but not at the very start.
        assertTrue(fields(shop, 1, 100000000)[0].indexOf("*5") > 0);
        for (int i = 0; i < 8; i++) {
            Integer.parseInt(fields(shop, i, 100000000)[3]);
        }
    }

    // ---- font, trig, sounds -----------------------------------------------------------------------------

    @Test
    public void font() throws Exception {
        BitmapFont font = new BitmapFont();
        font.load(Resource.class.getResourceAsStream("/font_.font"));
        assertEquals(12, font.getHeight());
        String drawn = "正在前往：甲虫级别:道具收集率%键购买0123456789/x+";
        for (int i = 0; i < drawn.length(); i++) {
            // Every character the game draws must have a width, or it would be drawn as nothing.
            assertTrue("width of " + drawn.charAt(i), font.getCharWidth(drawn.charAt(i)) > 0);
        }
        // A CJK glyph is 12 wide, equal to the font height.
        assertEquals(12, font.getCharWidth('多'));
    }

    /** A stream that gives at most 7 bytes a read and reports none available, as a jar or network stream may. */
    private static InputStream inPieces(final InputStream in) {
        return new InputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 7 bytes makes a loader that expects one read to fill its
                // buffer fail. available() is inherited, so it reports 0.
                return in.read(b, off, Math.min(len, 7));
            }
        };
    }

    private static DataInputStream container(String name) throws IOException {
        DataInputStream in = new DataInputStream(inPieces(Resource.class.getResourceAsStream("/" + name)));
        in.readByte();                               // the type byte, as Resource.loadResource reads it
        return in;
    }

    @Test
    public void loadersReadStreamsThatArriveInPieces() throws Exception {
        BitmapFont font = new BitmapFont();
        // Before load the width is 0, and drawString must not throw.
        assertEquals(0, font.getCharWidth('多'));     // not loaded yet: no width, nothing drawn
        font.drawString(Image.createImage(24, 24).getGraphics(), "多", 0, 0, 0);
        font.load(inPieces(Resource.class.getResourceAsStream("/font_.font")));
        assertEquals(12, font.getCharWidth('多'));
        ImageBank ui = new ImageBank();
        ui.load(container("ui"), -1);
        assertEquals(33, ui.getImage(5).getWidth());
        RawResource seq = new RawResource();
        seq.load(container("spriteseq"));
        // A piecewise read must give the same bytes as a normal load.
        assertArrayEquals(Resource.loadResource("spriteseq", -1).getRawData(), seq.getRawData());
        TextPanel t = new TextPanel();
        t.loadText(new DataInputStream(inPieces(Resource.loadResource("text", -1).openFrameStream(14))));
        assertEquals(textFrame(14).getLine(11), t.getLine(11));
        Field data = AudioPlayer.class.getDeclaredField("data");
        data.setAccessible(true);
        // The private byte array must hold all 444 bytes of /snd0, even when they arrive in
        // pieces.
        assertEquals(444, ((byte[]) data.get(new AudioPlayer(inPieces(Resource.class.getResourceAsStream("/snd0"))))).length);
    }

    @Test
    public void trig() throws Exception {
        DataInputStream in = new DataInputStream(Resource.class.getResourceAsStream("/trig"));
        int[] sin = table("SIN_TABLE");
        int[] atan = table("ATAN_TABLE");
        // 91 sine values (indices 0..90) and 90 arctangent values.
        assertEquals(91, sin.length);
        assertEquals(90, atan.length);
        for (int i = 0; i < 91; i++) {
            assertEquals(sin[i], in.readUnsignedShort());
        }
        for (int i = 0; i < 90; i++) {
            assertEquals(atan[i], in.readUnsignedShort());
        }
        // Each value is an unsigned big-endian short, and the file ends right after the two
        // tables.
        assertEquals(-1, in.read());
        GameCanvas.loadTables(new DataInputStream(Resource.class.getResourceAsStream("/trig")));
        // Equal sides give 45.
        assertEquals(45, GameCanvas.atan(20, 20));   // the angle of 20/20, as game.Trig.angle
        // Argument order is swapped: atan(1, 2) must equal angle(2, 1).
        assertEquals(game.Trig.angle(2, 1), GameCanvas.atan(1, 2));
    }

    private static int[] table(String name) throws Exception {
        Field f = game.Trig.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    @Test
    public void sounds() throws Exception {
        for (int i = 0; i < 20; i++) {
            DataInputStream in = new DataInputStream(Resource.class.getResourceAsStream("/snd" + i));
            // Each of /snd0 to /snd19 starts with a 0 byte, followed by "RIFF" at offset 1.
            assertEquals("format byte of /snd" + i, 0, in.read());
            byte[] riff = new byte[4];
            in.readFully(riff);
            assertEquals("RIFF", new String(riff, "ISO-8859-1"));
        }
    }
}
