package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameDriver;
import game.MainCanvas;
import game.STA;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import mbox.client.ui.ChatScreen;
import mbox.client.ui.T9TextInput;

import org.junit.Test;

/** The QQ client behind the ranking: its login page, T9 text entry, and the stand-in's failure. */
public class QqClientTest {

    /**
     * Static so that key() and field() reach the screen of the running test.
     */
    private static ChatScreen chat;

    @Test
    public void loginPageTakesT9TextThenReportsTheFailureBackToTheGame() throws Exception {
        Billing.play();
        Billing.community();                            // not logged in: "请先登录QQ"
        GameDriver.key(GameDriver.LEFT_SOFT);           // the client's login page takes the display
        chat = (ChatScreen) current(ChatScreen.class);
        // Codes 49–51 are Canvas.KEY_NUM1–KEY_NUM3, taken as digits in the number field.
        key(49);                                        // QQ number: digits
        key(50);
        key(51);
        key(-2);                                        // password: multi-tap letters
        // Three presses of 2 cycle a, b, c. The letter stays pending until the client's timer
        // commits it.
        key(50);
        key(50);
        key(50);
        T9TextInput[] fields = (T9TextInput[]) field("fields");
        // getTimer() stays above 0 while a letter is pending. This waits up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && fields[1].getTimer() > 0; i++) {
            Thread.sleep(20);                           // the client's thread commits the letter
        }
        assertEquals("123", fields[0].getText());
        assertEquals("c", fields[1].getText());
        key(GameDriver.LEFT_SOFT);                      // 登录
        assertEquals("正在连接中...请稍后!", field("message"));
        // The failure arrives only after the engine's round trip. This waits up to 2 s.
        for (int i = 0; i < 100 && "正在连接中...请稍后!".equals(field("message")); i++) {
            Thread.sleep(20);
        }
        assertEquals("登录失败，无法连接QQ服务器！", field("message"));
        key(GameDriver.RIGHT_SOFT);                     // 返回: back to the game
        // Keys are sent only once the game canvas is current again.
        current(STA.canvas.getClass());
        GameDriver.key(GameDriver.LEFT_SOFT);           // the game's own pause page after the cover
        GameDriver.frames(2);
        GameDriver.key(GameDriver.RIGHT_SOFT);          // the client's answer read, then the login prompt
        GameDriver.frame();
        assertEquals(60002, MainCanvas.currentState);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frame();
        assertEquals(7, MainCanvas.currentState);
    }

    @Test
    public void aLetterTheTimerCommittedIsNotAddedAgainByTheNextKey() {
        T9TextInput field = new T9TextInput(0, 12, null);
        field.handleKey(50, 0);                         // 'a' waits
        for (int i = 0; i < 15; i++) {
            field.tick();                               // the timer commits it
        }
        assertEquals("a", field.getText());
        // The letter the timer committed must not be appended again, so the text reads "ad", not
        // "aad".
        field.handleKey(51, 0);                         // 'd' at once after
        for (int i = 0; i < 16; i++) {
            field.tick();
        }
        assertEquals("ad", field.getText());
    }

    /** Waits for the display to show a screen of the class (Display.setCurrent takes effect later). */
    private static Displayable current(Class c) throws Exception {
        Display display = Display.getDisplay(STA.instance);
        for (int i = 0; i < 100 && !c.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        assertTrue(c.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    private static void key(int code) throws Exception {
        // keyPressed is protected in Canvas. It is called directly on the chat screen, bypassing
        // the display's key dispatch.
        Method m = Canvas.class.getDeclaredMethod("keyPressed", new Class[]{int.class});
        m.setAccessible(true);
        m.invoke(chat, new Object[]{new Integer(code)});
    }

    private static Object field(String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(chat);
    }
}
