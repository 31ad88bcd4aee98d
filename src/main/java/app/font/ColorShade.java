package app.font;

/**
 * Replaces opaque pixels with a vertical gradient built from one base color.
 */
final class ColorShade {

    // moves the pivot row on every call with flag 4096
    private static int frame = 0;

    static {
        System.currentTimeMillis();
    }

    private static int adjustChannel(int color, int shift, boolean add) {

        // get channel value
        int value = (color >> shift) & 0xFF;

        // adjust
        if (add) {

            // Values above 247 stay unchanged rather than capping at 255. For example, 240 becomes
            // 248 and 250 stays 250.
            value = value + 8 <= 0xFF ? value + 8 : value;
        }
        // or remove. 0 is min value. never underflow
        else {

            // Values below 8 stay unchanged. For example, 5 stays 5.
            value = value >= 8 ? value - 8 : value;
        }

        // return adjusted color
        return value << shift;
    }

    private static boolean hasFlag(int flags, int flag) {

        return (flags & flag) != 0 ? true : false;
    }

    /**
     * Fills every opaque pixel with a color that lightens or darkens by 8 per
     * channel each row. Flags 1 and 4 start with darkening; flag 4096 moves the
     * pivot row on every call, otherwise it is the middle row; with flag 4096, 4
     * or 8 the direction flips at the pivot row.
     */
    public static void shade(int[] pixelBuffer, int width, int height, int color, int flags) {

        // original rgb color
        int rgb = color;

        // iterator
        int arrayIterator = 0;

        // check for mode: static or dynamic pivot row
        int pivotLine = 0;
        // frame is shared by every call. At height 12, the pivot row cycles through 0 to 11 on
        // successive calls.
        if (hasFlag(flags, 4096)) {

            // dynamic pivot point for an animated effect.
            pivotLine = frame++ % height;
        }
        else {
            // static pivot point: centered
            pivotLine = (height >> 1) - 1;
        }

        // start lightening unless flag 1 or 4 is set
        boolean lighten = !hasFlag(flags, 1) && !hasFlag(flags, 4);

        // iterate
        for (int y = 0; y < height; y++) {
            // Any pixel with nonzero alpha becomes exactly rgb. Pixels with zero alpha are forced
            // to 0.
            for (int x = 0; x < width; x++) {

                // no color set by previous transformation pass? leave as is
                if ((pixelBuffer[arrayIterator + x] & 0xFF000000) == 0) {

                    pixelBuffer[arrayIterator + x] = 0x00000000;
                } else {

                    pixelBuffer[arrayIterator + x] = rgb;
                }
            }

            // apply shading per color channel, keeping alpha
            rgb = (rgb & 0xFF000000) |
                    adjustChannel(rgb, 16, lighten) |
                    adjustChannel(rgb, 8, lighten) |
                    adjustChannel(rgb, 0, lighten);

            // check for active pivot mode
            if (hasFlag(flags, 4096) ||
                    hasFlag(flags, 4) ||
                    hasFlag(flags, 8)) {
                // change direction
                if (y == pivotLine)
                    lighten = !lighten;
            }

            // shift
            arrayIterator += width;
        }

    }

}
