/*
 * Reads a keyed offset table from a resource stream and, when hasData is set, the payload that
 * follows it. Without the payload, a frame is read later by reopening the file and skipping to
 * that frame's offset. Subclasses set hasData in their constructors, before load runs. The image
 * and drawing methods here are empty and return null or 0.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import mbox.client.ui.T9TextInput;

public class BinResource extends Resource {

    protected boolean hasData = false;
    protected byte[] data;
    protected int[] offsets;

    public BinResource() {
        this.hasData = false;
    }

    public void load(DataInputStream dis) throws IOException {
        key = dis.readUnsignedByte();
        entryCount = dis.readUnsignedShort() - key;

        offsets = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            // Each stored entry i has key*i added, and the stored count has key added. Example:
            // with key 3, entry 2 stored as 106 gives offset 100.
            offsets[i] = dis.readInt() - key * i;
        }

        if (hasData) {
            // The last offset marks the end of the payload, so it equals the payload length.
            data = new byte[offsets[entryCount - 1]];

            dis.readFully(data);
        }

        T9TextInput.logTag("Open", "Bin Files " + resourceName + " OK");
    }

    public DataInputStream openFrameStream(int index) {
        try {
            DataInputStream is = new DataInputStream(Resource.class.getResourceAsStream("/" + resourceName));
            // Skips the header first: the type byte, the key byte, the two-byte count and four
            // bytes per offset. Then it skips the frame's offset within the payload.
            is.skip(1 + (entryCount << 2) + 3 + offsets[index]);
            return is;
        } catch (Exception e) {
        }
        return null;
    }

    public final void unload(boolean flush) {
    }

    public final void reset() {
    }

    public final Image getImage(int frameIndex, byte palIndex) {
        return null;
    }

    public final Image getCachedImage(int frameIndex, byte palIndex) {
        return null;
    }

    public final Image getImage(int frameIndex) {
        return null;
    }

    public final int getFrameHeight(int frameIndex) {
        return 0;
    }

    public final int getFrameWidth(int frameIndex) {
        return 0;
    }

    public final void drawFrame(int x, int y, int anchor) {
    }

    public final void drawFrameClip(int x, int y, int anchor, int transform) {
    }

    public int getFrameOffset(int index) {
        return 0;
    }

    public byte[] getRawData() {
        return null;
    }
}
