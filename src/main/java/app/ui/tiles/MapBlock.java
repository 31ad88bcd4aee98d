/*
 * Holds one block of map data read from the mapdata and mapattr resources. The block has a list of
 * positioned entries, plus an optional tile grid and an optional grid of per-cell attribute
 * values. An entry either draws a frame from a shared image bank, points at another block in the
 * owning layer, or carries a type that marks a creature, object or door. loadMapData parses the
 * stream and then loads every nested block it points at into the owner's block table; paintCells,
 * collectEntries and countLinks later walk that same tree recursively. Image banks are cached in a
 * static array shared by all blocks until releaseResources unloads them.
 */
package app.ui.tiles;

import app.resource.Resource;

import java.io.DataInputStream;

public final class MapBlock
{
    private MapLayer owner;
    /**
     * Lazily filled by getResource, one slot per image bank from 0 to 7, shared by every block and
     * layer.
     */
    private static Resource[] resources;

    // each entry: bit 15 marks a nested block, bits 12-14 the transform, the low 10 bits the frame or block index
    private int[] cellIds;
    protected int entryCount;
    private int[] banks;
    private int[] offsetX;
    private int[] offsetY;
    private int[] subtypes;
    private int[] types;
    private int[] states;

    /**
     * Read from the data in the order height then width. height serves as the horizontal extent
     * and width as the vertical one in paintCells, in the nested overlap test and in the GameMap
     * scroll clamp.
     */
    private int width;
    private int height;
    protected int bgColor;
    private int linkCount = 0;
    /**
     * Positions of entries whose type is not -1, in load order; linkCount is how many there are.
     */
    private int[] linkedIndices;

    /**
     * Column-major grid of per-cell values, with -1 wherever the data gives none; attrWidth and
     * attrHeight are its dimensions.
     */
    private int[] attributes;
    private int attrWidth;
    private int attrHeight;
    private int attrCount;

    /**
     * Tile grid geometry. cellTotal is rows times columns and is 0 when the block has no tiles,
     * which skips the tile pass in paintCells.
     */
    private int columns;
    private int cellWidth;
    private int rows;
    private int cellHeight;
    private int cellTotal;

    /**
     * Per-cell tile index (-1 for empty), transform and image bank, stored row-major with rows as
     * the stride.
     */
    private int[] tileIds;
    private int[] cellTransforms;
    private int[] cellBanks;

    protected MapBlock(int blockIndex, MapLayer owner)
    {
        this.owner = owner;
    }

    /**
     * Drops the parsed arrays and detaches the block from its owner, so it can't be painted or
     * queried afterwards.
     */
    protected final void reset()
    {
        this.entryCount = 0;
        this.width = 0;
        this.height = 0;
        this.bgColor = 0;
        this.cellIds = null;
        this.banks = null;
        this.offsetX = null;
        this.offsetY = null;
        this.owner = null;
        this.types = null;
        this.attributes = null;
        this.linkCount = 0;
        this.linkedIndices = null;
        this.states = null;
        this.columns = 0;
        this.rows = 0;
        this.cellTotal = 0;
    }

    protected final int getHeight()
    {
        return this.height;
    }

    protected final int getWidth()
    {
        return this.width;
    }

    /**
     * xSrc and ySrc are where this block's origin lands on screen, and xDest, yDest, width, height
     * give the screen area to refresh. Tiles are drawn first, then entries from last to first, so
     * entries appear over tiles and earlier entries over later ones.
     */
    protected final void paintCells(int xSrc, int ySrc, int xDest, int yDest, int width, int height)
    {
        if (this.cellTotal != 0)
        {
            // Row range covering the area, rounded outward. Example: cellHeight 20, ySrc 0, yDest
            // 30, height 40 give startRow 1 and 70/20 = 3 with remainder 10, so endRow is 3. With
            // an area ending exactly at 80, the remainder is 0 and endRow drops to 3 instead of 4.
            int startRow = (yDest - ySrc) / this.cellHeight;
            int endRow = (yDest + height - ySrc) / this.cellHeight + (((yDest + height - ySrc) % this.cellHeight) > 0 ? 0 : -1);
            int startCol = (xDest - xSrc) / this.cellWidth;
            int endCol = (xDest + width - xSrc) / this.cellWidth + (((xDest + width - xSrc) % this.cellWidth) > 0 ? 0 : -1);

            // Clamped to the grid so areas reaching past the block's edges don't index outside the
            // cell arrays.
            if (startRow < 0)
                startRow = 0;
            if (endRow >= (this.width / this.cellHeight))
                endRow = (this.width / this.cellHeight) - 1;
            if (startCol < 0)
                startCol = 0;
            if (endCol >= (this.height / this.cellWidth))
                endCol = (this.height / this.cellWidth) - 1;
            for (int i = startRow; i <= endRow; ++i)
            {
                for (int j = startCol; j <= endCol; ++j)
                {
                    // A negative tile id marks an empty cell.
                    if (this.tileIds[(i * this.rows) + j] >= 0)
                    {
                        Resource resource = getResource(this.cellBanks[(i * this.rows) + j]);
                        if (resource == null)
                        {
                            System.out.println("bin is null  " + this.cellBanks[(i * this.rows) + j]);
                        }
                        else
                        {
                            resource.getImage(this.tileIds[(i * this.rows) + j]);

                            resource.drawFrameClip(xSrc + this.cellWidth * j, ySrc + this.cellHeight * i, 20, this.cellTransforms[(i * this.rows) + j]);
                        }
                    }
                }

            }

        }

        for (int i = this.entryCount - 1; i >= 0; --i)
        {
            int idx = this.cellIds[i] & 1023;
            // Only banks below 7 are drawn or recursed into; getResource has no bank above 7
            // anyway.
            if (this.banks[i] < 7)
            {
                // Nested block: painted only when its entry type isn't 99 and its rectangle,
                // offset from this block's origin, meets the area. Its height is passed as the
                // width because that field holds the horizontal extent.
                if (((this.cellIds[i] >> 15) & 1) > 0)
                {
                    if ((this.types[i] != 99) && (overlaps(xDest, yDest, width, height, xSrc + this.offsetX[i], ySrc + this.offsetY[i], this.owner.blocks[idx].height, this.owner.blocks[idx].width)))
                    {
                        this.owner.blocks[idx].paintCells(xSrc + this.offsetX[i], ySrc + this.offsetY[i], xDest, yDest, width, height);
                    }

                    continue;
                }

                // Entries carrying a type aren't drawn here; collectEntries reports them to
                // GameMap instead.
                if (this.types[i] != -1)
                {
                    continue;
                }

                Resource res;

                if ((res = getResource(this.banks[i])) == null)
                {
                    continue;
                }

                res.getImage(idx);

                int xpos = xSrc + this.offsetX[i];
                int ypos = ySrc + this.offsetY[i];

                int nAngle = (this.cellIds[i] >> 12) & 7;
                int nWidth;
                int nHeight;
                // Transforms 0 to 3 keep the frame's width and height, while 4 to 7 swap them for
                // the overlap test.
                if ((nAngle == 0) || (nAngle == 2) || (nAngle == 3) || (nAngle == 1))
                {
                    nWidth = res.getFrameWidth(idx);
                    nHeight = res.getFrameHeight(idx);
                }
                else
                {
                    nWidth = res.getFrameHeight(idx);
                    nHeight = res.getFrameWidth(idx);
                }
                if (overlaps(xDest, yDest, width, height, xpos, ypos, nWidth, nHeight))
                {
                    res.drawFrameClip(xpos, ypos, 20, nAngle);
                }
            }

        }

    }

    /**
     * Strict rectangle intersection. Rectangles that only touch don't overlap, e.g. (0,0,10,10)
     * and (10,0,5,5) give false, and any rectangle with a zero or negative side never overlaps.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return ((w1 > 0) && (h1 > 0) && (w2 > 0) && (h2 > 0)) && (((((x1 < (x2 + w2)) && (x2 < (x1 + w1))) && (y1 < (y2 + h2))) && (y2 < (y1 + h1))));
    }

    /**
     * Frame layerId + blockIndex of mapdata holds: entry count byte, two unsigned shorts (height
     * then width), a colour int, then the entries, then a tile count and tile grid. Errors are
     * only printed, leaving the block partly filled.
     */
    protected final void loadMapData(int layerId, int blockIndex)
    {
        try
        {
            Resource res = Resource.loadResource("mapdata", -1);
            DataInputStream in = res.openFrameStream(layerId + blockIndex);
            this.entryCount = in.readUnsignedByte();
            this.height = in.readUnsignedShort();
            this.width = in.readUnsignedShort();
            // Only the low 24 bits are kept as the background colour.
            this.bgColor = (in.readInt() & 0xFFFFFF);

            this.cellIds = new int[this.entryCount];
            this.banks = new int[this.entryCount];
            this.types = new int[this.entryCount];
            this.states = new int[this.entryCount];
            this.offsetX = new int[this.entryCount];
            this.offsetY = new int[this.entryCount];
            this.subtypes = new int[this.entryCount];
            for (int i = 0; i < this.entryCount; ++i)
            {
                this.cellIds[i] = in.readUnsignedShort();
                this.banks[i] = in.readUnsignedByte();
                // Type is read as a signed byte, so -1 marks a plain entry; any other value is
                // followed by a subtype byte and counted in linkCount.
                this.types[i] = in.readByte();
                this.subtypes[i] = -1;
                if (this.types[i] != -1)
                {
                    this.subtypes[i] = in.readByte();
                    this.linkCount++;
                }
                this.offsetX[i] = in.readShort();
                this.offsetY[i] = in.readShort();
                this.states[i] = 0;
            }

            // Non-zero means a tile grid follows; in the sparse format it is also the number of
            // stored cells.
            int count = in.readUnsignedShort();

            System.out.println("\u5f53\u524d\u5b50\u7ec4\u5408\u5730\u56fe\u5757\u7684\u4e2a\u6570:" + count + " id=" + layerId + "  start=" + blockIndex);

            this.cellWidth = 0;
            this.cellHeight = 0;
            this.rows = 0;
            this.columns = 0;
            int nType = 0;
            if (count > 0)
            {
                nType = in.readByte();
                this.cellWidth = in.readUnsignedByte();
                this.cellHeight = in.readUnsignedByte();
                System.out.println("load type:" + nType + " CellW:" + this.cellWidth + " CellH:" + this.cellHeight);
                // Partial cells round up. Example: height 250 and cellHeight 20 give 12 with
                // remainder 10, so rows becomes 13.
                this.rows = (this.height / this.cellHeight);
                if ((this.height % this.cellHeight) != 0)
                    this.rows += 1;
                this.columns = (this.width / this.cellWidth);
                if ((this.width % this.cellWidth) != 0)
                    this.columns += 1;
            }
            else
            {
                // Without tiles, rows and columns stay 0 so cellTotal is 0, and the 20-pixel cell
                // size only guards the divisions in paintCells.
                this.cellWidth = 20;
                this.cellHeight = 20;
            }
            this.cellTotal = this.rows * this.columns;
            this.tileIds = new int[this.cellTotal];
            this.cellBanks = new int[this.cellTotal];
            this.cellTransforms = new int[this.cellTotal];
            for (int i = 0; i < this.cellTotal; ++i)
            {
                this.tileIds[i] = -1;
            }
            if (nType == 0)
            {
                // sparse: only the listed cells are stored
                for (int i = 0; i < count; ++i)
                {
                    int idx = in.readUnsignedShort();
                    this.tileIds[idx] = in.readUnsignedShort();
                    // Tile word carries the transform in bits 12 to 14 and the tile in the low 12
                    // bits; 0x3005 gives transform 3 and tile 5.
                    this.cellTransforms[idx] = ((this.tileIds[idx] >> 12) & 7);
                    this.tileIds[idx] &= 4095;
                    this.cellBanks[idx] = in.readUnsignedByte();
                }
            }
            else
            {
                // dense: every cell is stored, 65535 marks an empty one
                for (int i = 0; i < this.cellTotal; ++i)
                {
                    this.tileIds[i] = in.readUnsignedShort();
                    if (this.tileIds[i] == 65535)
                    {
                        this.tileIds[i] = -1;
                    }
                    else
                    {
                        this.cellTransforms[i] = ((this.tileIds[i] >> 12) & 7);
                        this.tileIds[i] &= 4095;
                        this.cellBanks[i] = in.readUnsignedByte();
                    }
                }
            }

            in.close();

            count = 0;
            this.linkedIndices = new int[this.linkCount];
            for (int i = 0; i < this.entryCount; ++i)
            {
                if (this.types[i] != -1)
                {
                    this.linkedIndices[count++] = i;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e.getMessage() + " index:" + blockIndex);
        }
        // Nested blocks are loaded after the stream closes, each into the owner's table under its
        // own index.
        for (int i = 0; i < this.entryCount; ++i)
        {
            int tmp;
            if ((tmp = this.cellIds[i]) >> 15 == 1)
            {
                System.out.println(" picTmp & 0x3ff=" + (tmp & 1023) + "  i=" + i);
                // Each slot is filled before its data loads, so a block that is already present or
                // being loaded is not loaded again, and a cycle of references stops.
                if (this.owner.blocks[(tmp & 1023)] == null)
                {
                    this.owner.blocks[(tmp & 1023)] = new MapBlock(tmp & 1023, this.owner);
                    this.owner.blocks[(tmp & 1023)].loadMapData(layerId, tmp & 1023);
                }
            }
        }
    }

    /**
     * Reads frame index of mapattr. Attributes are stored as a sparse list of cell index and
     * signed value over a grid that starts all -1.
     */
    protected final void loadAttributes(int index)
    {
        try
        {
            Resource res = Resource.loadResource("mapattr", -1);
            DataInputStream in = res.openFrameStream(index);
            byte cnt;
            // A zero or negative first byte leaves attributes null, so getAttribute returns -1
            // everywhere and the cell size falls back to 20.
            if ((cnt = in.readByte()) > 0)
            {
                this.attrWidth = in.readUnsignedShort();
                this.attrHeight = in.readUnsignedShort();
                this.attrCount = (this.attrWidth * this.attrHeight);
                this.attributes = new int[this.attrCount];
                for (int j = 0; j < this.attributes.length; ++j)
                {
                    this.attributes[j] = -1;
                }
                int nNum = in.readUnsignedShort();
                for (int i = 0; i < nNum; ++i)
                {
                    int idx = in.readUnsignedShort();
                    this.attributes[idx] = in.readByte();
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e.getMessage() + " index:" + index);
        }
    }

    /**
     * Returns one record per typed entry in this block and in every nested block it references.
     * The array is sized by countLinks, which counts nested links the same way.
     */
    protected final int[][] collectEntries()
    {
        int[][] result = new int[countLinks()][];
        int i = 0;
        for (int j = this.entryCount - 1; j >= 0; --j)
        {
            if (((this.cellIds[j] >> 15) & 1) > 0)
            {
                // Records from the nested block come before the nested entry's own record, with
                // offsets relative to the nested block rather than to this one.
                int[][] data = this.owner.blocks[(this.cellIds[j] & 1023)].collectEntries();
                for (int k = 0; k < data.length; ++k)
                {
                    result[i] = data[k];
                    i++;
                }
            }
            if (this.types[j] != -1)
            {
                // Record layout: x, y, type, subtype, frame index, transform.
                result[i] = new int[] { this.offsetX[j], this.offsetY[j], this.types[j], this.subtypes[j], this.cellIds[j] & 1023, (this.cellIds[j] >> 12) & 7 };
                // After recording, the stored subtype is replaced by the layer's running counter.
                // A later call therefore returns sequence numbers in that slot instead of the
                // values read from the data.
                this.subtypes[j] = (byte) this.owner.counter;
                owner.counter++;
                i++;
            }
        }
        return result;
    }

    /**
     * Example: width 480 with attrWidth 24 gives a cell width of 20 and 24 columns.
     */
    protected final int getColumnCount()
    {
        return this.width / getCellWidth();
    }

    protected final int getRowCount()
    {
        return this.height / getCellHeight();
    }

    /**
     * Derived from the attribute grid rather than the tile grid, defaulting to 20 when no
     * attributes were loaded.
     */
    protected final int getCellHeight()
    {
        if (this.attrHeight == 0)
            return 20;

        return this.height / this.attrHeight;
    }

    protected final int getCellWidth()
    {
        if (this.attrWidth == 0)
            return 20;

        return this.width / this.attrWidth;
    }

    /**
     * Own typed entries plus, recursively, those of each referenced block, counted once per
     * referencing entry.
     */
    private int countLinks()
    {
        int result = this.linkCount;

        for (int i = 0; i < this.entryCount; ++i)
        {
            if ((this.cellIds[i] >> 15) == 1)
            {
                result += this.owner.blocks[(this.cellIds[i] & 1023)].countLinks();
            }
        }

        return result;
    }

    protected final int getAttribute(int x, int y)
    {
        if ((this.attributes == null) || (this.attributes.length <= 0))
            return -1;

        if ((x < 0) || (x >= this.attrWidth))
            return -1;

        if ((y < 0) || (y >= this.attrHeight))
            return -1;

        // Column-major: with attrHeight 16, cell (2, 3) reads index 35.
        return this.attributes[((x * this.attrHeight) + y)];
    }

    /**
     * Unloads every cached bank; the next draw reloads them on demand through getResource.
     */
    public static void releaseResources()
    {
        if (resources == null)
            return;

        for (int i = 0; i < resources.length; ++i)
        {
            if (resources[i] != null)
            {
                resources[i].unload(true);
                resources[i] = null;
            }
        }
    }

    /**
     * Returns the cached bank, loading it on first use; banks above 7 return null.
     */
    private static Resource getResource(int kind)
    {
        if (kind > 7)
            return null;
        if (resources == null)
            resources = new Resource[8];
        if (resources[kind] == null)
        {
            if (kind < 10)
            {
                // For banks 0 to 7 the resource name is map0 followed by the single digit.
                resources[kind] = Resource.loadResource("map0" + kind, -1);
            }
            else
            {
                resources[kind] = Resource.loadResource("map" + kind, -1);

            }
        }
        return resources[kind];
    }
}
