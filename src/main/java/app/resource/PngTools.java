/*
 * Rewrites the PLTE chunk of an in-memory PNG to produce grayscale, tinted or recoloured Images.
 * Each public method locates the palette and edits its RGB triplets in place in the caller's
 * array. It then recomputes the chunk CRC so the decoder accepts the file, and decodes with
 * Image.createImage. If decoding fails it returns null. Instances only carry colour lists and a
 * mode that callers use to pick an operation.
 */
package app.resource;

import javax.microedition.lcdui.Image;

public class PngTools {

    public int[] sourceColors;
    public int[] targetColors;
    public int mode;
       
    /**
     * Mode 1 pairs sourceColors[i] with targetColors[i]. The no-argument constructor leaves mode
     * at 0.
     */
    public PngTools(int[] sourceColors, int[] targetColors) {
        mode = 1;
        this.sourceColors=sourceColors;
        this.targetColors=targetColors;
    }

    public PngTools() {
   
    }

    /**
     * 将图片修改为黑白图
     */
    public static Image toGrayscale(byte[] data) {
        Image img = null;
        int[] paletteInfo = new int[3];
        //定位调色板
        locatePalette(data, paletteInfo);

        for (int i = paletteInfo[0], tt = 0; tt < paletteInfo[2]; i += 3, tt++) {
            // Takes the integer mean of the three channels. Example: (30, 60, 90) becomes 60 in
            // all three.
            byte g = (byte) (((data[i] & 0xff) + (data[i + 1] & 0xff) + (data[i + 2] & 0xff)) / 3);
            data[i] = g;
            data[i + 1] = g;
            data[i + 2] = g;
        }

        //重新生成crc
        fixCrc(data, paletteInfo);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getGrayImage  &&  " + e.toString());
        }
        return img;
    }

    /**
     * 将图片染成给定色彩
     */
    public static Image tint(byte[] data, int value) {
        Image img = null;
        int[] paletteInfo = new int[3];
        //定位调色板
        locatePalette(data, paletteInfo);

        for (int i = paletteInfo[0], tt = 0; tt < paletteInfo[2]; i += 3, tt++) {

            // Every palette entry becomes value read as 0xRRGGBB. Example: 0xFF8000 gives (255,
            // 128, 0).
            data[i] = (byte) (value >> 16);
            data[i + 1] = (byte) (value >> 8);
            data[i + 2] = (byte) (value);

        }

        //重新生成crc
        fixCrc(data, paletteInfo);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getGrayImage  &&  " + e.toString());
        }
        return img;
    }

    /**
     * 将图片修改为自定义颜色
     */
    public static Image recolorPalette(byte[] data, int[] origins, int[] converts) {
        Image img = null;
        int[] paletteInfo = new int[3];
        //定位调色板
        locatePalette(data, paletteInfo);

        // converts must have at least as many entries as origins, since they are paired by index.
        for (int i = 0; i < origins.length; i++) {
            replaceColor(data, paletteInfo, origins[i], converts[i]);
        }
        //重新生成crc
        fixCrc(data, paletteInfo);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getPalettedImage  &&  " + e.toString());
        }
        return img;
    }

    /**
     * 将图片修改为自定义颜色
     * @param source 原颜色
     * @param target 目标颜色
     */
    public static Image recolor(byte[] data, int source, int target) {
        Image img = null;
        int[] paletteInfo = new int[3];
        //定位调色板
        locatePalette(data, paletteInfo);
        replaceColor(data, paletteInfo, source, target);
        //重新生成crc
        fixCrc(data, paletteInfo);
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getPalettedImage  &&  " + e.toString());
        }
        return img;
    }

    private static void locatePalette(byte[] data, int[] paletteInfo) {
        // Starts after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence the skip of length + 12. If there is no PLTE chunk, the
        // walk runs off the array and throws ArrayIndexOutOfBoundsException.
        int pos = 8;
        while (true) {
            if (data[pos + 4] == (byte) 'P' && data[pos + 5] == (byte) 'L' && //
                    data[pos + 6] == (byte) 'T' && data[pos + 7] == (byte) 'E') {
                break;
            }
            pos += readInt(data, pos) + 8 + 4;
        }

        int size = readInt(data, pos);
        // paletteInfo holds the start of the palette data, the position of its CRC, and the entry
        // count at three bytes per RGB entry.
        paletteInfo[2] = size / 3;
        paletteInfo[0] = pos + 8;
        paletteInfo[1] = pos + 8 + size;
    }

    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) |
                ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    private static void replaceColor(byte[] data, int[] paletteInfo, int origin, int to) {
        byte or = (byte) (origin >> 16), og = (byte) (origin >> 8), ob = (byte) origin;
        for (int i = paletteInfo[0], tt = 0; tt < paletteInfo[2]; i += 3, tt++) {
            // Only the first matching entry changes.
            if (or == data[i] && og == data[i + 1] && ob == data[i + 2]) {
                data[i] = (byte) (to >> 16);
                data[i + 1] = (byte) (to >> 8);
                data[i + 2] = (byte) (to);
                break;
            }
        }
    }

    private static void fixCrc(byte[] data, int[] paletteInfo) {
        // The PNG CRC covers the chunk type and the data, so it starts four bytes before the data.
        int crcData = paletteInfo[0] - 4, crcDataLen = paletteInfo[2] * 3 + 4;

        // Prepare a pre-computed CRC value table
        int c;
        // Builds a table for the reflected CRC-32 polynomial 0xEDB88320. The table is rebuilt on
        // each call.
        int crcTable[] = new int[256];
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }

        int crcValue = 0xffffffff;
        for (int n = crcData; n < crcData + crcDataLen; n++) {
            // The & 0xff mask drops the sign extension of the byte.
            crcValue = crcTable[(crcValue ^ data[n]) & 0xff] ^ (crcValue >>> 8);
        }
        crcValue = crcValue ^ 0xffffffff;

        // The CRC is stored big-endian right after the palette data.
        data[paletteInfo[1]] = (byte) (crcValue >>> 24);
        data[paletteInfo[1] + 1] = (byte) (crcValue >> 16);
        data[paletteInfo[1] + 2] = (byte) (crcValue >> 8);
        data[paletteInfo[1] + 3] = (byte) (crcValue);
    }
}
