/*
 * Draws images and image regions on the shared GameCanvas graphics, handling anchors and
 * transforms by hand. drawAnchored, drawClipped and drawTransformed turn the Graphics anchor bits
 * RIGHT, BOTTOM, HCENTER and VCENTER into a top-left position. drawClipped and drawTile work out
 * where a whole image or frame must sit so that, after transform codes 0 to 7 flip or swap its
 * axes, the wanted region lands on the target. drawClipped narrows the clip to that region and
 * restores the saved clip afterwards. combineTransforms merges a frame's own transform with the
 * draw transform for drawTile.
 */
package app.render;

import app.resource.Resource;
import app.text.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer {
    static {
        // Table built at class load; it is not referenced afterwards.
        byte[] seeds = {0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 1, 2, 0, 2, 3, 0, 2, 4, 1, 3, 5, 1, 4, 5, 1, 4, 6, 1, 5, 7, 1, 5,
                8, 2, 6, 8, 2, 7, 9, 2, 7, 10, 2, 8, 11, 3, 9, 12, 3, 9, 12, 4, 8, 13, 4, 8, 14, 4, 8, 15, 4, 8, 16, 5,
                8, 16, 5, 8, 17, 5, 8, 18, 5, 8, 19, 6, 7, 20, 6, 7, 20, 6, 7, 21, 6, 7, 22, 7, 7, 23, 7, 7, 24, 7, 7,
                25, 7, 7, 25, 8, 6, 26, 8, 6, 27, 8, 6, 28, 8, 6, 29, 9, 6, 29, 9, 6, 30, 9, 6, 31, 9, 6, 32, 10, 5, 33,
                10, 5, 33, 10, 5, 34, 11, 5, 35, 11, 5, 36, 11, 5, 37, 11, 5, 37, 12, 5, 38, 12, 4, 39, 12, 4, 40, 12,
                4, 41, 13, 4, 41, 13, 4, 42, 13, 4, 43, 13, 4, 44, 14, 4, 45, 14, 3, 45, 14, 3, 46, 14, 3, 47, 15, 3,
                48, 15, 3, 49, 15, 3, 50, 15, 3, 50, 16, 3, 51, 16, 2, 52, 16, 2, 53, 16, 2, 54, 17, 2, 54, 17, 2, 55,
                17, 2, 56, 17, 2, 57, 18, 1, 58, 18, 1, 58, 18, 1, 59, 18, 1, 60, 19, 1, 61, 19, 1, 62, 19, 1, 63, 20,
                0, 63, 21, 0, 63, 21, 0, 63, 22, 0, 63, 22, 0, 63, 23, 0, 63, 24, 0, 63, 24, 0, 63, 25, 0, 63, 25, 0,
                63, 26, 0, 63, 26, 0, 63, 27, 0, 63, 27, 0, 63, 28, 0, 63, 28, 0, 63, 29, 0, 63, 29, 0, 63, 30, 0, 63,
                30, 0, 63, 31, 0, 63, 31, 0, 63, 32, 0, 63, 32, 0, 63, 33, 0, 63, 33, 0, 63, 34, 0, 63, 34, 0, 63, 35,
                0, 63, 35, 0, 63, 36, 0, 63, 36, 0, 63, 37, 0, 63, 38, 0, 63, 38, 0, 63, 39, 0, 63, 39, 0, 63, 40, 0,
                63, 40, 0, 63, 41, 0, 63, 41, 0, 63, 42, 0, 63, 42, 0, 63, 43, 0, 63, 43, 0, 63, 44, 0, 63, 44, 0, 63,
                45, 0, 63, 45, 0, 63, 46, 0, 63, 46, 0, 63, 47, 0, 63, 47, 0, 63, 48, 0, 63, 48, 0, 63, 49, 0, 63, 49,
                0, 63, 50, 0, 63, 50, 0, 63, 51, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 52, 0, 63, 53, 0,
                63, 53, 0, 63, 53, 0, 63, 53, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 54, 0, 63, 55, 0, 63,
                55, 0, 63, 55, 0, 63, 55, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 56, 0, 63, 57, 0, 63, 57, 0, 63, 57,
                0, 63, 57, 0, 63, 57, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 58, 0, 63, 59, 0, 63, 59, 0, 63, 59, 0,
                63, 59, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 60, 0, 63, 61, 0, 63, 61, 0, 63, 61, 0, 63,
                61, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 62, 0, 63, 63, 0, 63, 63, 1, 63, 63, 2, 63, 63, 3, 63, 63,
                4, 63, 63, 5, 63, 63, 6, 63, 63, 7, 63, 63, 8, 63, 63, 9, 63, 63, 10, 63, 63, 10, 63, 63, 11, 63, 63,
                12, 63, 63, 13, 63, 63, 14, 63, 63, 15, 63, 63, 16, 63, 63, 17, 63, 63, 18, 63, 63, 19, 63, 63, 20, 63,
                63, 21, 63, 63, 21, 63, 63, 22, 63, 63, 23, 63, 63, 24, 63, 63, 25, 63, 63, 26, 63, 63, 27, 63, 63, 28,
                63, 63, 29, 63, 63, 30, 63, 63, 31, 63, 63, 31, 63, 63, 32, 63, 63, 33, 63, 63, 34, 63, 63, 35, 63, 63,
                36, 63, 63, 37, 63, 63, 38, 63, 63, 39, 63, 63, 40, 63, 63, 41, 63, 63, 42, 63, 63, 42, 63, 63, 43, 63,
                63, 44, 63, 63, 45, 63, 63, 46, 63, 63, 47, 63, 63, 48, 63, 63, 49, 63, 63, 50, 63, 63, 51, 63, 63, 52,
                63, 63, 52, 63, 63, 53, 63, 63, 54, 63, 63, 55, 63, 63, 56, 63, 63, 57, 63, 63, 58, 63, 63, 59, 63, 63,
                60, 63, 63, 61, 63, 63, 62, 63, 63, 63};
    }

    /**
     * Shifts (x, y) by the region size for each anchor bit and draws the srcX, srcY, width, height
     * region there. For example, a 20 by 10 region anchored RIGHT | BOTTOM at (100, 50) lands at
     * (80, 40).
     */
    public static void drawAnchored(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        int drawX = x;
        int drawY = y;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            drawX = x - width;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            drawY = y - height;
        }

        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            drawX -= width >> 1;
        }

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            drawY -= height >> 1;
        }

        app.text.GameCanvas.drawImageClipped(image, drawX, drawY, srcX, srcY, width, height);
    }

    /**
     * Shows only the srcX, srcY, width, height region of image at (x, y) under transform. It
     * places the whole image at imageX, imageY and clips to the destination rectangle. The current
     * clip is read first so it can be restored at the end, since clipRect only narrows it and
     * later draws would otherwise stay clipped.
     */
    public static void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform) {
        int clipX = app.text.GameCanvas.graphics.getClipX();
        int clipY = app.text.GameCanvas.graphics.getClipY();
        int clipWidth = app.text.GameCanvas.graphics.getClipWidth();
        int clipHeight = app.text.GameCanvas.graphics.getClipHeight();
        // Untransformed, the image origin sits srcX, srcY before the target: x 50, y 30, srcX 16,
        // srcY 8 puts it at (34, 22).
        int imageX = x - srcX;
        int imageY = y - srcY;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        boolean rotated = false;
        switch(transform) {
            case 0:
            default:
                break;
            // Codes 1 to 3 mirror vertically, horizontally or both, so the origin is measured from
            // the far edge. For code 2 with image width 64, x 50, width 16 and srcX 16, imageX is
            // 18; mirrored source columns 16 to 32 sit at image columns 32 to 48, which is screen
            // 50 to 66.
            case 1:
                imageY = y + height + srcY - imageHeight;
                break;
            case 2:
                imageX = x + width + srcX - imageWidth;
                break;
            case 3:
                imageX = x + width + srcX - imageWidth;
                imageY = y + height + srcY - imageHeight;
                break;
            // Codes 4 to 7 swap the image axes, so source x offsets move along screen y and source
            // y offsets along screen x. The far-edge cases use the other dimension.
            case 4:
                imageX = x - srcY;
                imageY = y - srcX;
                rotated = true;
                break;
            case 5:
                imageX = x + height + srcY - imageHeight;
                imageY = y - srcX;
                rotated = true;
                break;
            case 6:
                imageX = x - srcY;
                imageY = y + srcX + width - imageWidth;
                rotated = true;
                break;
            case 7:
                imageX = x + height + srcY - imageHeight;
                imageY = y + width + srcX - imageWidth;
                rotated = true;
        }

        // After an axis swap the on-screen region is height wide and width tall, and the anchor
        // and clip steps below rely on those sizes.
        if (rotated) {
            int swap = width;
            width = height;
            height = swap;
        }

        // Each anchor shift moves the clip rectangle and the image origin by the same amount, so
        // the region stays aligned. Here RIGHT takes precedence over HCENTER and BOTTOM over
        // VCENTER.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= width;
            imageX -= width;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= width >> 1;
            imageX -= width >> 1;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= height;
            imageY -= height;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= height >> 1;
            imageY -= height >> 1;
        }

        // The clip is intersected rather than replaced, so anything outside the caller's clip
        // stays hidden.
        app.text.GameCanvas.graphics.clipRect(x, y, width, height);
        // The position is already top-left, so anchor 20 (TOP | LEFT) keeps drawTransformed from
        // shifting it again.
        drawTransformed(image, imageX, imageY, 20, transform);
        app.text.GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a frame of resource at offsetX, offsetY inside an areaWidth by areaHeight box at (x,
     * y), mirroring or rotating the whole box by transform. The offset is mirrored within the box
     * so the frame keeps its place relative to the box. The frame's own frameTransform is folded
     * into the final draw through combineTransforms.
     */
    public static void drawTile(app.resource.Resource resource, int frame, int offsetX, int offsetY, int x, int y, int areaWidth, int areaHeight, int frameTransform, int transform) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int frameWidth = resource.getFrameWidth(frame);
        int frameHeight = resource.getFrameHeight(frame);
        // Frame transforms 4 to 7 swap axes, so the frame's footprint becomes height wide and
        // width tall, and the box math below uses those swapped sizes.
        switch(frameTransform) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                int swap = frameWidth;
                frameWidth = frameHeight;
                frameHeight = swap;
        }

        int combined = combineTransforms(frameTransform, transform);
        switch(transform) {
            case 0:
            default:
                break;
            // Flips measure the offset from the opposite edge. For code 2 with x 0, areaWidth 40,
            // offsetX 5 and frame width 10, drawX is 40 - 5 - 10 = 25, so a frame that covered 5
            // to 15 now covers 25 to 35.
            case 1:
                drawY = y + areaHeight - offsetY - frameHeight;
                break;
            case 2:
                drawX = x + areaWidth - offsetX - frameWidth;
                break;
            case 3:
                drawX = x + areaWidth - offsetX - frameWidth;
                drawY = y + areaHeight - offsetY - frameHeight;
                break;
            // Codes 4 to 7 exchange the offsets' roles: offsetY goes on the x axis and offsetX on
            // the y axis, with areaHeight bounding x and areaWidth bounding y.
            case 4:
                drawX = x + offsetY;
                drawY = y + offsetX;
                break;
            case 5:
                drawX = x + areaHeight - offsetY - frameHeight;
                drawY = y + offsetX;
                break;
            case 6:
                drawX = x + offsetY;
                drawY = y + areaWidth - frameWidth - offsetX;
                break;
            case 7:
                drawX = x + areaHeight - offsetY - frameHeight;
                drawY = y + areaWidth - offsetX - frameWidth;
        }

        // Nothing is drawn when the resource has no current image; the position math above has no
        // side effects.
        if (resource.currentImage == null) {
            return;
        }

        // Anchor 20 (TOP | LEFT) because drawX and drawY are already the top-left corner.
        resource.drawFrameClip(drawX, drawY, 20, combined);
    }

    /**
     * Returns the transform code the table pairs with first and second. A zero on either side
     * returns the other code; otherwise a table for codes 1 to 7 applies. The table is
     * order-sensitive: (4, 1) gives 6 while (1, 4) gives 5. Repeating a code does not always give
     * 0: (2, 2) gives 0 but (5, 5) gives 3.
     */
    public static int combineTransforms(int first, int second) {
        if (first == 0) {
            return second;
        } else if (second == 0) {
            return first;
        } else {
            switch(first) {
                case 1:
                    switch(second) {
                        case 1:
                            return 0;
                        case 2:
                            return 3;
                        case 3:
                            return 2;
                        case 4:
                            return 5;
                        case 5:
                            return 4;
                        case 6:
                            return 7;
                        case 7:
                            return 6;
                    }
                    break;
                case 2:
                    switch(second) {
                        case 1:
                            return 3;
                        case 2:
                            return 0;
                        case 3:
                            return 1;
                        case 4:
                            return 6;
                        case 5:
                            return 7;
                        case 6:
                            return 4;
                        case 7:
                            return 5;
                    }
                    break;
                case 3:
                    switch(second) {
                        case 1:
                            return 2;
                        case 2:
                            return 1;
                        case 3:
                            return 0;
                        case 4:
                            return 7;
                        case 5:
                            return 6;
                        case 6:
                            return 5;
                        case 7:
                            return 4;
                    }
                    break;
                case 4:
                    switch(second) {
                        case 1:
                            return 6;
                        case 2:
                            return 5;
                        case 3:
                            return 7;
                        case 4:
                            return 0;
                        case 5:
                            return 2;
                        case 6:
                            return 1;
                        case 7:
                            return 3;
                    }
                    break;
                case 5:
                    switch(second) {
                        case 1:
                            return 7;
                        case 2:
                            return 4;
                        case 3:
                            return 6;
                        case 4:
                            return 1;
                        case 5:
                            return 3;
                        case 6:
                            return 0;
                        case 7:
                            return 2;
                    }
                    break;
                case 6:
                    switch(second) {
                        case 1:
                            return 4;
                        case 2:
                            return 7;
                        case 3:
                            return 5;
                        case 4:
                            return 2;
                        case 5:
                            return 0;
                        case 6:
                            return 3;
                        case 7:
                            return 1;
                    }
                    break;
                case 7:
                    switch(second) {
                        case 1:
                            return 5;
                        case 2:
                            return 6;
                        case 3:
                            return 4;
                        case 4:
                            return 3;
                        case 5:
                            return 1;
                        case 6:
                            return 2;
                        case 7:
                            return 0;
                    }
            }

            // Reached only when both codes are nonzero and one lies outside 1 to 7, so no table
            // entry matches; for example, 9 and 1 give 10.
            return first + second;
        }
    }

    /**
     * Applies the anchor using the image's on-screen size, which is height by width for codes 4 to
     * 7, then draws from the resulting top-left corner. For example, a 30 by 10 image with code 5
     * anchored HCENTER at x 100 is treated as 10 wide and drawn from x 95.
     */
    public static void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (transform == 4 || transform == 7 || transform == 6 || transform == 5) {
            int swap = width;
            width = height;
            height = swap;
        }

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= width;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= height;
        }

        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= width >> 1;
        }

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= height >> 1;
        }

        // Untransformed images go straight to graphics.drawImage with TOP | LEFT; any other code
        // goes through GameCanvas.drawImage along with the transform.
        if (transform == 0) {
            app.text.GameCanvas.graphics.drawImage(image, x, y, 20);
        } else {
            app.text.GameCanvas.drawImage(image, x, y, transform);
        }

    }
}
