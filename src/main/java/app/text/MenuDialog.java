package app.text;

import game.MainScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * {@code MenuDialog} — 盖在任意界面上的提示框与确认框（是/否）。
 * 提示框按任意键自行关闭；确认框选择后把结果保留到 clearResults()，由调用者读取。
 * 由 MainCanvas 在每帧画完界面后调用 draw(g)。
 */
public final class MenuDialog {
    /** 脚本打开对话框后置位：脚本在等待对话框 */
    public static boolean scriptWaiting = false;
    private static boolean shown = false;
    private static boolean confirm = false;
    private static boolean confirmed = false;
    private static boolean cancelled = false;
    private static boolean fresh = false;
    private static String[] lines;
    private static String yesLabel;
    private static String noLabel;

    public static void showMessage(String text, int id) {
        open(text);
        confirm = false;
    }

    public static void showConfirm(String text, String yes, String no) {
        open(text);
        confirm = true;
        yesLabel = yes;
        noLabel = no;
    }

    private static void open(String text) {
        lines = TextPanel.splitLines(text, null, 180, true);
        shown = true;
        fresh = true;
        confirmed = false;
        cancelled = false;
    }

    public static boolean isActive() {
        // The dialog stays active while a confirm result is waiting to be read, even after the box
        // is hidden.
        return shown || confirmed || cancelled;
    }

    public static boolean isConfirmed() {
        return confirmed;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void close() {
        shown = false;
    }

    public static void clearResults() {
        confirmed = false;
        cancelled = false;
    }

    /**
     * 绘制对话框并处理按键，每帧在界面之后调用。
     * 确认框的结果只保留一帧：那一帧里没人 clearResults() 的结果在此丢弃（脚本的对话框 scriptWaiting 时由脚本清除）。
     */
    public static void draw(Graphics g) {
        if (!shown) {
            if (!scriptWaiting) {
                // A result nobody read during the frame it was set is dropped here, unless a
                // script is waiting for it.
                clearResults();
            }
            return;
        }
        int lineHeight = TextPanel.getLineHeight(true);
        // Height is the line count times line height plus 20, centred on y 160. For example, 3
        // lines of 16 give h 68 and y 126.
        int h = lines.length * lineHeight + 20;
        int y = 160 - h / 2;
        MainScreen.drawBox(20, y, 200, h);
        for (int i = 0; i < lines.length; i++) {
            TextPanel.drawFontOutlinedText(lines[i], 16512451, 5715467, 120, y + 10 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (confirm) {
            TextPanel.drawShadowedText(yesLabel, 0, 16777215, 3, 317, Graphics.LEFT | Graphics.BOTTOM);
            TextPanel.drawShadowedText(noLabel, 0, 16777215, 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Keys are ignored on the first frame, so a key from the frame that opened the box is not
        // taken as its answer.
        if (fresh) {
            fresh = false;
            return;
        }
        int key = GameCanvas.previousKey;
        if (confirm) {
            switch (key) {
                // -6, -5 and 53 confirm and -7 cancels. Any other key leaves the box open.
                case -6:
                case -5:
                case 53:
                    shown = false;
                    confirmed = true;
                    break;
                case -7:
                    shown = false;
                    cancelled = true;
                    break;
            }
        } else if (key == -7 || key == -6 || key == -5 || key == 53) {
            shown = false;
        }
    }

    /**
     * 画面板：底色填满矩形，四角取自 img 的四个象限（img 为 null 时只画底色）
     *
     * @param percent 调用者都传 100
     */
    public static void drawFrame(Graphics g, Image img, int fillColour, int percent, int x, int y, int w, int h) {
        g.setColor(fillColour);
        if (img == null) {
            g.fillRect(x, y, w, h);
            return;
        }
        int cw = img.getWidth() / 2;
        int ch = img.getHeight() / 2;
        // Two fills form a cross that covers everything but the corners, which the four quadrants
        // then cover. A 16x16 img gives 8x8 corners.
        g.fillRect(x + cw, y, w - (cw << 1), h);
        g.fillRect(x, y + ch, w, h - (ch << 1));
        GameCanvas.drawImageClipped(img, x, y, 0, 0, cw, ch);
        GameCanvas.drawImageClipped(img, x + w - cw, y, cw, 0, cw, ch);
        GameCanvas.drawImageClipped(img, x, y + h - ch, 0, ch, cw, ch);
        GameCanvas.drawImageClipped(img, x + w - cw, y + h - ch, cw, ch, cw, ch);
    }
}
