/*
 * Loads one map layer and turns the marked entries inside it into a spawn point, an exit door,
 * creatures and placeable objects, then keeps a scrolled view onto that layer. loadMap has to run
 * before scroll, the cell queries or draw do anything useful. It replaces the layer, builds the
 * renderer and viewport on top of it, and makes two passes over the collected entries: one counts
 * and one fills the arrays. The scroll position lives in static fields, so every instance and the
 * static toScreenX/toScreenY helpers share one camera. Building or loading a map resets that
 * camera to zero.
 */
package app.ui.tiles;

import app.game.creature.BattleRole;
import app.game.creature.Creature;
import app.text.GameCanvas;
import game.GameScene;
import game.GameState;
import game.MainScreen;

public final class GameMap
{
    /**
     * Screen rectangle the map is painted into, set once by the constructor to origin 0,0 with
     * width 240 and height 320.
     */
    private int viewX;
    private int viewY;
    private int viewHeight;
    private int viewWidth;

    private int floorOffset;

    /**
     * Shared by all instances. scroll clamps these, and toScreenX/toScreenY subtract them to turn
     * world coordinates into screen coordinates.
     */
    private static int scrollX;
    private static int scrollY;

    /**
     * Filled by loadMap: index 0 is 5, index 1 is the layer height minus 10, index 2 is 0 and
     * index 3 is the layer width. For a layer height of 480, getAttr(1) returns 470.
     */
    private int[] attrs = new int[4];
    private boolean ready = false;
    private static final int[] MAP_LAYERS = { 0 };

    private TiledViewport viewport;
    private MapRenderer renderer;
    private MapLayer layer;
    /**
     * Set when any collected entry has type code 3; isFinished then also waits for every creature
     * to die.
     */
    private boolean hasSpecial = false;

    /**
     * The position of the current map id in each of these tables selects the flag in
     * GameState.doneFlags, extraFlags or itemFlags that keeps that map's stone, heart or stamina
     * object from being placed again.
     */
    public static int[] stoneMapIds = { 2, 5, 5, 15, 19, 27, 31, 32, 37 };

    public static int[] staminaMapIds = { 10, 11, 21, 22, 28, 34 };

    public static int[] heartMapIds = { 4, 7, 13, 17, 24, 29 };
    /**
     * Set by loadMap from the entry records. The spawn point is the type-0 entry shifted by 7 on
     * both axes, and exitTarget is the subtype of the type-1 entry.
     */
    public int spawnX;
    public int spawnY;
    public int exitTarget;
    public Creature[] npcs;
    public BattleRole[] objects;
    public BattleRole exitDoor;

    public GameMap()
    {
        scrollX = scrollY = 0;
        int[] areas = new int[] { 0, 0, 240, 320 };

        this.viewX = areas[0];
        this.viewY = areas[1];
        this.viewWidth = areas[2];
        this.viewHeight = areas[3];
    }

    /**
     * Builds and loads a layer for layerId without attaching it to this map, so the caller owns
     * the returned layer and must release it.
     */
    public final MapLayer createLayer(int index, int layerId)
    {
        MapLayer result = new MapLayer(MAP_LAYERS[0], layerId, 110, this);
        result.load();
        return result;
    }

    public final void loadMap(int sceneId, int mapIndex)
    {
        // Scroll is zeroed first so that world-to-screen conversion for the new map starts from
        // its top-left corner.
        resetScroll(0, 0);

        // The old layer's blocks are released before the new layer is built. The renderer and
        // viewport are recreated below because they refer to the layer they were made with.
        if (this.layer != null)
        {
            this.layer.release();
            this.layer = null;
        }

        this.layer = new MapLayer(MAP_LAYERS[0], mapIndex, 110, this);
        this.layer.load();
        int nHeight = this.layer.getHeight() - 10;
        int nWidth = this.layer.getWidth();

        this.attrs[0] = 5;
        this.attrs[1] = nHeight;
        this.attrs[2] = 0;
        this.attrs[3] = nWidth;

        this.renderer = new MapRenderer(this.layer);
        this.viewport = new TiledViewport(this.renderer, this.viewWidth, this.viewHeight, 40, 40);

        int npcCount, objCount;
        // Each record holds x, y, type code, subtype, frame index and transform, gathered
        // recursively from nested blocks.
        int[][] entries = this.layer.collectEntries();

        npcCount = objCount = 0;
        this.hasSpecial = false;
        // First pass only counts creatures and objects so the arrays can be sized. It also records
        // the spawn point and the exit door, so if there are several type-0 or type-1 records the
        // last one processed wins.
        for (int i = 0; i < entries.length; ++i)
        {
            int code = entries[i][2];
            int xI = entries[i][0];
            int yI = entries[i][1];

            switch (code)
            {
                case 0:
                    spawnX = xI + 7;
                    spawnY = yI + 7;
                    break;

                // Type 3 falls through into type 4, so both are counted as creatures and type 3
                // additionally marks the map as special.
                case 3:
                    this.hasSpecial = true;
                case 4:
                    npcCount++;
                    break;

                case 1:
                    // Door is placed 23 below the record's y.
                    exitDoor = new BattleRole(14, xI, yI + 23);
                    exitTarget = entries[i][3];
                    break;

                case 5:
                    objCount++;
                    break;

                case 2:
            }
        }

        this.npcs = new Creature[npcCount];
        this.objects = new BattleRole[objCount];
        npcCount = objCount = 0;
        for (int i = 0; i < entries.length; ++i)
        {
            int type = entries[i][2];

            int subtype = entries[i][3];
            int xPos = entries[i][0];
            int yPos = entries[i][1];

            switch (type)
            {
                case 3:
                case 4:
                    // Creature kind is the subtype minus 2. Facing is 2 when the record's
                    // transform is 0 and 1 otherwise, and only type-3 creatures get tracksEdge.
                    this.npcs[npcCount] = new Creature(subtype - 2, xPos, yPos, this);
                    this.npcs[npcCount].setFacing(entries[i][5] == 0 ? 2 : 1);
                    this.npcs[npcCount].setTracksEdge(type == 3);
                    npcCount++;
                    break;

                // Object kind is the subtype minus 1. Skipped objects leave null slots at the end
                // of objects, because the array was sized in the first pass before any filtering.
                case 5:
                    // objects already unlocked or collected are not placed again
                    if (((GameScene.firstRoleSkills[1] == 1) && ((subtype - 1) == 6)) || ((GameScene.firstRoleSkills[2] == 1) && ((subtype - 1) == 7)) || ((GameScene.secondRoleSkills[2] == 1) && ((subtype - 1) == 8)) || ((GameScene.secondRoleSkills[1] == 1) && ((subtype - 1) == 9)))
                    {
                        break;
                    }
                    else if ((subtype - 1) == 5)
                    {
                        // Kind 5 is dropped when the current map is in stoneMapIds and the
                        // doneFlags entry at that position is set. Maps not in the table always
                        // place it.
                        int index = MainScreen.indexOf(stoneMapIds, GameScene.mapId);

                        if (index >= 0)
                            if (GameState.doneFlags[index] != 0)
                                break;
                    }
                    else if (((subtype - 1) == 2) || ((subtype - 1) == 102))
                    {
                        // Kinds 2 and 102 follow the same rule with heartMapIds and extraFlags.
                        int index = MainScreen.indexOf(heartMapIds, GameScene.mapId);
                        if (index >= 0)
                            if (GameState.extraFlags[index] != 0)
                                break;
                    }
                    else if ((((subtype - 1) == 3) || ((subtype - 1) == 103)) && (MainScreen.indexOf(staminaMapIds, GameScene.mapId) >= 0) && (GameState.itemFlags[MainScreen.indexOf(staminaMapIds, GameScene.mapId)] != 0))
                    {
                        // Kinds 3 and 103 are dropped the same way, using staminaMapIds and
                        // itemFlags.
                        break;
                    }
                    this.objects[objCount] = new BattleRole(subtype - 1, entries[i][0], entries[i][1]);
                    objCount++;
            }
        }
    }

    public final int getAttr(int index)
    {
        return this.attrs[index];
    }

    public final void draw()
    {
        if (this.viewport != null)
        {
            this.viewport.paint(GameCanvas.graphics, this.viewX, this.viewY);
        }
    }

    /**
     * Null slots and dead creatures both count as cleared, so a map with no creatures, or whose
     * creature array was never built, is cleared.
     */
    public final boolean isCleared()
    {
        if (this.npcs == null)
        {
            System.out.println(" np null");
            return true;
        }
        for (int i = 0; i < this.npcs.length; ++i)
        {
            if ((this.npcs[i] != null) && (this.npcs[i].isAlive()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no type-3 record was loaded. Otherwise it defers to isCleared, which checks every
     * creature and not only the type-3 ones.
     */
    public final boolean isFinished()
    {
        return (!this.hasSpecial) || (isCleared());
    }

    public static int toScreenX(int worldX)
    {
        return worldX - scrollX;
    }

    public static int toScreenY(int worldY)
    {
        return worldY - scrollY;
    }

    /**
     * Requires loadMap to have run, since layer is used without a check. Each axis is clamped to
     * zero first and then to the layer extent, so a layer smaller than the view ends with a
     * negative scroll. The horizontal clamp uses getHeight and the vertical one uses getWidth,
     * matching how MapBlock stores its first dimension. Example: view width 240, getHeight 480,
     * scrollX 200 and deltaX 100 give 300, which is clamped to 240, and the viewport moves by 40.
     */
    public final void scroll(int deltaX, int deltaY)
    {
        int oldScrollX = scrollX;
        scrollX = scrollX + deltaX;
        if (scrollX < 0)
            scrollX = 0;
        if ((scrollX + this.viewWidth) > this.layer.getHeight())
            scrollX = this.layer.getHeight() - this.viewWidth;
        if (this.viewport != null)
        {
            // Viewport is moved by the change actually applied after clamping, not by the
            // requested delta.
            this.viewport.scroll(scrollX - oldScrollX, 0);
        }
        int oldScrollY = scrollY;
        scrollY = scrollY + deltaY;
        if (scrollY < 0)
            scrollY = 0;
        if ((scrollY + this.viewHeight) > this.layer.getWidth())
            scrollY = this.layer.getWidth() - this.viewHeight;
        if (this.viewport != null)
        {
            this.viewport.scroll(0, scrollY - oldScrollY);
        }
    }

    /**
     * Returns the attribute at column x, row y of the root block, or -1 outside the grid or when
     * the map has no attributes.
     */
    public final int getCellValue(int x, int y)
    {
        return this.layer.getAttribute(x, y);
    }

    public final int getColumnCount()
    {
        return this.layer.getColumnCount();
    }

    public final int getRowCount()
    {
        return this.layer.getRowCount();
    }

    public final int getCellHeight()
    {
        return this.layer.getCellHeight();
    }

    public final int getCellWidth()
    {
        return this.layer.getCellWidth();
    }

    public final int getHeight()
    {
        return this.layer.getHeight();
    }

    public final int getWidth()
    {
        return this.layer.getWidth();
    }

    public static int getScrollX()
    {
        return scrollX;
    }

    public static int getScrollY()
    {
        return scrollY;
    }

    /**
     * Always zeroes both axes, whatever arguments are passed.
     */
    private void resetScroll(int x, int y)
    {
        scrollX = 0;
        scrollY = 0;
    }

    public final int getViewX()
    {
        return this.viewX;
    }

    public final int getViewY()
    {
        return this.viewY;
    }

    public final int getViewHeight()
    {
        return this.viewHeight;
    }

    public final int getViewWidth()
    {
        return this.viewWidth;
    }

    public final int getFloorOffset()
    {
        return this.floorOffset;
    }

    public final void setFloorOffset(int floorOffset)
    {
        this.floorOffset = floorOffset;
    }

    public final boolean isSpecialPresent()
    {
        return this.hasSpecial;
    }
}
