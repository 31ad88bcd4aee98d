/*
 * Tracks the current task. level is 1-based with 0 meaning none, progress holds one counter per
 * task, and completed latches to 1 once checkCompletion sees that task's threshold met. rewardTask
 * reads taskRewards, which loadTasks fills from a text resource with one '|'-separated line per
 * task. startLevel resets completed and reports the level through NetworkLink, while GameState
 * saves and restores level and progress.
 */
package game;

import app.ui.system.NetworkLink;
import app.text.TextPanel;

/**
 * 任务系统：解析任务表、跟踪当前任务进度与奖励
 */
public final class Mission {

    public static int level = 0;

    /**
     * Either 0 or 1; only startLevel clears it, so once set it stays until the next level starts.
     */
    public static int completed = 0;

    public static int[] taskRewards;
    public static String[] taskNames;
    public static String[] taskDescriptions;

    /**
     * Replaced by the resource's line count in loadTasks.
     */
    private static int taskCount = 9;

    public static TextPanel store;

    public static int[] progress;

    /**
     * 刷新当前关卡的任务进度（第5关统计已解锁的项目数，满4项即完成）
     */
    public static void updateProgress() {
        // level is 1-based, so level 5 maps to index 4; level 0, or a level past the array,
        // returns without change.
        int idx = level - 1;
        if (idx < 0 || idx > progress.length - 1) {
            return;
        }
        switch (idx) {
            case 4:
                // Recounted from zero on each call, so repeated calls do not overcount; each of
                // the four skills adds one when its entry equals 1.
                progress[idx] = 0;
                if (GameScene.firstRoleSkills[1] == 1) {
                    progress[idx]++;
                }
                if (GameScene.firstRoleSkills[2] == 1) {
                    progress[idx]++;
                }
                if (GameScene.secondRoleSkills[0] == 1) {
                    progress[idx]++;
                }
                if (GameScene.secondRoleSkills[1] == 1) {
                    progress[idx]++;
                }
                if (progress[idx] >= 4) {
                    Mission.completed = 1;
                }
                break;
            default:
                break;
        }
    }

    public static void incrementProgress(int idx) {
        progress[idx]++;
    }

    /**
     * 检查当前关卡的任务是否已经完成
     */
    public static void checkCompletion() {
        // Returning early once completed means later drops in progress never undo completion.
        if (completed == 1) {
            return;
        }
        int idx = level - 1;
        if (idx < 0 || idx > progress.length - 1) {
            return;
        }
        // Indexes 1 and 8 test the number of held stones instead of progress: level 2 completes
        // with 3 stones, and level 9 with 9.
        switch (idx) {
            case 0: {
                if (progress[idx] >= 2) {
                    completed = 1;
                }
                break;
            }
            case 1: {
                if (MainScreen.stoneCount >= 3) {
                    completed = 1;
                }
                break;
            }
            case 2: {
                if (progress[idx] >= 20) {
                    completed = 1;
                }
                break;
            }
            case 3: {
                if (progress[idx] >= 5) {
                    completed = 1;
                }
                break;
            }
            case 4: {
                if (progress[idx] >= 4) {
                    completed = 1;
                }
                break;
            }
            case 5: {
                if (progress[idx] >= 3) {
                    completed = 1;
                }
                break;
            }
            case 6: {
                if (progress[idx] >= 1) {
                    completed = 1;
                }
                break;
            }
            case 7: {
                if (progress[idx] >= 1) {
                    completed = 1;
                }
                break;
            }
            case 8: {
                if (MainScreen.stoneCount >= 9) {
                    completed = 1;
                }
                break;
            }
            case 9: {
                if (progress[idx] >= 1) {
                    completed = 1;
                }
                break;
            }
            default: {

            }
        }
    }

    /**
     * 加载任务信息
     */
    public static void loadTasks() {
        if (store == null) {
            store = new TextPanel();
        }
        try {
            // A failed read is only printed, and parsing then uses whatever text the panel holds.
            store.loadText(MainCanvas.rawResources.openFrameStream(8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskCount = store.getLineCount();
        taskNames = new String[taskCount];
        taskDescriptions = new String[taskCount];
        taskRewards = new int[taskCount];
        TextPanel tokens = new TextPanel();
        for (int i = 0; i < taskCount; i++) {
            tokens.setText(store.getLine(i));
            // Splits the line on '|': field 0 is the name, field 1 the description, and field 2
            // the integer reward.
            tokens.setWrappedText(10000, "|");
            taskNames[i] = tokens.getLine(0);
            taskDescriptions[i] = tokens.getLine(1);
            taskRewards[i] = Integer.parseInt(tokens.getLine(2));
        }
    }

    /**
     * 结束当前任务，并把任务奖励加到分数上
     */
    public static void rewardTask() {
        // level is 1-based, so level 3 adds taskRewards[2]; level 0 adds nothing.
        if (level > 0) {
            System.out.println(" overTask " + taskRewards[level - 1]);
            GameScene.setScore(GameScene.score + taskRewards[level - 1]);
        }
    }

    /**
     * 开始指定关卡的任务
     */
    public static void startLevel(int lv) {
        level = lv;
        completed = 0;
        NetworkLink.sendEvent(21, -1, lv);
        NetworkLink.sendEvent(22, -1, 0);
        // Refreshes progress for the new level, so a level-5 task already met by skills completes
        // right away.
        updateProgress();
    }
}
