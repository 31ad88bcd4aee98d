/*
 * Adapts a MapLayer for drawing into a given Graphics. render temporarily points
 * GameCanvas.graphics at the supplied Graphics, clips and fills the requested rectangle with the
 * layer's background colour, and paints the layer so that map point (mapX, mapY) lands at screen
 * point (x, y). It then restores the clip and the previous GameCanvas.graphics.
 */
package app.ui.tiles;

import app.text.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class MapRenderer
{
    private MapLayer layer;
    private Graphics savedGraphics;
    private int[] savedClip;

    public void render(Graphics g, int x, int y, int width, int height, int mapX, int mapY)
    {
        // Swapped because paintRegion draws through GameCanvas.graphics rather than through g.
        this.savedGraphics = GameCanvas.graphics;
        GameCanvas.graphics = g;

        if (this.savedClip != null)
        {
            this.savedClip[0] = g.getClipX();
            this.savedClip[1] = g.getClipY();
            this.savedClip[2] = g.getClipWidth();
            this.savedClip[3] = g.getClipHeight();
        }
        g.setClip(x, y, width, height);
        g.setColor(this.layer.getBackgroundColor());
        g.fillRect(x, y, width, height);
        // Block origin goes to x - mapX; with x 0 and mapX 100, map pixel 100 appears at screen x
        // 0.
        this.layer.paintRegion(x - mapX, y - mapY, x, y, width, height);
        if (this.savedClip != null)
        {
            g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
        }
        GameCanvas.graphics = this.savedGraphics;
        this.savedGraphics = null;
    }

    public int getHeight()
    {
        return this.layer.getHeight();
    }

    public int getWidth()
    {
        return this.layer.getWidth();
    }

    public MapRenderer(MapLayer layer)
    {
        this.layer = layer;
        this.savedClip = new int[4];
    }
}
