/*
 * Scrolls a viewWidth × viewHeight view over a map drawn by MapRenderer, keeping a larger
 * offscreen buffer used as a wrap-around grid. World point (wx, wy) lives at buffer position (wx %
 * tileW, wy % tileH). renderedX/Y is the buffer's world origin and offsetX/Y is the view's place
 * inside it. scroll moves the view and, when the view leaves the buffer, slides the window in
 * half-margin steps. It redraws only the strips that come into range, or the whole buffer after a
 * large jump. paint unwraps the buffer onto the target Graphics.
 */
package app.ui.tiles;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledViewport {

    /**
     * tileW and tileH are the buffer size: the view plus a 40-pixel margin on each axis.
     */
    private int tileW, tileH;       //每块地图宽度高度
    private int viewWidth, viewHeight;       //可视区域宽度高度
    private int renderedX, renderedY, targetX, targetY;     //已渲染区域坐标，目标区域坐标
    private int offsetX, offsetY;
    private Image buffer;
    private Graphics bufferGraphics;
    private MapRenderer renderer;

    public TiledViewport(MapRenderer renderer, int width, int height, int startX, int startY) {
        int bufferProportion = 40;
        // validate parameters
        if (width < 1 || height < 1 || width + bufferProportion > renderer.getHeight() || height + bufferProportion > renderer.getWidth()) {
            throw new IllegalArgumentException(bufferProportion + ":" + bufferProportion + ":" + width + ":" + height + ":" + renderer.getHeight() + ":" + renderer.getWidth());
        }

        this.renderer = renderer;

        viewWidth = width;
        viewHeight = height;

        tileW = viewWidth + bufferProportion;
        tileH = viewHeight + bufferProportion;

        // Create image buffer
        buffer = Image.createImage(tileW + 1, tileH + 1);
        bufferGraphics = buffer.getGraphics();

        refillBuffer();
    }

    /**
     * Draws the window at (targetX, targetY) in up to four pieces, split where the wrap lands.
     * Example with tileW 140 and targetX 300: xo is 20, buffer columns 20–139 get world x 300–419,
     * and columns 0–19 get world x 420–439.
     */
    private void refillBuffer() {
        int xo = targetX % tileW;
        int yo = targetY % tileH;
        renderer.render(bufferGraphics, xo, yo, tileW - xo, tileH - yo, targetX, targetY);

        if (xo > 0) {
            renderer.render(bufferGraphics, 0, yo, xo, tileH - yo, targetX + tileW - xo, targetY);
        }
        if (yo > 0) {
            renderer.render(bufferGraphics, xo, 0, tileW - xo, yo, targetX, targetY + tileH - yo);
        }
        if (xo > 0 && yo > 0) {
            renderer.render(bufferGraphics, 0, 0, xo, yo, targetX + tileW - xo, targetY + tileH - yo);
        }
    }

    public final void scroll(int offsetX, int offsetY) {
        // With the 40-pixel margin this step is 20. The window only ever moves by whole multiples
        // of it, apart from the border clamps.
        int halfViewportWidth = (tileW - viewWidth) >> 1;
        int halfViewportHeight = (tileH - viewHeight) >> 1;

        int renderedDx = 0;
        int renderedDy = 0;

        if (offsetX != 0) {                                                // dx
            if (this.offsetX + offsetX < 0) {
                if (renderedX + this.offsetX + offsetX < 0) {                  // scroll left
                    offsetX = -(renderedX + this.offsetX);                          // hit left border
                }

                renderedDx = -halfViewportWidth;
                if (this.offsetX + offsetX < renderedDx) {      // should render new buffer?
                    // Rounds the overshoot up to whole steps. Example: offset 5, move −30, step
                    // 20. The sum −25 is below −20, so the window moves ⌈25/20⌉ × 20 = 40 to the
                    // left and the new offset is 5 − 30 + 40 = 15.
                    renderedDx = -(Math.abs(offsetX + this.offsetX) / halfViewportWidth + (Math.abs(offsetX + this.offsetX) % halfViewportWidth > 0 ? 1 : 0)) * halfViewportWidth;
                }
                if (renderedX + renderedDx < 0) {              // hit left border?
                    renderedDx = -renderedX;                                        // limit render x
                }

            } else if (this.offsetX + offsetX + viewWidth > tileW) {
                if (renderedX + this.offsetX + offsetX + viewWidth > renderer.getHeight()) {   // scroll right
                    offsetX = renderer.getHeight() - viewWidth - renderedX - this.offsetX;               // hit right border
                }

                renderedDx = halfViewportWidth;
                if (this.offsetX + offsetX + viewWidth > tileW + halfViewportWidth) {      // should render new buffer?
                    // Applies the same whole-step rounding to the overshoot past the buffer's
                    // right edge.
                    renderedDx = ((offsetX - (tileW - this.offsetX - viewWidth)) / halfViewportWidth + ((offsetX - (tileW - this.offsetX - viewWidth)) % halfViewportWidth > 0 ? 1 : 0)) * halfViewportWidth;
                }
                if (renderedX + renderedDx + tileW > renderer.getHeight()) {              // hit right border?
                    renderedDx = renderer.getHeight() - tileW - renderedX;                                        // limit render x
                }
            }
            // Keeps the view's world position unchanged while the window origin moves by
            // renderedDx.
            this.offsetX = this.offsetX + offsetX - renderedDx;
        }

        if (offsetY != 0) {                                             // dy
            if (this.offsetY + offsetY < 0) {                  // scroll up
                if (renderedY + this.offsetY + offsetY < 0) {               // hit upper border
                    offsetY = -(renderedY + this.offsetY);
                }

                renderedDy = -halfViewportHeight;
                if (this.offsetY + offsetY < renderedDy) {      // should render new buffer?
                    renderedDy = -(Math.abs(offsetY + this.offsetY) / halfViewportHeight + (Math.abs(offsetY + this.offsetY) % halfViewportHeight > 0 ? 1 : 0)) * halfViewportHeight;
                }
                if (renderedY + renderedDy < 0) {          // hit upper border?
                    renderedDy = -renderedY;
                }
            } else if (this.offsetY + offsetY + viewHeight > tileH) { // scroll down
                if (renderedY + this.offsetY + offsetY + viewHeight > renderer.getWidth()) {   // hit lower border
                    offsetY = renderer.getWidth() - viewHeight - renderedY - this.offsetY;
                }

                renderedDy = halfViewportHeight;
                if (this.offsetY + offsetY + viewHeight > tileH + halfViewportHeight) {      // should render new buffer?
                    renderedDy = ((offsetY - (tileH - this.offsetY - viewHeight)) / halfViewportHeight + ((offsetY - (tileH - this.offsetY - viewHeight)) % halfViewportHeight > 0 ? 1 : 0)) * halfViewportHeight;
                }
                if (renderedY + renderedDy + tileH > renderer.getWidth()) {  // hit lower border?
                    renderedDy = renderer.getWidth() - tileH - renderedY;
                }
            }
            this.offsetY = this.offsetY + offsetY - renderedDy;
        }

        // should refresh image buffer?
        if (renderedDx != 0 || renderedDy != 0) {

            // target moves by the step. rendered still names what the buffer holds until the
            // redraw below.
            targetX += renderedDx;
            targetY += renderedDy;
            if (renderedX != targetX || renderedY != targetY) {

                // A shift smaller than the buffer on both axes reuses the overlap and redraws only
                // strips. Otherwise the whole buffer is refilled.
                if (Math.abs(renderedX - targetX) < tileW && Math.abs(renderedY - targetY) < tileH) {
                    /*
                     * x unchanged, shift vertically
                     */
                    if (renderedX == targetX) {
                        
                        int offset = targetX % tileW;
                        int height = (tileH - viewHeight) >> 1;
                        int dy;

                        if ((dy = targetY - renderedY) > 0) { // shift Down
                            while (dy > 0) {
                                // Rows leaving at the top are overwritten by the rows entering
                                // below, at the same wrapped buffer rows. Each pass covers one
                                // step of height rows, split at the wrapped x offset as in
                                // refillBuffer.
                                renderer.render(bufferGraphics, offset, renderedY % tileH, tileW - offset, height, targetX, renderedY + tileH);
                                if (offset > 0) {
                                    renderer.render(bufferGraphics, 0, renderedY % tileH, offset, height, targetX + tileW - offset, renderedY + tileH);
                                }
                                dy -= height;
                                renderedY += height;
                            }
                        } else {                      // shift Up
                            while (dy < 0) {
                                // Rows entering above land on the buffer rows of the ones leaving
                                // below, one step per pass.
                                renderer.render(bufferGraphics, offset, (renderedY - height) % tileH, tileW - offset, height, targetX, renderedY - height);
                                if (offset > 0) {
                                    renderer.render(bufferGraphics, 0, (renderedY - height) % tileH, offset, height, targetX + tileW - offset, renderedY - height);
                                }
                                dy += height;
                                renderedY -= height;
                            }
                        }
                    }

                    /*
                     * y unchanged, shift horizontally
                     */
                    if (renderedY == targetY) {
                      
                        int offset = targetY % tileH;
                        int width = (tileW - viewWidth) >> 1;
                        int dx;
                        if ((dx = targetX - renderedX) > 0) { // shift right
                            while (dx > 0) {
                                // Columns leaving at the left are reused for world columns from
                                // renderedX + tileW onward, split at the wrapped y offset.
                                renderer.render(bufferGraphics, renderedX % tileW, offset, width, tileH - offset, renderedX + tileW, targetY);
                                if (offset > 0) {
                                    renderer.render(bufferGraphics, renderedX % tileW, 0, width, offset, renderedX + tileW, targetY + tileH - offset);
                                }
                                dx -= width;
                                renderedX += width;
                            }
                        } else { // shift left
                            while (dx < 0) {
                                // Columns entering at the left take the buffer columns of those
                                // leaving at the right.
                                renderer.render(bufferGraphics, (renderedX - width) % tileW, offset, width, tileH - offset, renderedX - width, targetY);
                                if (offset > 0) {
                                    renderer.render(bufferGraphics, (renderedX - width) % tileW, 0, width, offset, renderedX - width, targetY + tileH - offset);
                                }
                                dx += width;
                                renderedX -= width;
                            }
                        }
                    }
                } else {
                    refillBuffer();
                }

                // Records the new origin once the buffer matches it.
                renderedX = targetX;
                renderedY = targetY;
            }
        }
    }

    /**
     * Places buffer column xo, which holds world x renderedX, at x − offsetX, so the view's left
     * edge shows world x renderedX + offsetX. The same holds for y.
     */
    public final void paint(Graphics g, int x, int y) {
        int xo = renderedX % tileW;
        int yo = renderedY % tileH;
        int xoo = x - offsetX - xo;
        int yoo = y - offsetY - yo;

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        // Clipping to the view keeps the extra buffer copies from spilling outside it. The
        // caller's clip is restored afterwards.
        g.setClip(x, y, viewWidth, viewHeight);
        g.drawImage(buffer, xoo, yoo, Graphics.TOP | Graphics.LEFT);
        // The other three copies sit to the right, below and diagonally, so the wrapped parts
        // continue without a gap. Right and bottom anchors at twice the tile size put their far
        // edges there, after the first copy.
        g.drawImage(buffer, xoo + (tileW << 1), yoo, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(buffer, xoo, yoo + (tileH << 1), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(buffer, xoo + (tileW << 1), yoo + (tileH << 1), Graphics.BOTTOM | Graphics.RIGHT);

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

}
