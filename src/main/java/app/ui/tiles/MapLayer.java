/*
 * Owns the table of blocks that make up one map and forwards painting, entry collection and cell
 * queries to the root block at blockIndex. load reads that root block together with every block it
 * nests. The class also carries unrelated static helpers: string splitting and replacing, reading
 * the SMS centre and device identifier system properties, and a greedy breakdown of an amount into
 * Charge values.
 */
package app.ui.tiles;

import app.text.GameCanvas;
import billing.fee.Charge;

import java.util.Vector;

public class MapLayer
{
    protected MapBlock[] blocks;

    protected GameMap scene;
    private int blockIndex;
    private int layerId;
    /**
     * Running number handed out by MapBlock.collectEntries and reset to 0 before each collection.
     */
    protected int counter;

    /**
     * The block table always has 110 slots, so every block index found in the data must stay below
     * 110.
     */
    public MapLayer(int layerId, int blockIndex, int capacity, GameMap scene)
    {
        this.layerId = layerId;
        this.blockIndex = blockIndex;
        this.blocks = new MapBlock[110];

        this.scene = scene;
    }

    public final int getHeight()
    {
        return this.blocks[this.blockIndex].getHeight();
    }

    public final int getWidth()
    {
        return this.blocks[this.blockIndex].getWidth();
    }

    /**
     * After release the layer holds no blocks and any further query on it fails.
     */
    public final void release()
    {
        for (int i = 0; i < this.blocks.length; i++)
            if (this.blocks[i] != null)
            {
                this.blocks[i].reset();
                this.blocks[i] = null;
            }

        this.blocks = null;
    }

    /**
     * Loads the root block's data from mapdata frame layerId + blockIndex, and its attributes from
     * mapattr at that same index. Nested blocks get no attributes.
     */
    protected final void load()
    {
        if (this.blocks[this.blockIndex] == null)
            this.blocks[this.blockIndex] = new MapBlock(this.blockIndex, this);

        this.blocks[this.blockIndex].loadMapData(this.layerId, this.blockIndex);

        this.blocks[this.blockIndex].loadAttributes(this.layerId + this.blockIndex);
    }

    public final int getBackgroundColor()
    {
        return this.blocks[this.blockIndex].bgColor;
    }

    public final void paint(int xSrc, int ySrc, int xDest, int yDest, int width, int height)
    {
        paintRegion(xSrc, ySrc, xDest, yDest, width, height);
    }

    /**
     * Fills the area with the root block's background colour before painting its tiles and entries
     * on top.
     */
    protected final void paintRegion(int xSrc, int ySrc, int xDest, int yDest, int width, int height)
    {
        GameCanvas.graphics.setColor(this.blocks[this.blockIndex].bgColor);
        GameCanvas.graphics.fillRect(xSrc + xDest, ySrc + yDest, width, height);
        this.blocks[this.blockIndex].paintCells(xSrc, ySrc, xDest, yDest, width, height);
    }

    protected final int[][] collectEntries()
    {
        this.counter = 0;
        return this.blocks[this.blockIndex].collectEntries();
    }

    protected final int getAttribute(int x, int y)
    {
        return this.blocks[this.blockIndex].getAttribute(x, y);
    }

    protected final int getColumnCount()
    {
        return this.blocks[this.blockIndex].getColumnCount();
    }

    protected final int getRowCount()
    {
        return this.blocks[this.blockIndex].getRowCount();
    }

    protected final int getCellHeight()
    {
        return this.blocks[this.blockIndex].getCellHeight();
    }

    protected final int getCellWidth()
    {
        return this.blocks[this.blockIndex].getCellWidth();
    }

    /**
     * Leaves blocks null, so only the static helpers are usable on an instance made this way.
     */
    public MapLayer()
    {
    }

    /**
     * Every separator splits, so empty pieces are kept: "a,,b" with "," gives "a", "" and "b", and
     * a trailing separator yields an empty last piece.
     */
    public static String[] split(String original, String separator)
    {
        Vector nodes = new Vector();
        int index = original.indexOf(separator);
        while (index >= 0)
        {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        nodes.addElement(original);

        String[] result = new String[nodes.size()];
        if (nodes.size() > 0)
        {
            for (int loop = 0; loop < nodes.size(); loop++)
            {
                result[loop] = (String) nodes.elementAt(loop);
            }
        }

        return result;
    }

    /**
     * Returns "46001" when the SMSC property starts with the given prefix and "46000" otherwise,
     * including when the property is unset.
     */
    public static String getOperatorCode()
    {
        String str = System.getProperty("wireless.messaging.sms.smsc");
        return (str != null) && (str.startsWith("+861301")) ? "46001" : "46000";
    }

    /**
     * Returns the first non-blank value among the listed system properties, or null when none is
     * set or the last one checked is blank.
     */
    public static String getImei()
    {
        String imei = null;
        String names[] = { "com.nokia.mid.imei", "com.nokia.IMEI", "phone.imei", "com.samsung.imei", "com.sonyericsson.imei", "IMEI", "com.motorola.IMEI", "com.siemens.IMEI" };

        // stops at the first property that is set and not blank
        for (int loop = 0; (loop < names.length) && (((imei = System.getProperty(names[loop])) == null) || (imei.trim().equals(""))); loop++)
        {
        }

        return imei;
    }

    /**
     * Sorts the caller's array in place by ascending value, then takes as many of each value as
     * fit, largest first. Example: values 2 and 5 with amount 12 give 5, 5, 2. Returns null when
     * amount is 0 or nothing was taken.
     */
    public static Charge[] makeChange(Charge denominations[], int amount)
    {
        if (amount == 0)
            return null;

        if (denominations.length > 1)
        {
            for (int i = 0; i < denominations.length; i++)
            {
                for (int j = i + 1; j < denominations.length; j++)
                {
                    if (denominations[i].getValue() > denominations[j].getValue())
                    {
                        Charge dt = denominations[j];
                        denominations[j] = denominations[i];
                        denominations[i] = dt;
                    }
                }
            }
        }

        int rest = amount;
        Vector tmp = new Vector();
        for (int loop = denominations.length - 1; loop >= 0; loop--)
        {
            if (denominations[loop].getValue() <= rest)
            {
                int num = rest / denominations[loop].getValue();
                for (int index = num; index > 0; index--)
                {
                    tmp.addElement(denominations[loop]);
                }
                rest = rest % denominations[loop].getValue();

                // Leftover below the smallest value adds one more of it, rounding up. Example:
                // values 2 and 5 with amount 13 give 5, 5, 2, 2, totalling 14.
                if ((loop == 0) && (rest > 0))
                    tmp.addElement(denominations[0]);

                if (rest == 0)
                    break;
            }
        }

        if (tmp.size() > 0)
        {
            Charge g[] = new Charge[tmp.size()];
            for (int i = 0; i < tmp.size(); i++)
            {
                g[i] = (Charge) tmp.elementAt(i);
            }
            return g;
        }

        return null;
    }

    /**
     * Searching resumes after each inserted replacement, so text the replacement introduces is
     * never matched again. Example: "aaa" with "a" and "aa" gives "aaaaaa". An empty findtag
     * returns src unchanged.
     */
    public static String replaceAll(String src, String findtag, String repltag)
    {
        int start = 0;
        int begin = 0;
        int end = 0;

        int findtaglen = findtag.length();

        while ((findtaglen > 0) && ((start + findtaglen) <= src.length()))
        {
            begin = src.indexOf(findtag, start);
            if (begin == -1)
                break;

            end = begin + findtaglen;

            src = src.substring(0, begin) + repltag + src.substring(end, src.length());

            // continue searching after the inserted replacement
            start = begin + repltag.length();
        }
        return src;
    }
}
