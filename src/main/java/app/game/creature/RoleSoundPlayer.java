/*
 * Forwards a sound id to the shared SoundManager's static playback call.
 */
package app.game.creature;

import app.text.SoundManager;

/**
 * 播放背景音乐的小对象（加载完成后的声音提示界面使用），交给 SoundManager 播放。
 */
public final class RoleSoundPlayer {

    public final void playSound(int id) {
        SoundManager.playSound(id);
    }
}
