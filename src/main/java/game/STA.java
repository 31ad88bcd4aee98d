/*
 * MIDlet entry point. The first startApp creates the GameCanvas, shows it and runs it on its own
 * thread, while later calls only call showNotify. pauseApp calls hideNotify, and destroyApp drops
 * the static references.
 */
package game;

import app.text.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 生命周期入口，负责创建并启动游戏画布
 */
public class STA extends MIDlet {

    public static STA instance;
    public static GameCanvas canvas;

    public STA() {
        System.out.println("STA Constructor");
    }

    /**
     * 应用启动时调用，创建画布并开始游戏循环
     */
    public void startApp() {
        System.out.println("startApp");
        // A resume after pauseApp reuses the canvas instead of starting a second thread.
        if (canvas != null) {
            canvas.showNotify();
        } else {
            instance = this;
            canvas = new GameCanvas();
            Display d = Display.getDisplay(this);
            d.setCurrent(canvas);
            Thread t = new Thread(canvas);
            t.start();
        }
    }

    /**
     * 暂停时通知画布隐藏
     */
    public void pauseApp() {
        System.out.println("pauseApp");
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    /**
     * 销毁时释放引用
     */
    public void destroyApp(boolean unconditional) {
        canvas = null;
        instance = null;
        System.out.println("destroyApp");
    }
}
