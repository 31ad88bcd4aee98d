/*
 * Measures one running segment in milliseconds from start(). GameState adds that segment to
 * playTime when saving, and sets playTime itself on load or reset.
 */
package game;

/**
 * 游戏计时器：负责统计关卡或总体时间
 */
public final class GameTimer {

    /**
     * 定时器的开始时间
     */
    public static long startTime;
    /**
     * The last computed segment length, returned unchanged while paused or stopped.
     */
    private static long elapsed;
    /**
     * 累计的游戏时间（毫秒）
     */
    public static long playTime;
    /**
     * 最近一次时间计时的系统时间
     */
    public static long lastTick;
    /**
     * 定时器是否暂停
     */
    public static boolean paused;
    /**
     * 定时器是否运行
     */
    public static boolean running;

    public static void start() {
        paused = false;
        running = true;
        startTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
        elapsed = 0;
    }

    /**
     * 获取自调用 start 方法以来过去的时间，暂停或未运行时返回上次的结果
     *
     * @return 过去的时间毫秒数
     */
    public static long elapsedMillis() {

        if (running == false || paused) {
            return elapsed;
        }
        elapsed = System.currentTimeMillis() - startTime;
        return elapsed;
    }
}
