/*
 * Public-field record of byte flags, short arrays, a short grid, Cell entries and SpriteInfo
 * items.
 */
package app.model;

public final class MapData {
    public byte kind;
    public byte layer;
    public short[] codes;
    public short[][] grid;
    public Cell[] entries;
    public byte count;
    public SpriteInfo[] sprites;

    public MapData() {
    }
}
