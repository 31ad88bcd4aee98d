/*
 * Saves and restores game progress through GameCanvas's packed buffer. Each value is written with
 * writePacked(value, key, index) and read back with readPacked(key, index) under the same key, and
 * nothing reaches storage until saveToStore runs. loadGame or resetGame must run first, because
 * they allocate the flag arrays that markDone, loadState and saveState index into. loadGame reads
 * only a summary into the saved* fields. saveState writes the full snapshot and sets the save
 * marker, loadState pushes it back into GameScene, MainScreen, StageLogic, Mission and GameTimer,
 * and endGame clears the markers.
 */
package game;

import app.ui.tiles.GameMap;
import app.text.GameCanvas;

/**
 * 游戏总控：管理流程、默认数据结构并提供持久化存取
 */
public final class GameState {

    public static int step = 0;
    public static boolean running = false;
    /**
     * 1 once a save exists; it mirrors key 17, is read by loadGame, set by saveState and cleared
     * by endGame.
     */
    private static int savedFlag;
    public static int[] doneFlags;
    public static int[] itemFlags;
    public static int[] extraFlags;
    public static int savedStep;
    public static int savedHearts;
    public static int savedMaxHearts;
    public static int savedLevel;
    /**
     * Derived in loadGame from key 321, scaled from a count out of 8.
     */
    public static int percent;
    public static int savedScore;
    /**
     * Total seconds of play as of the last loadGame or saveState; loadState turns it back into
     * GameTimer.playTime.
     */
    public static int lastTime;

    /**
     * 按类型在当前地图对应的位置上记录完成标志
     *
     * @param typeId 类型编号
     */
    public static void markDone(int typeId) {
        // Each type picks its own map-id list and flag array, and the position of the current
        // GameScene.mapId in that list is the flag index. A map not in the list (index -1) marks
        // nothing, and other type ids are ignored.
        if (typeId == 5) {
            int idx = MainScreen.indexOf(GameMap.stoneMapIds, GameScene.mapId);
            if (idx >= 0) {
                doneFlags[idx] = 1;
            }
        } else if (typeId == 2) {
            int idx = MainScreen.indexOf(GameMap.heartMapIds, GameScene.mapId);
            if (idx >= 0) {
                extraFlags[idx] = 1;
            }
        } else if (typeId == 3) {
            int idx = MainScreen.indexOf(GameMap.staminaMapIds, GameScene.mapId);
            if (idx >= 0) {
                itemFlags[idx] = 1;
            }
        }
    }

    public static void startGame() {
        running = true;
        // The in-progress marker under key 577 is stored at once, so it survives a restart.
        GameCanvas.writePacked(1, 577, 0);
        GameCanvas.saveToStore();
    }

    public static void loadGame() {
        // Fresh zeroed arrays are allocated before reading, so with no save all flags stay 0;
        // loadState later fills these same arrays without allocating them.
        StageLogic.tipsShown = new int[15];
        Mission.progress = new int[10];
        doneFlags = new int[9];
        itemFlags = new int[6];
        extraFlags = new int[6];
        GameCanvas.loadFromStore();
        savedFlag = GameCanvas.readPacked(17, 0);
        running = GameCanvas.readPacked(577, 0) == 1 ? true : false;
        // Without a save marker the remaining summary fields keep whatever values they held.
        if (savedFlag == 0) {
            return;
        }
        savedStep = GameCanvas.readPacked(33, 0);
        savedHearts = GameCanvas.readPacked(49, 0);
        savedMaxHearts = GameCanvas.readPacked(114, 0);
        savedLevel = GameCanvas.readPacked(337, 0);
        // For example, a stored 4 gives 4*100/8 = 50, and a stored 3 gives 37 because integer
        // division truncates.
        percent = GameCanvas.readPacked(321, 0) * 100 / 8;
        int time = GameCanvas.readPacked(516, 0);
        // Unpacks the layout saveState writes: seconds in the low 6 bits, minutes in the next 6,
        // and hours above; e.g. 4229 gives 5 + 2*60 + 1*3600 = 3725 seconds.
        lastTime = (time & 63) + (time >> 6 & 63) * 60 + (time >> 12) * 3600;
        savedScore = GameCanvas.readPacked(164, 0);
    }

    /**
     * 判断之前是否已经保存过游戏
     *
     * @return 之前保存过游戏返回 true，否则返回 false
     */
    public static boolean isSaved() {
        return savedFlag == 1 ? true : false;
    }

    public static void resetGame() {
        StageLogic.tipsShown = new int[15];
        Mission.progress = new int[10];
        doneFlags = new int[9];
        itemFlags = new int[6];
        extraFlags = new int[6];
        step = 0;
        GameScene.resetGame();
        // Play time restarts from zero and the timer's start moment is taken now, so the next
        // saveState counts only time from here.
        GameTimer.playTime = 0;
        GameTimer.start();
    }

    /**
     * 读取存档并重新开始计时
     */
    public static void retry(int page) {
        // Loads the full save, then restarts the timer so the running segment starts at the retry
        // while playTime carries the stored total.
        loadState(0);
        GameTimer.start();
    }

    /**
     * 游戏结束
     */
    public static void endGame() {
        GameScene.resetGame();

        step = 0;
        // The already reset scene and step 0 are written as a full save before both markers are
        // cleared, so stored data is a fresh state while isSaved reports false.
        saveState(0);
        savedFlag = 0;
        GameCanvas.writePacked(0, 17, 0);
        running = false;
        GameCanvas.writePacked(0, 577, 0);
        GameCanvas.saveToStore();

    }

    /**
     * 从记录库中读取游戏存档
     */
    public static void loadState(int page) {

        // Scalar fields use index 0; the array loops add i to it.
        int offset = 0;
        GameCanvas.loadFromStore();

        // scene数据的读取
        GameScene.hearts = GameCanvas.readPacked(49, offset);
        GameScene.maxHearts = GameCanvas.readPacked(114, offset);
        GameScene.maxEnergy = GameCanvas.readPacked(82, offset);
        GameScene.setScore(GameCanvas.readPacked(164, offset));
        GameScene.ammo = GameCanvas.readPacked(145, offset);
        GameScene.collected = GameCanvas.readPacked(369, offset);
        GameScene.levelProgress = GameCanvas.readPacked(353, offset);
        GameScene.level = GameCanvas.readPacked(337, offset);

        for (int i = 0; i < 8; i++) {
            GameScene.flags[i] = GameCanvas.readPacked(385, offset + i);
        }
        for (int i = 0; i < 3; i++) {
            GameScene.secondRoleSkills[i] = GameCanvas.readPacked(273, offset + i);
            GameScene.firstRoleSkills[i] = GameCanvas.readPacked(225, offset + i);
        }

        // 关卡数据的读取
        for (int i = 0; i < 15; i++) {
            StageLogic.tipsShown[i] = GameCanvas.readPacked(1409, i);
        }
        // Stone slots are rebuilt from scratch; a stored 0 means an empty slot, and stoneCount
        // counts only the filled ones.
        MainScreen.stones = new Slot[9];
        MainScreen.stoneCount = 0;
        int loaded;
        for (int i = 0; i < MainScreen.stones.length; i++) {
            loaded = GameCanvas.readPacked(594, i);
            if (loaded > 0) {
                MainScreen.stones[i] = new Slot();
                // Decodes saveState's packing with the id in the low 4 bits and the value in bits
                // 4 and 5; e.g. 99 gives id 3 and value 2.
                MainScreen.stones[i].setId(loaded & 0xf);
                MainScreen.stones[i].setValue((loaded >> 4) & 3);
                MainScreen.stoneCount++;
            }
        }

        Mission.progress = new int[10];
        for (int i = 0; i < Mission.progress.length; i++) {
            Mission.progress[i] = GameCanvas.readPacked(881, i);
        }

        Mission.level = GameCanvas.readPacked(1041, 0);
        StageLogic.eventCount = GameCanvas.readPacked(1665, 0);

        // These arrays must already exist from loadGame or resetGame.
        for (int i = 0; i < 9; i++) {
            doneFlags[i] = GameCanvas.readPacked(1057, i);
        }
        for (int i = 0; i < 6; i++) {
            itemFlags[i] = GameCanvas.readPacked(1201, i);
        }
        for (int i = 0; i < 6; i++) {
            extraFlags[i] = GameCanvas.readPacked(1297, i);
        }
        // Runs after skills and progress are restored, because it recomputes level-5 progress from
        // the skill arrays.
        Mission.updateProgress();

        // Uses lastTime from the previous loadGame or saveState instead of reading key 516 here.
        GameTimer.playTime = lastTime * 1000L;
        step = GameCanvas.readPacked(33, 0);
    }

    /**
     * 把当前游戏进度保存到记录库
     */
    public static void saveState(int autoSave) {
        // The marker is set in memory and in the buffer first, so isSaved is true even before the
        // final saveToStore.
        savedFlag = 1;
        GameCanvas.writePacked(1, 17, 0);

        GameCanvas.writePacked(step, 33, 0);
        GameCanvas.writePacked(GameScene.hearts, 49, 0);
        GameCanvas.writePacked(GameScene.maxHearts, 114, 0);
        GameCanvas.writePacked(GameScene.maxEnergy, 82, 0);
        GameCanvas.writePacked(GameScene.score, 164, 0);
        GameCanvas.writePacked(GameScene.ammo, 145, 0);
        GameCanvas.writePacked(GameScene.collected, 369, 0);
        GameCanvas.writePacked(GameScene.levelProgress, 353, 0);
        GameCanvas.writePacked(GameScene.level, 337, 0);

        for (int i = 0; i < 8; i++) {
            GameCanvas.writePacked(GameScene.flags[i], 385, i);
        }
        for (int i = 0; i < 3; i++) {
            GameCanvas.writePacked(GameScene.secondRoleSkills[i], 273, i);
            GameCanvas.writePacked(GameScene.firstRoleSkills[i], 225, i);
        }

        for (int i = 0; i < 15; i++) {
            GameCanvas.writePacked(StageLogic.tipsShown[i], 1409, i);
        }
        GameCanvas.writePacked(StageLogic.dumplingsReceived, 1649, 0);

        // 累计游戏时间（秒），打包成秒、分、时写入
        int playSecs = (int) ((GameTimer.playTime + (GameTimer.running ? GameTimer.elapsedMillis() : 0)) / 1000);
        // For example, 3725 seconds packs as 5 | 2<<6 | 1<<12 = 4229.
        int packed = playSecs % 60 | ((playSecs / 60) % 60 << 6) | ((playSecs / 3600) << 12);
        GameCanvas.writePacked(packed, 516, 0);
        // lastTime is kept equal to what was just stored, so a later loadState restores the same
        // time.
        lastTime = playSecs;
        for (int i = 0; i < 9; i++) {
            if (MainScreen.stones[i] == null) {
                GameCanvas.writePacked(0, 594, i);
            } else {
                // Bit 64 keeps an occupied slot nonzero even when id and value are both 0, since
                // loadState treats 0 as empty. The id must fit 4 bits and the value 2 bits to
                // survive the round trip; e.g. id 3, value 2 gives 99.
                packed = MainScreen.stones[i].getId() | (MainScreen.stones[i].getValue() << 4) | 64;
                GameCanvas.writePacked(packed, 594, i);
            }
        }
        for (int i = 0; i < 10; i++) {
            GameCanvas.writePacked(Mission.progress[i], 881, i);
        }
        GameCanvas.writePacked(Mission.level, 1041, 0);
        GameCanvas.writePacked(StageLogic.eventCount, 1665, 0);

        for (int i = 0; i < 9; i++) {
            GameCanvas.writePacked(doneFlags[i], 1057, i);
        }
        for (int i = 0; i < 6; i++) {
            GameCanvas.writePacked(itemFlags[i], 1201, i);
        }
        for (int i = 0; i < 6; i++) {
            GameCanvas.writePacked(extraFlags[i], 1297, i);
        }
        // Everything above only fills the packed buffer; this call writes it out.
        GameCanvas.saveToStore();
    }

    /**
     * 保存任务的相关信息，只在游戏进行中的关卡状态下保存
     */
    public static void saveTasks(GameScene scene) {
        // Outside stage 3 nothing is written or stored.
        if (GameScene.stage == 3) {
            GameCanvas.writePacked(Mission.level, 1041, 0);
            for (int i = 0; i < 10; i++) {
                GameCanvas.writePacked(Mission.progress[i], 881, i);
            }
            GameCanvas.saveToStore();
        }
    }

    /**
     * 保存游戏配置信息
     */
    public static void saveConfig() {
        // Writes the same GameScene fields as saveState, but not step, time, stones, tips,
        // missions or the done, item and extra flags, and it leaves the save marker untouched.
        GameCanvas.writePacked(GameScene.hearts, 49, 0);
        GameCanvas.writePacked(GameScene.maxHearts, 114, 0);
        GameCanvas.writePacked(GameScene.maxEnergy, 82, 0);
        GameCanvas.writePacked(GameScene.score, 164, 0);
        GameCanvas.writePacked(GameScene.ammo, 145, 0);
        GameCanvas.writePacked(GameScene.collected, 369, 0);
        GameCanvas.writePacked(GameScene.levelProgress, 353, 0);
        GameCanvas.writePacked(GameScene.level, 337, 0);

        for (int i = 0; i < 8; i++) {
            GameCanvas.writePacked(GameScene.flags[i], 385, i);
        }
        for (int i = 0; i < 3; i++) {
            GameCanvas.writePacked(GameScene.secondRoleSkills[i], 273, i);
            GameCanvas.writePacked(GameScene.firstRoleSkills[i], 225, i);
        }


        GameCanvas.saveToStore();
    }
}
