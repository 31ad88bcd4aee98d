/*
 * Drives the game's frame loop and input. A background thread asks for a repaint about every 70
 * ms. Each paint hands the frame to MainCanvas, then clears the key state that lasts one frame.
 * Static drawing helpers share the current Graphics, which is set only during paint, and a reused
 * Sprite for transformed images. The class also holds fixed-point sine and arctangent lookup
 * tables, random helpers, and a 105-byte save buffer stored in a record store. loadFromStore must
 * run before readPacked, writePacked or saveToStore, because saveData stays null until it does.
 */
package app.text;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import mbox.client.ui.T9TextInput;
import game.LoadingScreen;
import game.MainCanvas;
import game.STA;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    public static Font font;
    /**
     * The assignment inside this initializer also sets font, so font and fontHeight are ready once
     * the class loads.
     */
    public static int fontHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
    // Key codes; 268435455 marks "no key"
    public static int previousKey;
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Counts frames painted since the last key press; keyPressed resets it to zero.
     */
    public static int idleFrames;
    /**
     * The latest press not yet taken by a frame; the pause screen checks it for -6 to resume.
     */
    private static int currentKey;
    private static MainCanvas scene;
    // Bit masks indexed by MainCanvas.keyToIndex
    public static int pressedKeys;
    /**
     * Set in keyPressed and cleared every frame before scene.paint runs.
     */
    private static int justPressedKeys;
    /**
     * Releases are recorded here and applied at the end of the next paint, so a press and release
     * inside one frame still shows as held for that frame.
     */
    private static int releasedKeys;
    private static boolean stopRequested;
    public static int gameSpeed = 100;
    private static boolean hidden;
    /**
     * paint shows the pause screen only while both hidden and paused are true.
     */
    private static boolean paused;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image placeholderImage;
    private static Random random;
    /**
     * Holds 91 entries for 0 to 90 degrees; sin and cos fold every other angle into this range.
     */
    private static int[] sinTable;
    private static int[] atanTable;
    private static byte[] saveData;

    /**
     * The constant 268435455 is the "no key" value. Starting with paused set to true means a later
     * hideNotify brings up the pause screen.
     */
    public GameCanvas() {
        scene = new MainCanvas(this);
        previousKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        currentKey = 268435455;
        idleFrames = 0;
        pressedKeys = 0;
        justPressedKeys = 0;
        releasedKeys = 0;
        stopRequested = false;
        random = new Random(System.currentTimeMillis());
        GameCanvas.setPaused(true);
        this.getWidth();
        this.getHeight();
    }

    public static void stop() {
        stopRequested = true;
    }

    /**
     * Each pass requests a repaint, then sleeps in 10 ms steps until 70 ms have passed. After
     * stop(), or after any exception escapes the loop, the midlet is destroyed.
     */
    public final synchronized void run() {
        try {
            while (!stopRequested) {
                long deadline = System.currentTimeMillis() + 70;
                this.repaint();
                while (deadline > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(10);
                        continue;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        STA.instance.notifyDestroyed();
    }

    public final void showNotify() {
    }

    /**
     * This also clears hidden, so calling it closes any pause screen currently shown.
     */
    public static void setPaused(boolean flag) {
        paused = flag;
        hidden = false;
    }

    /**
     * The guard makes a second hide notification skip releaseInput while the canvas is already
     * hidden.
     */
    public final void hideNotify() {
        if (hidden) {
            return;
        }
        hidden = true;
        if (scene != null) {
            MainCanvas.releaseInput();
        }
    }

    /**
     * keyToIndex returns -1 for keys that have no bit; such keys still update the one-shot key
     * codes.
     */
    protected final void keyPressed(int keyCode) {
        currentKey = keyCode;
        pressedKey = keyCode;
        idleFrames = 0;
        int keyIndex;
        if ((keyIndex = MainCanvas.keyToIndex(keyCode)) > -1) {
            justPressedKeys |= 1 << keyIndex;
            pressedKeys |= 1 << keyIndex;
        }
    }

    /**
     * Only marks the release; the held bit in pressedKeys stays set until the end of the next
     * paint.
     */
    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
        int keyIndex;
        if ((keyIndex = MainCanvas.keyToIndex(keyCode)) > -1) {
            releasedKeys |= 1 << keyIndex;
        }
    }

    /**
     * The order matters. updateMode sees currentKey before it moves into previousKey, the
     * just-pressed bits are gone before scene.paint runs, and releases are applied last.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (sprite == null) {
            placeholderImage = Image.createImage(10, 10);
            sprite = new Sprite(placeholderImage);
        }
        // The screen is fixed at 240x320, whatever getWidth and getHeight report.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        if (hidden && paused) {
            LoadingScreen.drawPaused();
            // While paused, only key code -6 resumes. Every other key is dropped by the reset
            // below, so presses made during the pause never reach the game.
            if (currentKey == -6) {
                hidden = false;
                if (scene != null) {
                    MainCanvas.resetInput();
                }
            }
            currentKey = releasedKey = pressedKey = 268435455;
            return;
        }
        scene.updateMode();
        previousKey = currentKey;
        currentKey = 268435455;
        // Clearing bits 0 to 19 one at a time has the same effect as masking with ~0xFFFFF.
        for (int i = 0; i < 20; i++) {
            justPressedKeys &= ~(1 << i);
        }
        scene.paint(graphics);
        ++idleFrames;
        if (releasedKey != 268435455) {
            releasedKey = 268435455;
            pressedKey = 268435455;
        }
        // Example: key index 3 is pressed and released within one frame. Both masks have bit 3
        // set, the frame draws with bit 3 held, and then both bits are cleared here.
        for (int i = 0; i < 20; i++) {
            if ((releasedKeys >> i & 1) > 0) {
                releasedKeys &= ~(1 << i);
                pressedKeys &= ~(1 << i);
            }
        }
        // Setting graphics to null means the static drawing helpers work only while scene.paint is
        // running.
        graphics = null;
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Narrows the clip to the destination rectangle and shifts the image so that the pixel at
     * (srcX, srcY) lands on (destX, destY). It then restores the previous clip. Anchor 20 is
     * TOP|LEFT.
     */
    public static void drawImageClipped(Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sprite has no anchor, so the top-left corner is worked out here. Transforms numbered 4 and
     * above rotate by 90 or 270 degrees and swap width and height. Example: a 30x10 image with
     * transform 5 and HCENTER at x=100 gives drawX = 100 - 5 = 95. The sprite is created in paint,
     * so this needs at least one paint first.
     */
    public static void drawImageTransformed(Image image, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        int drawX = x;
        int drawY = y;
        switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
            case Graphics.HCENTER: {
                drawX = transform >= 4 ? x - (imgHeight >> 1) : x - (imgWidth >> 1);
                break;
            }
            case Graphics.RIGHT: {
                drawX = transform >= 4 ? x - imgHeight : x - imgWidth;
                break;
            }
        }
        switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
            case Graphics.VCENTER: {
                drawY = transform >= 4 ? y - (imgWidth >> 1) : y - (imgHeight >> 1);
                break;
            }
            case Graphics.BOTTOM: {
                drawY = transform >= 4 ? y - imgWidth : y - imgHeight;
                break;
            }
        }
        sprite.setImage(image, imgWidth, imgHeight);
        sprite.setTransform(transform);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        // Resetting the image and transform leaves the shared sprite in its plain state for the
        // next call.
        sprite.setImage(placeholderImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void drawImage(Image image, int x, int y, int transform) {
        GameCanvas.drawImageTransformed(image, x, y, 20, transform);
    }

    /**
     * Both bounds are inclusive. Example: nextInt(2, 5) gives a range of 4 and returns 2 to 5. A
     * range of 0 happens when maximum equals minimum - 1.
     */
    public static int nextInt(int minimum, int maximum) {
        int range;
        if ((range = maximum - minimum + 1) == 0) {
            T9TextInput.logTag("Warning", "NextInt max - min + 1 == 0");
            return minimum;
        }
        return Math.abs(random.nextInt()) % range + minimum;
    }

    /**
     * The maximum argument is ignored; the result is the low two bits, 0 to 3.
     */
    public static int nextQuadrant(int maximum) {
        return Math.abs(random.nextInt()) & 3;
    }

    /**
     * Reads 91 sine entries, then 90 arctangent thresholds, each as an unsigned 16-bit value. Any
     * failure is rethrown unchecked.
     */
    public static void loadTables(DataInputStream stream) {
        try {
            sinTable = new int[91];
            atanTable = new int[91];
            for (int i = 0; i < 91; i++) {
                GameCanvas.sinTable[i] = stream.readUnsignedShort();
            }
            for (int i = 0; i < 90; i++) {
                GameCanvas.atanTable[i] = stream.readUnsignedShort();
            }
            GameCanvas.atanTable[90] = Integer.MAX_VALUE;
            T9TextInput.logTag("Load", "Triangle Table End");
        }
        catch (Throwable thrown) {
            throw GameCanvas.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * Expects an angle in degrees. Example: 210 falls in quadrant 2 and returns -sinTable[30].
     * When angle / 90 is outside 0 to 3, it returns 0.
     */
    public static int sin(int angle) {
        switch (angle / 90) {
            case 0: {
                return sinTable[angle];
            }
            case 1: {
                return -sinTable[180 - angle];
            }
            case 2: {
                return -sinTable[angle - 180];
            }
            case 3: {
                return sinTable[360 - angle];
            }
        }
        return 0;
    }

    /**
     * Folds the angle with the same table. Example: 120 reads sinTable[30] as positive, and 300
     * returns -sinTable[30].
     */
    public static int cos(int angle) {
        switch (angle / 90) {
            case 0: {
                return sinTable[90 - angle];
            }
            case 1: {
                return sinTable[angle - 90];
            }
            case 2: {
                return -sinTable[270 - angle];
            }
            case 3: {
                return -sinTable[angle - 270];
            }
        }
        return 0;
    }

    /**
     * Scales the ratio by 1024 and returns the first index whose threshold is at least that value,
     * or 90 if none is. The sign is dropped, so the result is 0 to 90. A divisor of 0 throws
     * ArithmeticException.
     */
    public static int atan(int value, int divisor) {
        int absValue = Math.abs((value << 10) / divisor);
        for (short index = 0; index < 90; index = (short)(index + 1)) {
            if (absValue > GameCanvas.atanTable[index]) continue;
            return index;
        }
        return 90;
    }

    /**
     * Example: (4, 5, true) wraps to 0, while (4, 5, false) stays at 4.
     */
    public static int wrapIncrement(int value, int maximum, boolean allowZero) {
        if (++value >= maximum) {
            value = allowZero ? 0 : maximum - 1;
        }
        return value;
    }

    /**
     * Example: (0, 5, true) wraps to 4, while (0, 5, false) stays at 0.
     */
    public static int wrapDecrement(int value, int maximum, boolean allowZero) {
        if (--value < 0) {
            value = allowZero ? maximum - 1 : 0;
        }
        return value;
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean inRange(int value, int minimum, int maximum) {
        if (value < minimum) {
            return false;
        }
        if (value > maximum) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites record 1 with saveData. The store is closed only when no exception occurs; errors
     * are printed and swallowed.
     */
    public static void saveToStore() {
        System.out.println("RMS ---- SaveFile ");
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("qijizhidao_vN73nomarl", true)) == null) {
                return;
            }
            recordStore.setRecord(1, saveData, 0, saveData.length);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS ---- SaveFile END");
    }

    /**
     * On first run it adds a zeroed 105-byte record, which becomes record 1 in the empty store.
     * Otherwise it loads record 1 into saveData.
     */
    public static void loadFromStore() {
        System.out.println("RMS ---- LoadData");
        try {
            RecordStore currentRecordStore;
            if ((currentRecordStore = RecordStore.openRecordStore("qijizhidao_vN73nomarl", true)) == null) {
                return;
            }
            if (currentRecordStore.getNumRecords() == 0) {
                System.out.println("RMS ---- LoadData: FirstRun");
                saveData = null;
                saveData = new byte[105];
                currentRecordStore.addRecord(saveData, 0, 105);
            } else {
                saveData = null;
                saveData = currentRecordStore.getRecord(1);
            }
            if (currentRecordStore != null) {
                currentRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS ---- LoadData END");
    }

    // index: low 4 bits are the byte count, the rest is the base offset in saveData
    public static int readPacked(int index, int recordOffset) {
        // Example: index 0x52 means base 5 and 2 bytes. With recordOffset 3 the start is 5 + 6 =
        // 11, so bytes 11 and 12 are read little-endian and sign-extended as a short. Reading
        // stops at byte 105, and a start at or past 105 returns 0.
        int result = 0;
        int byteCount = index & 0xF;
        int startPosition;
        if ((startPosition = (index >> 4) + recordOffset * byteCount) >= 105) {
            return 0;
        }
        int position = startPosition;
        for (int i = 0; position < 105 && i < byteCount; ++i, ++position) {
            result |= (255 & saveData[position]) << (i << 3);
        }
        if (byteCount <= 1) {
            return (byte)result;
        }
        if (byteCount <= 2) {
            return (short)result;
        }
        return result;
    }

    // Stores value little-endian using the same index encoding as readPacked
    public static void writePacked(int value, int index, int recordOffset) {
        // Writes the low byteCount bytes of value. A start at or past 105 writes nothing, and
        // bytes that would go past the buffer end are dropped.
        int byteCount = index & 0xF;
        int startPosition;
        if ((startPosition = (index >> 4) + recordOffset * byteCount) >= 105) {
            return;
        }
        int position = startPosition;
        for (int i = 0; position < 105 && i < byteCount; ++i, ++position) {
            saveData[position] = (byte)(255 & value);
            value >>= 8;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
