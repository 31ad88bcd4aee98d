package game.core;

/**
 * 主画布提供给 RankingScreen（计费、更多游戏、排行榜界面）的回调接口，由 game.MainCanvas 实现。
 */
public interface GameActions {

    /** 当前主画布状态 */
    int getValue();

    /** 切换主画布状态 */
    void setLevel(int level);

    /** 关闭叠加界面，回到之前的状态 */
    void resumeGame();

    /** 左软键标签 */
    void startGame();

    /** 右软键标签 */
    void pauseGame();

    /** 计费对话框切换到新的一类文字 */
    void sendCommandWithCode(int kind, int item, String text);

    /** 每帧绘制计费对话框 */
    void sendCommandWithCount(int kind, int item, String text);

    /** 计费结果：paid 为真时发放道具 */
    void setFlag(boolean paid, int item);

    /**
     * The five show...State methods below share one shape: a state code first, then the text shown
     * with it.
     */
    void setPauseOnReturn(boolean pause);

    void leaveUpload(int kind);

    void returnToUpload();

    void showRankingState(int state, String text);

    void showUploadState(int state, String text);

    void showListState(int state, String text);

    void showChallengeState(int state, String text);

    void showGiveUpState(int state, String text);

    void showLogin(String text);
}
