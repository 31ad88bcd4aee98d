package game.core;

/**
 * {@code ProgressListener} — 列表/网格 (PageGrid) 每画一个格子时回调，由使用者绘制该格。
 */
public interface ProgressListener {
    /**
     * Called once for every cell drawn. The callee does all drawing for that cell.
     */
    void drawCell(int x, int y, int width, int height, int row, int col, boolean selected, int menuType, int cellValue);
}
