package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.MainCanvas;
import game.STA;

import java.io.FileInputStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.util.JadProperties;

/** The more-games page, from the title menu (returns) and on exit (opens its link, quits); the title's
 *  game center link. */
public class MoreGamesTest {

    /**
     * Written by the emulator's message listener, which may run on another thread. It stays null
     * until a URL request arrives.
     */
    private static String url;

    @Test
    public void moreGamesTurnsReturnsOpensItsLinkAndQuits() throws Exception {
        GameDriver.toTitle();
        // This runs before any link can be opened. It loads the JAD into the emulator and starts
        // capturing requested URLs.
        jad();
        GameDriver.key(-2);                          // 更多游戏
        GameDriver.key(GameDriver.FIRE);
        assertEquals(202, MainCanvas.currentState);
        final int first = marker();
        // marker() is read again each frame until the picked game moves on its own.
        GameDriver.until(new GameDriver.Condition() {
            public boolean holds() {
                return marker() != first;            // the page turns by itself
            }
        }, 400);
        int shown = marker();
        GameDriver.key(-4);
        assertNotEquals(shown, marker());
        GameDriver.key(GameDriver.RIGHT_SOFT);       // from a menu: back
        GameDriver.frame();
        assertEquals(1, MainCanvas.currentState);

        exit();
        // The page reached by quitting keeps the MIDlet alive until a soft key is pressed.
        assertFalse(destroyed());
        GameDriver.key(GameDriver.RIGHT_SOFT);       // on exit the right soft key quits
        assertTrue(destroyed());

        // The MIDlet was destroyed, so the game must be started again before the next path.
        GameDriver.restart();
        GameDriver.toTitle();
        exit();
        GameDriver.key(GameDriver.LEFT_SOFT);        // "下载游戏可能会退出游戏，是否确定？"
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.frame();
        assertEquals(204, MainCanvas.currentState);
        // The URL may arrive late. This waits up to 50 × 20 ms = 1 s.
        for (int i = 0; i < 50 && url == null; i++) {
            Thread.sleep(20);
        }
        // The link ends with the value of StoreManager field (161, 3).
        assertEquals("http://localhost/moregame/" + StoreManager.readField(161, 3), url);
        assertTrue(destroyed());

        GameDriver.restart();
        GameDriver.toTitle();
        // Cleared so that this wait cannot pass on the more-games link caught above.
        url = null;
        GameDriver.key(GameDriver.RIGHT_SOFT);       // the title's badge: the game center (201)
        GameDriver.frame();
        assertEquals(201, MainCanvas.currentState);
        for (int i = 0; i < 50 && url == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("http://localhost/gamecenter", url);
        assertTrue(destroyed());
    }

    /** Title menu: 退出游戏, the more-games page shown on quitting. */
    private static void exit() {
        for (int i = 0; i < 4; i++) {
            GameDriver.key(-2);
        }
        GameDriver.key(GameDriver.FIRE);
        assertEquals(200, MainCanvas.currentState);
    }

    /** The selected game's marker (the red one of the three below the picture): its x. */
    private static int marker() {
        // The strip is 240 × 190 pixels starting at y = 60, read row by row. So i % 240 is the
        // pixel's column.
        int[] rgb = new int[240 * 190];
        GameDriver.screen.getRGB(rgb, 0, 240, 0, 60, 240, 190);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only pure red matches.
            if ((rgb[i] & 0xffffff) == 0xff0000) {
                return i % 240;
            }
        }
        // Returns -1 when no marker is drawn. Two -1 readings compare equal.
        return -1;
    }

    /** The properties of the project's JAD, as README's start command hands them to the emulator; the URL
     *  the MIDlet asks the device to open. */
    private static void jad() throws Exception {
        // The jad field is private in Common, so it is reached by reflection.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        ((JadProperties) f.get(MIDletBridge.getMicroEmulator())).read(new FileInputStream("qijizhidao.jad"));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                // Other messages are ignored. The text after the prefix is the URL.
                if (text.startsWith(prefix)) {
                    url = text.substring(prefix.length());
                }
            }
        });
    }

    private static Field destroyedField() throws Exception {
        // MIDlet's destroyed flag is private and is read by reflection.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f;
    }

    private static boolean destroyed() throws Exception {
        return destroyedField().getBoolean(STA.instance);
    }
}
