/*
 * Parses one sprite frame from a byte array at a given offset and draws it as a stack of tiles.
 * Each tile comes from a layer Resource that the FrameSource supplies by layer id. FrameCache
 * creates, loads, resets and draws these sets, and reads width, origin and key directly.
 */
package app.sprite.anim;

import app.render.ImageDrawer;
import app.resource.Resource;
import app.sprite.source.FrameSource;

import javax.microedition.lcdui.Graphics;

public class FrameSet {
    private int frameCount;

    private int[] tileIds, offsetX, offsetY;
    private int[] layerIds;
    private Resource layer;

    private FrameSource source;
    protected int width, height, originX, originY;
    protected int key;

    private int[] modes, extras;

    protected FrameSet(FrameSource src, int key) {
        layer = null;
        this.key = 0;
        this.key = key;
        this.source = src;
    }

    // Release the parsed frame data.
    protected final void reset() {
        frameCount = 0;
        width = height = 0;
        offsetX = offsetY = tileIds = null;

        layer = null;
        layerIds = null;
        layer = null;
    }

    // Draw frame at (x,y) – handles anchor adjustments – each sub-frame from its
    // layer.
    protected final void draw(int x, int y, int anchor, int transform, int palIndex) {
        // Each anchor bit is tested separately: with BOTTOM|RIGHT, width 16 and height 24, the
        // top-left becomes (x-16, y-24). The TOP|LEFT anchor 20 used by SimpleSequence shifts
        // nothing.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= this.height;

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= this.width;

        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= this.width >> 1;

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= this.height >> 1;

        // Sub-frames are drawn from the last entry down to entry 0, so entry 0 is painted last and
        // ends up on top.
        for (int i = this.frameCount - 1; i >= 0; i--) {
            // The low 12 bits select the tile; bits 12 to 14 are passed to drawTile as a per-tile
            // transform.
            int tile = this.tileIds[i] & 4095;
            this.layer = this.source.getData(this.layerIds[i]);

            // Mode 100 uses getCachedImage with palette -1, and every other mode uses the caller's
            // palette index. The tile is drawn only if the layer's currentImage is then non-null.
            if (this.modes[i] == 100)
                this.layer.getCachedImage(tile, (byte) -1);
            else
                this.layer.getImage(tile, (byte) palIndex);

            if (this.layer.currentImage != null) {
                ImageDrawer.drawTile(this.layer, tile, this.offsetX[i], this.offsetY[i], x, y, this.width, this.height,
                        this.tileIds[i] >> 12 & 7, transform);
            }
        }
    }

    // Parse header: frame count + dims + origin, then each sub-frame's tile/layer.
    protected final void load(byte[] data, int off) {
        try {
            int position = off;

            // Layout: a count byte, then width, height, originX and originY as big-endian shorts
            // (9 header bytes). Each entry then holds tile id (2), layer id (1), mode (1), an
            // extra byte only when mode is not -1, and x and y offsets (2 each), so an entry is 8
            // or 9 bytes.
            this.frameCount = data[position] & 255;
            position++;
            this.width = readShortAsInt(data, position);
            position += 2;
            this.height = readShortAsInt(data, position);
            position += 2;
            this.originX = readShort(data, position);
            position += 2;
            this.originY = readShort(data, position);
            position += 2;
            this.tileIds = new int[this.frameCount];
            this.offsetX = new int[this.frameCount];
            this.offsetY = new int[this.frameCount];
            this.layerIds = new int[this.frameCount];
            this.modes = new int[this.frameCount];
            this.extras = new int[this.frameCount];

            for (int i = 0; i < this.frameCount; i++) {
                this.tileIds[i] = readShortAsInt(data, position);
                position += 2;
                this.layerIds[i] = data[position] & 255;
                position++;
                this.modes[i] = data[position];
                position++;
                this.extras[i] = -1;

                if (this.modes[i] != -1) {
                    this.extras[i] = data[position];
                    position++;
                }

                this.offsetX[i] = readShort(data, position);
                position += 2;
                this.offsetY[i] = readShort(data, position);
                position += 2;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // Big-endian 16-bit read helpers.
    public static short readShort(byte[] data, int offset) {
        // Sign-extends: bytes 0xFF 0xFE give -2. readShortAsInt returns the same signed value, so
        // fields above 32767 read as negative.
        return (short) (data[offset] << 8 | data[offset + 1] & 255);
    }

    public static int readShortAsInt(byte[] data, int offset) {
        return readShort(data, offset);
    }

    public FrameSet() {
    }
}
