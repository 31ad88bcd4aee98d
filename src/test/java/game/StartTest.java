package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


/** Job 1: splash, loading bar, "开启声音？", title menu. */
public class StartTest {

    @Test
    public void startRunsThroughSplashAndLoadingToTheTitleMenu() {
        GameDriver.boot();
        assertEquals(5, MainCanvas.currentState);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.frames(2);
        assertEquals(1, MainCanvas.currentState);
    }
}
