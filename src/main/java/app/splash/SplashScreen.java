/*
 * Draws a two-stage logo splash: initialize must run first to load both images and sample the
 * backdrop color, then each paint call advances one frame and, after 50 frames, drops the images
 * and calls setLevel(6) on the listener.
 */
package app.splash;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.GameCanvas;
import game.MainCanvas;

public final class SplashScreen {

    private MainCanvas listener;

    private Image firstImage;
    private Image secondImage;

    private int frame;

    private int backColor;

    public SplashScreen(MainCanvas listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the resource cannot be read, after printing the stack trace.
     */
    private static Image loadImage(String imgName) {
        Image img = null;
        try {
            img = Image.createImage("/logores/" + imgName + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public final void initialize() {
        frame = 0;

        firstImage = loadImage("0");
        secondImage = loadImage("1");

        //getting the background color from the top-left pixel of the second image
        int rgb[] = new int[1];
        // Reads only the pixel at (0,0); masking off the alpha byte leaves a 0xRRGGBB value for
        // fillScreen.
        secondImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        backColor = rgb[0] & 0x00ffffff;
        System.out.println("spBackColor = " + backColor);
    }

    public final void paint(Graphics g) {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        // Frames 0–24 show the first image on white and frames 25–49 show the second on the
        // sampled color, each centered at (120,160) in the 240x320 clip.
        if (frame < 25) {
            GameCanvas.fillScreen(0x00ffffff);
            GameCanvas.graphics.drawImage(firstImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        } else if (frame < 50) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.fillScreen(backColor);
            GameCanvas.graphics.drawImage(secondImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        frame++;
        if (frame >= 50) {
            firstImage = null;
            secondImage = null;
            System.gc();
            listener.setLevel(6);
        }

    }

}
