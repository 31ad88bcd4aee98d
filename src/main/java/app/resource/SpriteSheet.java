/*
 * Keeps one packed image plus a source rectangle per frame, so every frame draws a region of the
 * same decoded Image. singleImage makes ImageBank decode the whole payload as frame 0.
 * currentFrame records the frame that was asked for, and drawFrame and drawFrameClip use it to
 * pick the rectangle.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.render.ImageDrawer;

public final class SpriteSheet extends ImageBank {

    //需要裁剪的图片信息
    private int[] srcX, srcY, frameW, frameH;
    //当前图片的帧
    private int currentFrame = 0;

    public SpriteSheet() {
        cacheable = false;
        singleImage = true;
    }

    public final void load(DataInputStream dis, int cacheSlot) throws IOException {
        int size;
        // Uses at least one slot, so the shared image is not decoded again for every frame.
        cacheSlots = (short) (cacheSlot > 0 ? cacheSlot : 1);
        key = dis.readUnsignedByte();
        entryCount = dis.readUnsignedShort() - key;
        // There is one rectangle per frame; entryCount counts an end marker as in ImageBank.
        size = entryCount - 1;

        srcX = new int[size];
        srcY = new int[size];
        frameW = new int[size];
        frameH = new int[size];

        for (int i = 0; i < size; i++) {
            srcX[i] = dis.readUnsignedShort();
            srcY[i] = dis.readUnsignedShort();
            // Width and height are single bytes, so a frame is at most 255 pixels wide or high.
            frameW[i] = dis.readUnsignedByte();
            frameH[i] = dis.readUnsignedByte();
        }

        // Unlike ImageBank, the payload length is read as an explicit int.
        data = new byte[dis.readInt()];
        dis.readFully(data);
        for (int i = 0; i < data.length; i++) {
            data[i] -= key;
        }


        allocateCache();

        System.out.println("Load Bin " + resourceName + " OK!");
    }

    public final Image getImage(int frameIndex) {
        currentFrame = frameIndex;
        return super.getImage(frameIndex);
    }

    /**
     * Records the frame before the superclass rewrites frameIndex to 0.
     */
    protected final Image fetchImage(int frameIndex, byte palIndex, int alpha) {
        currentFrame = frameIndex;
        return super.fetchImage(frameIndex, palIndex, alpha);
    }

    public final int getFrameHeight(int frameIndex) {
        // There is no bounds guard. An index outside 0..entryCount-2 throws
        // ArrayIndexOutOfBoundsException.
        return frameH[frameIndex];
    }

    public final int getFrameWidth(int frameIndex) {
        return frameW[frameIndex];
    }

    public final void drawFrame(int x, int y, int anchor) {
        ImageDrawer.drawAnchored(currentImage, x, y, srcX[currentFrame], srcY[currentFrame], frameW[currentFrame], frameH[currentFrame], anchor);
    }

    public final void drawFrameClip(int x, int y, int anchor, int transform) {
        ImageDrawer.drawClipped(currentImage, x, y, srcX[currentFrame], srcY[currentFrame], frameW[currentFrame], frameH[currentFrame], anchor, transform);
    }

}
