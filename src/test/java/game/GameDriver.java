package game;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import app.resource.HeadlessDevice;
import app.text.GameCanvas;

/**
 * Runs the game as the phone does, in the test's JVM (each test class gets a JVM of its own):
 * MicroEmulator's device, then STA.startApp(); keys go through GameCanvas.keyPressed/keyReleased and
 * each frame is GameCanvas.paint on a 240x320 Image.
 */
public final class GameDriver {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;

    public static final Image screen;
    private static final Method pressed;
    private static final Method released;

    static {
        HeadlessDevice.start();
        screen = Image.createImage(240, 320);
        try {
            pressed = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[]{int.class});
            released = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[]{int.class});
            pressed.setAccessible(true);
            released.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once and runs it to the sound prompt (state 5). */
    public static void boot() {
        if (STA.canvas == null) {
            new STA().startApp();
        }
        until(new Condition() {
            public boolean holds() {
                return MainCanvas.currentState == 5;
            }
        }, 20000);
    }

    /** Boots and answers the sound prompt with "否", reaching the title menu. */
    public static void toTitle() {
        boot();
        key(RIGHT_SOFT);
        until(new Condition() {
            public boolean holds() {
                return MainCanvas.currentState == 1;
            }
        }, 100);
    }

    public static void frame() {
        STA.canvas.paint(screen.getGraphics());
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints frames until the condition holds (the loading steps run on a thread of their own). */
    public static void until(Condition c, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (c.holds()) {
                return;
            }
            frame();
            Thread.yield();
        }
        if (!c.holds()) {
            throw new AssertionError("condition not reached in " + maxFrames + " frames; state " + MainCanvas.currentState
                    + ", scene state " + (GameScene.engine == null ? -1 : sceneState()));
        }
    }

    private static int sceneState() {
        return scene() == null ? -1 : scene().state;
    }

    /** The GameScene that MainCanvas made while loading. */
    public static GameScene scene() {
        try {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("scene");
            f.setAccessible(true);
            return (GameScene) f.get(GameScene.engine);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void press(int keyCode) {
        invoke(pressed, keyCode);
    }

    public static void release(int keyCode) {
        invoke(released, keyCode);
    }

    /** One key stroke: pressed for one frame, released in the next. */
    public static void key(int keyCode) {
        press(keyCode);
        frame();
        release(keyCode);
        frame();
    }

    /** Holds a key for n frames. */
    public static void hold(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
        frame();
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static void invoke(Method m, int keyCode) {
        try {
            m.invoke(STA.canvas, new Object[]{new Integer(keyCode)});
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
