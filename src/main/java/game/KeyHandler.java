package game;

import app.script.InputHandler;
import app.text.SoundManager;

/**
 * 按键音效与按键映射管理
 */
public final class KeyHandler {

    private static int[] keyMap;

    /**
     * 初始化音效编号表（编号从 13 开始）并交给 SoundManager
     */
    public static void initKeys() {
        keyMap = new int[7];
        for (int i = 0; i < keyMap.length; i++) {
            keyMap[i] = i + 13;
        }
        SoundManager.init();
        SoundManager.setIds(keyMap);
    }

    public static void handleKey(GameScene SP) {
        if (ScriptRunner.battleOver && InputHandler.isRunning()) {
            return;
        }
        if (SP.state == 13) {
        } else if (SP.state == 11) {
            SoundManager.playSound(10);
        } else if (SP.state == 16) {
            SoundManager.playSound(7);
        } else if (SP.state == 15) {
            SoundManager.playSound(12);
        } else if (SP.state == 12) {
            SoundManager.playSound(4);
        } else if (SP.state == 1) {
            if (SP.world.map.isSpecialPresent()) {
                SoundManager.playSound(0);
                return;
            }
            switch (GameScene.stage) {
                case 0:
                    SoundManager.playSound(11);
                    break;
                case 1:
                case 3:
                case 6:
                    SoundManager.playSound(1);
                    break;
                case 2:
                case 7:
                    SoundManager.playSound(2);
                    break;
                case 4:
                case 5:
                case 8:
                    SoundManager.playSound(3);
                    break;
                case 9:
                case 10:
                    SoundManager.playSound(8);
                    break;

                default:
            }
        } else {
            SoundManager.stopSound();
        }
    }
}
