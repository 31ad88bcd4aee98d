package app.text;

import game.LoadingScreen;

/**
 * 加载界面的后台任务：在独立线程中执行一步加载（MainCanvas.enterMode），结束后通知加载界面。
 */
public final class ServiceTask implements Runnable {

    public final void run() {
        try {
            LoadingScreen.runPendingMode();
        } finally {
            LoadingScreen.onTaskFinished();
        }
    }
}
