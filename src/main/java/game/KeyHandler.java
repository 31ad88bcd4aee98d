/*
 * Builds the sound-effect id table and picks a background track from the scene state. initSounds
 * sets up SoundManager and hands it ids 13 to 19. playMusic maps scene states, and in state 1 the
 * stage, to SoundManager track numbers, and stops sound for unlisted states.
 */
package game;

import app.script.InputHandler;
import app.text.SoundManager;

/**
 * 按键音效与按键映射管理
 */
public final class KeyHandler {

    private static int[] effectIds;

    /**
     * 初始化音效编号表（编号从 13 开始）并交给 SoundManager
     */
    public static void initSounds() {
        effectIds = new int[7];
        for (int i = 0; i < effectIds.length; i++) {
            effectIds[i] = i + 13;
        }
        SoundManager.init();
        SoundManager.setEffectIds(effectIds);
    }

    public static void playMusic(GameScene scene) {
        // While script music plays and InputHandler runs, the current track is left alone.
        if (ScriptRunner.scriptMusic && InputHandler.isRunning()) {
            return;
        }
        // State 13 keeps whatever is playing, unlike other unlisted states, which stop sound.
        if (scene.state == 13) {
        } else if (scene.state == 11) {
            SoundManager.playSound(10);
        } else if (scene.state == 16) {
            SoundManager.playSound(7);
        } else if (scene.state == 15) {
            SoundManager.playSound(12);
        } else if (scene.state == 12) {
            SoundManager.playSound(4);
        } else if (scene.state == 1) {
            // The map's special flag overrides the per-stage track.
            if (scene.world.map.isSpecialPresent()) {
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

                // Unlisted stages start nothing and also leave the current track playing.
                default:
            }
        } else {
            SoundManager.stopSound();
        }
    }
}
