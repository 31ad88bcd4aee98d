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
        // The device must exist before the first Image is created.
        HeadlessDevice.start();
        screen = Image.createImage(240, 320);
        try {
            // Canvas declares keyPressed and keyReleased protected, so they are called by
            // reflection.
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
        // A non-null canvas means the MIDlet already runs; boot then only waits for state 5.
        if (STA.canvas == null) {
            new STA().startApp();
        }
        // the loading steps run on a thread of their own: wait for them in real time (a minute at most)
        for (int i = 0; i < 60000 && MainCanvas.currentState != 5; i++) {
            frame();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // go on painting
            }
        }
        if (MainCanvas.currentState != 5) {
            throw new AssertionError("no sound prompt after loading; state " + MainCanvas.currentState);
        }
    }

    /** Quits the MIDlet (destroyApp) and starts a new one to the sound prompt; the RMS store stays, as on the phone. */
    public static void restart() {
        if (STA.instance != null) {
            STA.instance.destroyApp(true);
        }
        boot();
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

    /** New game on a phone without a save, then into the hub (map 0) as map 2's exit leads there
     *  (GameScene.enterMap(0)); the hub's scene script is left running. */
    public static void toHub() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("qijizhidao_vN73nomarl");
        } catch (Exception e) {
            // no save yet
        }
        // A running MIDlet is restarted, so the game starts again from the title with the store
        // deleted.
        if (STA.canvas != null) {
            restart();
        }
        toTitle();
        key(FIRE);
        Condition playing = new Condition() {
            public boolean holds() {
                // MainCanvas state 7 with scene state 1 is the game screen in play.
                return MainCanvas.currentState == 7 && scene().state == 1;
            }
        };
        until(playing, 3000);
        // Enters map 0 directly, as map 2's exit does; the second wait covers the map's loading.
        scene().enterMap(0);
        frame();
        until(playing, 3000);
    }

    /** Presses 5 (8 frames apart: a dialog takes keys after 8) until no script runs and no box is open. */
    public static void finishScripts() {
        // At most 30 rounds, so a script that never ends shows up in later asserts instead of
        // hanging.
        for (int i = 0; i < 30 && (app.script.InputHandler.isRunning() || app.text.MenuDialog.isActive()); i++) {
            frames(8);
            key(53);
        }
        frames(2);
    }

    /** Walks until the player stands in the hub area that runs area_<kind>(). */
    public static void walkToArea(int kind) {
        Rect a = null;
        // If several areas have this kind, the last one is used.
        for (int i = 0; i < ScriptRunner.sceneData.layer; i++) {
            if (ScriptRunner.sceneData.sprites[i].kind == kind) {
                a = ScriptRunner.sceneData.sprites[i].image;
            }
        }
        GameScene s = scene();
        // -4 walks toward larger x and -3 toward smaller x.
        int dir = s.player.getPosX() < a.x ? -4 : -3;
        press(dir);
        // Held until x lies within [a.x, a.x + width], at most 500 frames.
        for (int i = 0; i < 500 && (s.player.getPosX() < a.x || s.player.getPosX() > a.x + a.width); i++) {
            frame();
        }
        release(dir);
        frames(10);
    }

    public static void frame() {
        // Each call is one game frame.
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
            // Yields so the loading thread can run between frames.
            Thread.yield();
        }
        // Checked once more, since the last frame may have made it true.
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
            // The scene field is read by reflection from the instance in GameScene.engine.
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
        // The release frame lets the game see the key go up before the next stroke.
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
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    private static void invoke(Method m, int keyCode) {
        try {
            // The key code is boxed for Method.invoke's Object[] argument.
            m.invoke(STA.canvas, new Object[]{new Integer(keyCode)});
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
