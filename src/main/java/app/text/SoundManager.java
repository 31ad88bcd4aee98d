package app.text;

import app.resource.Resource;
import game.Palette;

/**
 * 声音管理：背景音乐 0-12 循环播放（playSound），音效 13-19 播放一次（playEffect）。
 * 声音文件为 "/snd" + 编号（首字节为格式，见 AudioPlayer）。AudioPlayer 同一时间只有一个播放器，
 * 所以背景音乐播放时不插入音效。
 */
public final class SoundManager {

    // 当前背景音乐编号，-1 表示没有
    public static int currentSoundId = -1;
    private static int[] effectIds = new int[0];
    private static int musicVolume = 40;
    private static int effectVolume = 40;
    private static AudioPlayer current;
    private static int currentPlaying = -1;

    public static synchronized void init() {
        stopAll();
        musicVolume = 40;
        effectVolume = 40;
    }

    public static synchronized void setEffectIds(int[] ids) {
        effectIds = ids;
    }

    /**
     * 播放背景音乐（循环）
     */
    public static synchronized void playSound(int id) {
        // Asking for the music already playing does not restart it.
        if (id == currentSoundId && currentPlaying == id) {
            return;
        }
        // The id is kept even when muted, so setVolume can start it later.
        currentSoundId = id;
        if (musicVolume > 0) {
            start(id, musicVolume);
        } else {
            release();
        }
    }

    /**
     * 播放音效（一次）
     */
    public static synchronized void playEffect(int id) {
        // Effects play only when no music is wanted or music is muted, because starting one would
        // replace the single player.
        if (effectVolume > 0 && (currentSoundId == -1 || musicVolume == 0)) {
            start(id, effectVolume);
        }
    }

    public static synchronized void setVolume(int music, int effect) {
        musicVolume = music;
        effectVolume = effect;
        // Sound counts as on according to the music volume alone.
        Palette.soundOn = music > 0;
        if (music == 0) {
            release();
        } else if (currentSoundId > -1 && currentPlaying == currentSoundId) {
            current.setVolume(music);
        } else if (currentSoundId > -1) {
            start(currentSoundId, music);
        }
    }

    public static synchronized void stopSound() {
        // The player is stopped only when it is playing the music; a playing effect keeps going.
        if (currentPlaying == currentSoundId) {
            release();
        }
        currentSoundId = -1;
    }

    public static synchronized void stopAll() {
        release();
        currentSoundId = -1;
    }

    private static boolean isEffect(int id) {
        for (int i = 0; i < effectIds.length; i++) {
            if (effectIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    private static void start(int id, int volume) {
        // Only one player exists, so the old one is released first.
        release();
        try {
            current = new AudioPlayer(Resource.class.getResourceAsStream("/snd" + id));
            current.prepare(volume);
            currentPlaying = id;
            if (isEffect(id)) {
                current.playOnce();
            } else {
                current.playLooping();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failed start, nothing plays and currentPlaying is -1.
            release();
        }
    }

    private static void release() {
        if (current != null) {
            current.release();
            current = null;
        }
        currentPlaying = -1;
    }
}
