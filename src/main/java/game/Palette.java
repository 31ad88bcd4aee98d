/*
 * Holds two RGB colours, red and green, and a sound switch that starts off.
 */
package game;

/**
 * 颜色与音效选项辅助类
 */
public final class Palette {

    public static final int[] COLORS = new int[]{0xff0000, 0x00ff00};
    public static boolean soundOn = false;// 关闭音效
}
