/*
 * Public-field record of a position, a size, two byte fields and a game.Rect reference.
 */
package app.model;

import game.Rect;

public final class SpriteInfo {

    public byte kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte flag;
    public game.Rect image;

    public SpriteInfo() {
    }
}
