/*
 * Common base for packed resource files. loadResource reads a leading type byte, builds the
 * matching subclass, sets its name and lets it parse the rest of the stream. The abstract methods
 * give every kind one interface. Each subclass implements the methods it uses and leaves the rest
 * as stubs.
 */
package app.resource;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public abstract class Resource {

    protected String resourceName;
    /**
     * key is the per-file value removed from counts, offsets and data. entryCount includes the
     * end-of-data marker.
     */
    protected int key = 0;
    protected int entryCount = 0;
    public Image currentImage;

    /**
     * cacheSlots is used only for image banks and sprite sheets.
     */
    public static Resource loadResource(String filename, int cacheSlots) {
        try {
            DataInputStream dis = new DataInputStream(
                    Resource.class.getResourceAsStream("/" + filename));
            Resource res = null;
            // Type codes are 0 image bank, 1 split files, 2 sprite sheet, 3 binary offsets and 5
            // raw data. Any other code leaves res null, so null is returned.
            switch (dis.readByte()) {
                case 0:
                    res = new ImageBank();
                    // The name is set before load because load logs it.
                    res.resourceName = filename;
                    ((ImageBank) res).load(dis, cacheSlots);
                    break;
                case 1:
                    res = new SplitFileResource();
                    res.resourceName = filename;
                    ((SplitFileResource) res).load(dis);
                    break;
                case 2:
                    res = new SpriteSheet();
                    res.resourceName = filename;
                    ((SpriteSheet) res).load(dis, cacheSlots);
                    break;
                case 3:
                    res = new BinResource();
                    res.resourceName = filename;
                    ((BinResource) res).load(dis);
                    break;
                case 5:
                    res = new RawResource();
                    res.resourceName = filename;
                    ((RawResource) res).load(dis);
                    
            }
            
            try {
                dis.close();
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            // A missing file or a read error ends here and returns null.
            e.printStackTrace();
        }
        return null;
    }

    public final int getFrameCount() {
        // The last entry marks the end, so there is one fewer frame than entries.
        return entryCount - 1;
    }

    public abstract void unload(boolean flush);

    public abstract void reset();

    public abstract Image getImage(int frameIndex, byte palIndex);

    public abstract Image getCachedImage(int frameIndex, byte palIndex);

    public abstract Image getImage( int frameIndex);

    public abstract int getFrameHeight(int frameIndex);

    public abstract int getFrameWidth(int frameIndex);

    public abstract void drawFrame(int x, int y, int anchor);

    public abstract void drawFrameClip(int x, int y, int anchor, int transform);

    public abstract DataInputStream openFrameStream(int index);

    public abstract int getFrameOffset(int index);

    public abstract byte[] getRawData();
}
