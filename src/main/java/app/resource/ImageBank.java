/*
 * Holds frame images packed back to back in one keyed byte block and turns a frame into an LCDUI
 * Image on demand, optionally recoloured by palette index. load reads the header and payload,
 * undoes the key and then allocates an LRU cache. fetchImage finds the frame in the cache or
 * decodes it into a slot, and stores the result in currentImage. drawFrame and drawFrameClip draw
 * currentImage, so a fetch must come before each draw. Without cache slots, each fetch decodes
 * afresh.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.render.ImageDrawer;
import app.text.GameCanvas;
import game.MainCanvas;
import mbox.client.ui.T9TextInput;

public class ImageBank extends Resource {

    protected byte[] data;
    private int[] frameOffsets;
    protected boolean cacheable = false;
    protected boolean singleImage = false;

    protected short cacheSlots = 0;
    private Image[] cachedImages;
    private short[] cacheKeys, cacheAge;
    private byte[] cacheStyles;

    protected ImageBank() {
    }

    protected void load(DataInputStream dis, int cacheSlot) throws IOException {
        // A negative request gives one slot per frame, which is entryCount - 1.
        cacheSlots = (short) cacheSlot;
        key = dis.readUnsignedByte();
        entryCount = dis.readUnsignedShort() - key;

        if (cacheSlots < 0) {
            cacheSlots = (short) (entryCount - 1);
        }

        frameOffsets = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            // Undoes the per-entry shift of key*i. The last entry is the payload length.
            frameOffsets[i] = dis.readInt() - key * i;
        }

        data = new byte[frameOffsets[entryCount - 1]];

        dis.readFully(data);

        // Byte subtraction wraps. Example: a stored 2 with key 5 becomes -3, which is 0xFD.
        for (int i = 0; i < data.length; i++) {
            data[i] -= key;
        }

        allocateCache();

        System.out.println("Load Bin " + resourceName + " OK!");
    }

    public final void unload(boolean flush) {
        reset();
        data = null;
        frameOffsets = null;
    }

    protected final void allocateCache() {
        if (cacheSlots > 0) {
            cachedImages = new Image[cacheSlots];
            cacheKeys = new short[cacheSlots];
            cacheAge = new short[cacheSlots];
            cacheStyles = new byte[cacheSlots];
            reset();
        }
    }

    /**
     * Ages start as 0..cacheSlots-1, a permutation that fetchImage keeps. Keys and styles of -1
     * mark empty slots.
     */
    public final void reset() {
        currentImage = null;
        for (short i = 0; i < cacheSlots; i++) {
            cacheKeys[i] = -1;
            cacheAge[i] = i;
            cacheStyles[i] = -1;
            cachedImages[i] = null;
        }
    }

    public Image getImage(int frameIndex) {
        return fetchImage(frameIndex, (byte) -1, 100);
    }

    public final Image getImage(int frameIndex, byte palIndex) {
        return getCachedImage(frameIndex, palIndex);
    }

    public final Image getCachedImage(int frameIndex, byte palIndex) {
        return fetchImage(frameIndex, palIndex, 100);
    }

    /**
     * singleImage maps every frame to entry 0, so all frames share one cache entry per palIndex.
     */
    protected Image fetchImage(int frameIndex, byte palIndex, int alpha) {
        if (singleImage) {
            frameIndex = 0;
        }
        currentImage = null;
        if (cacheSlots > 0) {
            short cacheIdxToReplace = -1;
            for (short i = 0; i < cacheSlots; i++) {
                // A hit needs both the frame and the palette index to match, so the same frame in
                // two palettes takes two slots.
                if (cacheKeys[i] == frameIndex && cacheStyles[i] == palIndex) {
                    cacheIdxToReplace = i;
                    break;
                }
            }

            if (cacheIdxToReplace < 0) {
                // replace the least recently used slot, slot 0 if none has age 0
                cacheIdxToReplace = 0;
                for (short i = 0; i < cacheSlots; i++) {
                    if (cacheAge[i] == 0) {
                        cacheIdxToReplace = i;
                        break;
                    }
                }

                cachedImages[cacheIdxToReplace] = decodeImage(frameIndex, palIndex, alpha);
                cacheKeys[cacheIdxToReplace] = (short) frameIndex;
                cacheStyles[cacheIdxToReplace] = palIndex;
            }

            // Gives the used slot the newest age and lowers every age above its old one, which
            // keeps the ages a permutation with the least recently used slot at 0. Example with
            // ages [0,1,2], using slot 0: slot 0 is set to 3, then every age above 0 drops by one,
            // giving [2,0,1].
            short usedSlotAge = cacheAge[cacheIdxToReplace];
            cacheAge[cacheIdxToReplace] = cacheSlots;
            for (short i = 0; i < cacheSlots; i++) {
                if (cacheAge[i] > usedSlotAge) {
                    cacheAge[i]--;
                }
            }
            currentImage = cachedImages[cacheIdxToReplace];
        } else {
            currentImage = decodeImage(frameIndex, palIndex, alpha);
        }
        return currentImage;
    }

    /**
     * A negative palIndex decodes the raw bytes directly with Image.createImage. Otherwise the
     * frame goes through PngTools first.
     */
    private Image decodeImage(int frameIndex, byte palIndex, int alpha) {
        Image img = null;

        try {
            //要显示的图片相对于文件开头的偏移量
            int imageOffset = singleImage ? 0 : frameOffsets[frameIndex];
            //要显示的偏移图片的长度
            int imageLength = singleImage ? data.length : frameOffsets[frameIndex + 1] - frameOffsets[frameIndex];

            // The length needs frameIndex + 1 < entryCount. An empty entry yields null.
            if (imageLength == 0) {
                return null;
            }

            if (palIndex >= 0) {
                try {
                    // Palette edits rewrite bytes in place, so they run on a copy and leave the
                    // shared block intact for later decodes.
                    byte[] processedData = new byte[imageLength];
                    System.arraycopy(data, imageOffset, processedData, 0, imageLength);

                    // The value 100 selects grayscale instead of a palette entry.
                    if (palIndex == 100) {
                        img = PngTools.toGrayscale(processedData);
                    } else {// 改变调色板颜色值
                        // Modes 0 and 2 pass colour 0 to the tools. Any other mode leaves img
                        // null.
                        switch (MainCanvas.palettes[palIndex].mode) {
                            case 0:
                                img = PngTools.recolor(processedData, 0, 0);
                                break;

                            case 1:
                                img = PngTools.recolorPalette(processedData, MainCanvas.palettes[palIndex].sourceColors, MainCanvas.palettes[palIndex].targetColors);
                                break;

                            case 2:
                                img = PngTools.tint(processedData, 0);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // If recolouring fails, this falls back to the plain image through getImage,
                    // which itself goes through the cache and sets currentImage.
                    return getImage(frameIndex);
                }
            } else {
                img = Image.createImage(data, imageOffset, imageLength);
            }
        } catch (Exception e) {
            // Other failures, such as a frame index past the offset table, are logged and return
            // whatever img holds, null if nothing was decoded.
            T9TextInput.logTag("ERR " + resourceName, "createRawTemp @ " + frameIndex);
            return img;
        }

        // Any alpha other than 100 gives null.
        return alpha == 100 ? img : null;
    }

    public int getFrameHeight(int frameIndex) {
        if (frameIndex >= entryCount - 1) {
            return 0;
        }
        int offset = frameOffsets[frameIndex];
        // Reads the big-endian int at bytes 20–23 of the frame. In a PNG this is the IHDR height,
        // after the 8-byte signature and the chunk length, type and width. The guard excludes the
        // final end-marker entry.
        return ((0xff & data[offset + 23]) | (0xff & data[offset + 22]) << 8
                | (0xff & data[offset + 21]) << 16 | (0xff & data[offset + 20]) << 24);
    }

    public int getFrameWidth(int frameIndex) {
        if (frameIndex >= entryCount - 1) {
            return 0;
        }

        int offset = frameOffsets[frameIndex];
        // Bytes 16–19 hold the PNG IHDR width.
        return ((0xff & data[offset + 19]) | (0xff & data[offset + 18]) << 8
                | (0xff & data[offset + 17]) << 16 | (0xff & data[offset + 16]) << 24);
    }

    public void drawFrame(int x, int y, int anchor) {
        if (currentImage == null) {
            return;
        }
        GameCanvas.graphics.drawImage(currentImage, x, y, anchor);
    }

    public void drawFrameClip(int x, int y, int anchor, int transform) {
        // Unlike drawFrame, this passes currentImage on without a null check.
        ImageDrawer.drawTransformed(currentImage, x, y, anchor, transform);
    }

    public final DataInputStream openFrameStream(int frameIndex) {
        return null;
    }

    public final int getFrameOffset(int index) {
        return 0;
    }

    public final byte[] getRawData() {
        return null;
    }
}
