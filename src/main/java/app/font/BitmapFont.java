package app.font;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.engine.io.StreamUtil;

/**
 * Glyphs are square, height by height pixels at one bit per pixel. chars must be stored in
 * ascending order because lookups use binary search.
 */
public final class BitmapFont {

    // fields
    private char[] chars;
    private boolean monospaced;
    private short[] widths;
    private int height;
    private byte fixedWidth;
    private byte[][] bitmap;
    private boolean loaded = false; // has a font file been loaded?

    // pixelbuffer for char drawing
    private int[] pixelBuffer;

    // cache of the last character search
    private char lastChar;
    private int lastIndex;

    public final int getHeight() {
        return this.height;
    }

    /** Loads a font file. */
    public final void load(InputStream stream) throws IOException {

        // The whole stream is read first so ByteReader can index a plain byte array.
        byte[] buffer = StreamUtil.readAll(stream); // read whole thing

        ByteReader reader = null;
        try {

            reader = new ByteReader(buffer); // sequential reader over the buffer

            // build the bitmap font

            // first byte is skipped
            reader.readUnsignedByte();

            // count of characters
            int charNum;

            // options
            byte options = (byte) reader.readUnsignedByte();

            // is the font monospace?
            this.monospaced = (options & 0x01) != 0;

            // font height
            this.height = reader.readInt();

            // monospaced width
            this.fixedWidth = (byte) reader.readUnsignedByte();

            // chars
            charNum = reader.readInt();

            // char widths (may be omitted)
            if (!this.monospaced) {

                // Per-character widths exist only for proportional fonts. Monospaced fonts use
                // fixedWidth for every character.
                this.widths = new short[charNum];
                for (int i = 0; i < charNum; i++) {

                    // Each width takes one byte when height is below 128 and two big-endian bytes
                    // otherwise, so the record size depends on height.
                    this.widths[i] = this.height < 128 ? (short) (byte) reader.readUnsignedByte()
                            : (short) reader.readChar();
                    // if height < 128 then height fits into a single byte. if
                    // not then not.
                }
            }

            // the character search cache starts empty
            this.lastIndex = -1;

            // char order
            this.chars = new char[charNum];
            // The file must list the characters in ascending order, or findIndex will miss some of
            // them.
            for (int i = 0; i < charNum; i++) {

                this.chars[i] = reader.readChar();
            }

            // chars bitmaps
            int bitmapWidth; // height<8:1 byte, height<16:2 bytes, height<24:3
            // bytes
            int bitmapHeight;

            // Glyph i occupies rows i*height to i*height+height-1. For example, 10 characters at
            // height 12 give 120 rows.
            bitmapHeight = charNum * this.height;
            // This is the bytes per row, rounded up. Height 12 gives 1 + 1 = 2 bytes, and height 8
            // gives exactly 1.
            bitmapWidth = (this.height / 8) + ((this.height % 8) > 0 ? 1 : 0);
            this.bitmap = new byte[bitmapHeight][bitmapWidth];

            // one bit per pixel, most significant bit first
            for (int y = 0; y < bitmapHeight; y++) {

                for (int x = 0; x < bitmapWidth; x++) {

                    // read 1 byte
                    this.bitmap[y][x] = (byte) reader.readUnsignedByte();
                }
            }
            // initialize the pixel buffer for one character (height x height)
            this.pixelBuffer = new int[this.height * this.height];

            // This is set only after every section has parsed. Until then drawString draws nothing
            // and proportional widths are 0.
            this.loaded = true;

        }
        catch (Exception e) {

            // all we can do is to display nothing
        }

        // in any case to allow GC collecting
        finally {
            reader.data = null;
        }
    }

    /**
     * Returns the index of c, or -(insertion point + 1) when c is absent. The last result is
     * cached, including misses.
     */
    private int findIndex(char c) {
        int result;

        // A negative cached index always forces a fresh search. This also keeps the initial
        // lastChar from matching before any search has run.
        if (c != this.lastChar || this.lastIndex < 0) {

            // no match: binary search

            char key = c;
            char[] array = this.chars;

            int from = 0;
            int to = array.length - 1;
            for (;;) {

                if (from <= to) {

                    int pivot = (from + to) >> 1;
                    int pivotValue = array[pivot];

                    if (pivotValue < key) {

                        from = pivot + 1;
                    } else if (pivotValue > key) {

                        to = pivot - 1;
                    } else {
                        result = pivot;
                        break;
                    }
                } else {
                    // Example: for a key above all 5 entries, from ends at 5 and the result is -6.
                    result = -(from + 1);
                    break;
                }
            }
        } else {
            // optimize consecutive calls of equal letters.
            result = this.lastIndex;
        }

        // update character search cache
        this.lastIndex = result;
        this.lastChar = c;

        return result;
    }

    /**
     * Monospaced fonts return fixedWidth even for characters not in the font and before load.
     */
    public final int getCharWidth(char c) {

        if (this.monospaced) {

            return this.fixedWidth;
        } else {

            // search for character
            if (!this.loaded || findIndex(c) < 0) {
                return 0;

            } else {

                // This second lookup is answered from the cache filled by the check above.
                return this.widths[findIndex(c)];
            }
        }
    }

    public final void drawString(Graphics graphics, String string, int x, int y, int anchor) {

        // no nulls
        if (string == null) {
            return;
        }

        // get chars
        char[] chars = string.toCharArray();

        // determine string width for alignment
        int stringWidth = 0;
        for (int i = 0; i < chars.length; i++) {

            stringWidth += getCharWidth(chars[i]);
        }

        // adjust anchor by image size
        if ((anchor & Graphics.RIGHT) > 0) {

            x -= stringWidth;

        } else if ((anchor & Graphics.HCENTER) > 0) {

            x -= stringWidth >> 1; // avoid fraction
        }

        // Vertical anchoring uses the full glyph height. There is no baseline offset.
        if ((anchor & Graphics.BOTTOM) > 0) {

            y -= this.height;

        } else if ((anchor & Graphics.VCENTER) > 0) {

            y -= this.height >> 1; // avoid fraction
        }

        // draw each char manually
        int advance = 0;
        // Any exception while drawing a glyph is swallowed, and the next character still advances.
        for (int i = 0; i < chars.length; i++) {

            boolean alpha = true; // have alpha
            // With shade 0 and outline -1, both effects stay disabled in this method.
            int shade = 0; // (value greater 0)
            int outline = -1; // (value > -1 enables)
            char character = chars[i];
            int charX = x + advance;

            // get character bitmap index
            int charIdx = -1;
            int charBitmap = -1;

            // Unknown characters draw nothing but still advance by getCharWidth: 0 when
            // proportional, fixedWidth when monospaced.
            if (this.loaded && (charIdx = findIndex(character)) >= 0) {

                charBitmap = charIdx * this.height;
            } else {

                // no image
                // do nothing
                charBitmap = -1;
            }

            // proceed drawing only if a character image exists
            if (charBitmap > -1) {

                // try to draw the char image (ignore any errors)
                try {

                    // image data
                    int w = this.height;
                    int h = this.height;

                    // set pixels use the current color, fully opaque
                    int opaque = 0xFF000000; // fully opaque
                    // getColor has no alpha bits. OR-ing 0xFF000000 makes set pixels opaque for
                    // drawRGB, while clear pixels stay at alpha 0.
                    int currentColor = graphics.getColor(); // color
                    int opaqueColor = opaque | currentColor; // fully opaque colored

                    // create pixelarray
                    int color;
                    int y1 = 0;
                    for (int i1 = charBitmap; i1 < charBitmap + h; i1++) {

                        // each char bitmap data byte
                        for (int x1 = 0; x1 < w; x1++) {

                            // set color if bit is 1
                            color = (this.bitmap[i1][x1 / 8] & (0x01 << (8 - (x1 % 8) - 1))) != 0 ? opaqueColor : 0x00000000;

                            // The bit test reads the most significant bit first. For example,
                            // pixel x1 = 9 is bit 0x40 of byte 1.
                            this.pixelBuffer[y1 + x1] = color;
                        }
                        // at end of line: progress to next line
                        y1 += w;
                    }
                    // This defaults to the glyph buffer. The outline step swaps in OutlineEffect's
                    // buffer, which is 2 pixels larger each way.
                    int[] readBuffer = this.pixelBuffer;

                    // as the char image is already set just adjust it now.
                    int readBufferW = w;
                    int readBufferH = h;

                    // apply shading
                    if (shade > 0) {

                        // shading: change content of draw buffer
                        ColorShade.shade(this.pixelBuffer, readBufferW, readBufferH, opaqueColor, shade);
                    }

                    // apply optional outline
                    if (outline > -1) {

                        // height is passed as the image width because the glyph buffer is square.
                        OutlineEffect.outline(this.pixelBuffer, this.height, outline);

                        readBuffer = OutlineEffect.buffer;
                        readBufferW = OutlineEffect.bufferWidth;
                        // The outline buffer is square, so its height equals bufferWidth.
                        readBufferH = OutlineEffect.bufferWidth;
                    }

                    // draw image
                    graphics.drawRGB(readBuffer, 0, readBufferW, charX, y, readBufferW, readBufferH, alpha);
                } catch (Exception ignore) {
                }
            }

            // progress horizontal for next char
            advance += getCharWidth(chars[i]);
        }
    }
}
