/*
 * Lays out a rows-by-columns grid inside a screen rectangle and paints a scrolling window of its
 * rows. For each visible cell it passes the position, size, row and column, selection flag, menu
 * type and stored int to the listener's drawCell. The constructor sizes the arrays and setArea
 * supplies the rectangle that paint divides. setVisibleRows sets the window height, and
 * setSelected moves the window so the selected row stays in view. release drops the arrays that
 * paint reads.
 */
package app.paging;

import game.core.ProgressListener;

import app.text.GameCanvas;

public final class PageGrid {
    /**
     * Passed unchanged to every drawCell call.
     */
    private int menuType = -1;
    private int columns = 0;
    private int rows = 0;
    /**
     * Each entry is a percentage of width, set to 100 / columns, so 3 columns get 33 each.
     */
    private int[] colWidths = null;
    /**
     * Row-major, one int per cell at index row * columns + col, handed to drawCell.
     */
    private int[] cellValues = null;
    private game.core.ProgressListener listener = null;
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Index of the first row paint draws; setSelected moves it.
     */
    private int offset = 0;
    private int visibleCount = 1;
    private int selectedIndex = 0;
    private int count = 0;
    /**
     * Measured in tenths of a row; it feeds paint's row-height formula.
     */
    private int margin = 10;

    public PageGrid(int menuType, int rows, int columns, game.core.ProgressListener listener) {
        this.listener = listener;
        this.initGrid(rows, columns);
        this.menuType = menuType;
        this.offset = 0;
        this.selectedIndex = 0;
    }

    /**
     * Returns the row total, the same value initGrid also stores in count.
     */
    public final int getCount() {
        return this.rows;
    }

    private void initGrid(int rows, int columns) {
        this.columns = columns;
        this.rows = rows;
        this.cellValues = new int[rows * columns];
        this.colWidths = new int[columns];
        this.offset = 0;

        // Column widths are percentages of the total width.
        for(int col = 0; col < this.columns; ++col) {
            this.colWidths[col] = 100 / this.columns;
        }

        // paint and the scrolling logic stop at this row total.
        this.count = rows;
        this.margin = 10;
    }

    public final void setArea(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
    }

    public final void fillBackground(int color) {
        app.text.GameCanvas.graphics.setColor(color);
        app.text.GameCanvas.graphics.fillRect(this.originX, this.originY, this.width, this.height);
    }

    public final void setVisibleRows(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public final int getVisibleRows() {
        return this.visibleCount;
    }

    public final void paint() {
        // visibleCount must be positive because it is a divisor here. With margin 10 the formula
        // below equals height / visibleCount, e.g. height 100 and 4 visible rows gives 1000 / 40 =
        // 25.
        int rowHeight = this.height / this.visibleCount;
        int selectedHeight;
        if (this.visibleCount > 1) {
            rowHeight = this.height * 10 / ((this.visibleCount - 1) * 10 + this.margin);
        }

        selectedHeight = rowHeight;
        int y = this.originY;

        // Draws at most visibleCount rows starting at offset, stopping early at the last row.
        for(int row = this.offset; row < this.count && row < this.visibleCount + this.offset; ++row) {
            int x = this.originX;

            for(int col = 0; col < this.columns; ++col) {
                // A column's pixel width is its percentage of width, e.g. 33 of 120 gives 39. The
                // selection flag compares against the row-major cell index.
                this.listener.drawCell(x, y, this.colWidths[col] * this.width / 100, row == this.selectedIndex ? selectedHeight : rowHeight, row, col, this.selectedIndex == row * this.columns + col, this.menuType, this.cellValues[row * this.columns + col]);
                x += this.colWidths[col] * this.width / 100;
            }

            y += row == this.selectedIndex ? selectedHeight : rowHeight;
        }

    }

    /**
     * Zeroes the values before dropping both arrays; paint reads both, so it must not run after
     * this.
     */
    public final void release() {
        if (this.cellValues != null) {
            for(int i = 0; i < this.cellValues.length; ++i) {
                this.cellValues[i] = 0;
            }
        }

        this.cellValues = null;
        this.colWidths = null;
    }

    public final int getSelected() {
        return this.selectedIndex;
    }

    /**
     * Negative indices clamp to 0. Multi-column grids return early and get neither the upper clamp
     * nor any scroll change.
     */
    public final void setSelected(int index) {
        this.selectedIndex = index;
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }

        if (this.columns > 1) {
            return;
        }

        // Clamps to the last row, then the loop walks offset down from the selection. With 10 rows
        // and 4 visible, selecting 5 stops at offset 3, leaving the selection third in view.
        // Selecting 9 stops at offset 6, because offset 7 would run past row 9.
        if (this.selectedIndex >= this.count) {
            this.selectedIndex = this.count - 1;
        }

        // Scroll so the selection sits near the middle of the visible rows.
        for(this.offset = this.selectedIndex; this.offset > 0 && (this.selectedIndex - this.offset < this.visibleCount / 2 || this.offset + this.visibleCount > this.count); --this.offset) {
        }

    }

    public final boolean hasMoreAbove() {
        return this.offset > 0;
    }

    /**
     * True when rows remain after the last one in the window.
     */
    public final boolean hasMoreBelow() {
        return this.offset + this.visibleCount < this.count;
    }

    public final int getFirstVisible() {
        return this.offset;
    }
}
