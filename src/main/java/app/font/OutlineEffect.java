package app.font;

/**
 * Copies a square glyph into a buffer with a one-pixel border on every side, then marks
 * transparent neighbours of inked pixels with opaque black.
 */
final class OutlineEffect {

    // static buffer to reduce memory fragmentation.
    static int[] buffer;

    // buffer width: image width plus a one-pixel border on each side
    static int bufferWidth;

    // border color
    private static int outlineColor = 0xFF000000; // opaque black

    /**
     * pixelBuffer must hold imageWidth by imageWidth pixels. The result stays in the static buffer
     * until the next call overwrites it.
     */
    public static void outline(int[] pixelBuffer, int imageWidth, int mode) {

        // check static buffer
        if (buffer == null) {

            // add area around the original range
            bufferWidth = imageWidth + 2; // left and right
            // Allocated only on the first call, sized from that call's imageWidth. For example, 12
            // gives width 14 and 196 entries.
            buffer = new int[bufferWidth * bufferWidth]; // top and bottom
        }

        // clear the buffer to make sure that all areas are covered
        for (int i = 0; i < buffer.length; i++) {

            // Clearing is needed because the same buffer is reused for every glyph.
            buffer[i] = 0x00000000; // fully transparent covers everything.
        }

        // the given image data is stored according to the given width
        // it gets directly copied to the buffer but with a slightly different
        // width (surrounding area)
        int source = 0;
        // Starting at row 1, column 1 keeps every neighbour index, diagonals included, inside the
        // buffer.
        int destination = bufferWidth + 1; // + left adjustment to draw the
        // font in the middle of the buffer

        for (int y = 0; y < imageWidth; y++) {

            for (int x = 0; x < imageWidth; x++) {

                int color = pixelBuffer[source + x];

                // only drop transparent areas, draw inner area relative to the
                // buffer
                if (color != 0x00000000) {

                    // draw source color to draw buffer
                    int index = destination + x;
                    // The copy is unconditional and markOutline only fills zero-alpha pixels, so
                    // ink always wins over outline.
                    buffer[index] = pixelBuffer[source + x];

                    // outline mode: 4 = all four sides, 0-3 = one diagonal
                    if (mode == 4) {

                        // 4: check for all neighboring pixels
                        markOutline(index - 1); // left
                        // Modes other than 0 to 4 produce a plain copy with an empty border.
                        markOutline(index + 1); // right
                        markOutline(index - bufferWidth); // top
                        markOutline(index + bufferWidth); // bottom

                    } else if (mode == 0) {

                        // draw bottom right corner
                        markOutline(index + bufferWidth + 1);

                    } else if (mode == 1) {

                        // draw bottom left corner
                        markOutline(index + bufferWidth - 1);

                    } else if (mode == 2) {

                        // draw top left corner
                        markOutline(index - bufferWidth - 1);

                    } else if (mode == 3) {

                        // draw top right corner
                        markOutline(index - bufferWidth + 1);
                    }
                }
            }

            // progress to next line
            source += imageWidth;
            destination += bufferWidth;
        }
    }

    /**
     * Writes outlineColor only where alpha is 0.
     */
    private static void markOutline(int pixelIndex) {

        // if transparent: set target to black
        if ((buffer[pixelIndex] & 0xFF000000) == 0) {

            // set the outline color
            buffer[pixelIndex] = outlineColor;
        }
    }
}
