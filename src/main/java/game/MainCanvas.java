package game;

import app.resource.PngTools;
import app.resource.Resource;
import app.splash.SplashScreen;
import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.SoundManager;
import app.text.TextPanel;
import game.core.GameActions;
import game.core.RankingScreen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面状态机：由 GameCanvas 每帧调用 updateMode() 与 paint(g)，
 * 负责启动画面、加载、声音提示、标题菜单、帮助、设置、游戏、计费与排行界面之间的切换。
 */
public final class MainCanvas implements GameActions {

    public static int currentState;
    public static int previousState;
    public static int tickCount;
    /**
     * bobOffset moves one entry every two ticks, so a full up-and-down cycle takes 12 ticks.
     */
    public static int[] bounceOffsets = new int[]{0, 1, 2, 3, 2, 1};
    public static int soundVolume = -1;
    public static int infoX = 100;
    public static PngTools[] palettes;
    public static Resource rawResources;
    public static RankingScreen billing;
    public static TextPanel saveTitles;

    public ScriptRunner scriptRunner;

    // 文字包中的条目：存档进度标题、帮助文字
    private static final int SAVE_TEXT = 3;
    private static final int HELP_TEXT = 6;
    // 标题菜单：编号（MainScreen 的 titleEntries）-> 动作。>= 0 为进入的状态，-1 新游戏，-2 读取存档，-3 无
    private static final int[] MENU_ACTIONS = {-1, -2, -3, 202, 4, 14, -3, 200};

    private SplashScreen splash;
    private LoadingScreen loading;
    private GameScene scene;
    private int nextState;
    // 打开计费、更多游戏、排行界面之前的状态（resumeGame 返回到这里）
    private int returnState = 1;
    // 标题菜单中正在显示存档信息
    private boolean savePage;
    private TextPanel helpText;

    public MainCanvas(GameCanvas canvas) {
        this.splash = new SplashScreen(this);
        this.splash.initialize();
        this.loading = new LoadingScreen(this);
        currentState = previousState = 0;
        // nextState equals currentState, so no transition fires on the first frame.
        this.nextState = 0;
    }

    /**
     * 每帧在按键锁存之前调用：切换到请求的状态，计帧
     */
    public final void updateMode() {
        // States change only here, once per frame. A setLevel made while painting takes effect
        // next frame, and previousState becomes the state just left.
        if (this.nextState != currentState) {
            previousState = currentState;
            currentState = this.nextState;
            this.loading.exit();
            this.loading.enter();
            this.enterState(currentState);
        }
        ++tickCount;
    }

    private void enterState(int state) {
        switch (state) {
            case 1:
            case 3:
                this.savePage = false;
                GameScene.menu.initTitleMenu();
                SoundManager.playSound(3);
                break;
            case 4:
                this.helpText = new TextPanel();
                this.helpText.loadText(rawResources.openFrameStream(HELP_TEXT));
                this.helpText.layoutParagraph(200, 230);
                break;
            default:
                if (state >= 200) {
                    // While moving between billing states (200 and up), the first state outside
                    // billing stays the return target.
                    if (previousState < 200) {
                        this.returnState = previousState;
                    }
                    billing.onStateEntered();
                }
                break;
        }
    }

    /**
     * 每帧绘制当前界面并处理本帧按键
     */
    public final void paint(Graphics g) {
        switch (currentState) {
            case 0:
                this.splash.paint(g);
                break;
            case 2:
            case 5:
            case 6:
                this.loading.draw();
                break;
            case 1:
            case 3:
                this.paintTitle(g);
                break;
            case 4:
                this.paintHelp();
                break;
            case 14:
                this.paintSettings();
                break;
            case 7:
                this.scene.tick();
                this.scene.updateState();
                this.scene.render(g);
                break;
            case 203:
                // 计费对话框盖在游戏画面上，本帧按键只交给对话框
                int key = GameCanvas.previousKey;
                GameCanvas.previousKey = 268435455;
                this.scene.render(g);
                // The key is restored before billing.paint, so the billing dialog still reads this
                // frame's key.
                GameCanvas.previousKey = key;
                billing.paint();
                break;
            default:
                if (currentState >= 200) {
                    GameCanvas.fillScreen(0);
                    billing.paint();
                }
                break;
        }
        // The dialog is drawn last, over whichever screen was painted.
        MenuDialog.draw(g);
    }

    private void paintTitle(Graphics g) {
        MainScreen menu = GameScene.menu;
        if (this.savePage) {
            menu.drawSaveInfo(g, 0);
            menu.handleSaveInput();
            // -7 leaves the save page only when no dialog is open, so one press does not close
            // both a dialog and the page.
            if (GameCanvas.previousKey == -7 && !MenuDialog.isActive()) {
                this.savePage = false;
            }
            return;
        }
        Resource res = ResourceCache.get(6);
        res.getImage(0);
        res.drawFrame(120, 160, Graphics.VCENTER | Graphics.HCENTER);
        menu.paintMenus();
        billing.paintMoreGames(g);
        // -7 opens billing state 201. Menu input below is still handled this frame, and the last
        // setLevel wins.
        if (GameCanvas.previousKey == -7) {
            this.setLevel(201);
        }
        int id = menu.handleTitleInput();
        // A negative id means no choice was made this frame.
        if (id < 0) {
            return;
        }
        // For example, id 3 enters 202, id 4 help, id 5 settings, id 7 state 200, and ids 2 and 6
        // do nothing.
        switch (MENU_ACTIONS[id]) {
            case -1:
                // 新游戏：清掉旧存档，从第 0 关开始
                if (GameState.isSaved()) {
                    GameState.endGame();
                }
                this.setLevel(7);
                // startStage runs now on the existing scene, while the switch to state 7 happens
                // next frame.
                this.scene.startStage(0);
                break;
            case -2:
                GameState.loadGame();
                this.savePage = true;
                break;
            case -3:
                break;
            default:
                this.setLevel(MENU_ACTIONS[id]);
                break;
        }
    }

    private void paintHelp() {
        MainScreen.drawBorder(10, 10, 220, 300);
        TextPanel.drawShadowedText("帮助", 16512451, 5715467, 120, 44, Graphics.BOTTOM | Graphics.HCENTER);
        this.helpText.drawLines(20, 55, 20, false, 5, true, false, 2, null);
        drawRightText("返回", 16777215);
        if (GameCanvas.previousKey == -7) {
            // Returns to whatever state was active before help, as recorded in updateMode.
            this.setLevel(previousState);
        }
    }

    private void paintSettings() {
        MainScreen.drawBorder(10, 10, 220, 300);
        TextPanel.drawShadowedText("设置", 16512451, 5715467, 120, 44, Graphics.BOTTOM | Graphics.HCENTER);
        MainScreen.drawBox(40, 140, 160, 40);
        TextPanel.drawShadowedText(Palette.soundOn ? "声音：开" : "声音：关", 16512451, 5715467, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        drawLeftText("切换", 16777215);
        drawRightText("返回", 16777215);
        switch (GameCanvas.previousKey) {
            case -7:
                this.setLevel(previousState);
                break;
            case -6:
            case -5:
            case -4:
            case -3:
            case 52:
            case 53:
            case 54:
                // The toggle sets both volumes to 0 when on and to 40 when off. setVolume also
                // updates Palette.soundOn, which the label above reads.
                SoundManager.setVolume(Palette.soundOn ? 0 : 40, Palette.soundOn ? 0 : 40);
                break;
            default:
                break;
        }
    }

    /**
     * 请求切换状态，下一帧的 updateMode 中生效
     */
    public final void setLevel(int level) {
        this.nextState = level;
    }

    /**
     * 加载界面的一步（在 ServiceTask 线程中执行，step 为进度 4, 14, ..., 94）
     */
    public final void enterMode(int step) {
        // step goes 4, 14, ..., 94, so step / 10 runs 0..9 with one case per call, in order. Later
        // steps rely on earlier ones: case 3's text needs nothing, but case 7 needs the scene made
        // in case 6.
        switch (step / 10) {
            case 0:
                GameState.loadGame();
                break;
            case 1:
                GameCanvas.loadTables(new DataInputStream(Resource.class.getResourceAsStream("/trig")));
                break;
            case 2:
                KeyHandler.initSounds();
                break;
            case 3:
                rawResources = Resource.loadResource("text", 0);
                saveTitles = new TextPanel();
                saveTitles.loadText(rawResources.openFrameStream(SAVE_TEXT));
                break;
            case 4:
                ScriptRunner.initParams();
                Mission.loadTasks();
                break;
            case 5:
                palettes = new PngTools[]{new PngTools(), new PngTools(), new PngTools(), new PngTools()};
                break;
            case 6:
                this.scene = new GameScene(this);
                break;
            case 7:
                this.scriptRunner = new ScriptRunner(this.scene);
                break;
            case 8:
                billing = new RankingScreen(this);
                break;
            case 9:
                ResourceCache.get(1);
                ResourceCache.get(6);
                break;
            default:
                break;
        }
    }

    public final void updateScripts() {
        scriptRunner.update();
    }

    public final void drawScripts() {
        scriptRunner.render();
    }

    public static int bobOffset() {
        return bounceOffsets[(tickCount / 2) % bounceOffsets.length];
    }

    /**
     * 按键码 -> GameCanvas.pressedKeys 的位：'0'-'9' 为 0-9，'*' 10，'#' 11，-1..-7 为 12-18
     */
    public static int keyToIndex(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case 42:
                return 10;
            case 35:
                return 11;
            case -1:
            case -2:
            case -3:
            case -4:
            case -5:
            case -6:
            case -7:
                // Codes -1..-7 map to 12..18, since 11 - (-1) = 12 and 11 - (-7) = 18.
                return 11 - keyCode;
            default:
                return -1;
        }
    }

    public static boolean isKeyDown(int keyCode) {
        int index = keyToIndex(keyCode);
        // An unknown code maps to -1 and counts as not pressed.
        return index > -1 && (GameCanvas.pressedKeys >> index & 1) != 0;
    }

    /**
     * 中断（暂停、计费）时：记下背景音乐，停止声音，放开按键
     */
    public static void releaseInput() {
        // soundVolume keeps the music id (-1 for none) so resetInput can restart that music.
        soundVolume = SoundManager.currentSoundId;
        SoundManager.stopAll();
        GameCanvas.pressedKeys = 0;
    }

    /**
     * 恢复时：放开按键，继续记下的背景音乐
     */
    public static void resetInput() {
        GameCanvas.pressedKeys = 0;
        if (soundVolume > -1) {
            SoundManager.playSound(soundVolume);
        }
    }

    public static void drawLeftText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawRightText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 用数字条图片画整数，图片为 glyphs 个等宽字形（'0' 起）
     */
    public static void drawNumber(Image digits, int x, int y, int value, int anchor, int glyphs) {
        String text = String.valueOf(value);
        // Glyph width is the image width divided by glyphs. A 100-pixel strip with 10 glyphs gives
        // 10 per digit, so 345 right-anchored at x 200 starts at 170.
        int w = digits.getWidth() / glyphs;
        int h = digits.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= text.length() * w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            // Each character picks its glyph by its offset from '0', so only non-negative values
            // map to glyphs.
            GameCanvas.drawImageClipped(digits, x + i * w, y, (text.charAt(i) - '0') * w, 0, w, h);
        }
    }

    public static void drawBackdrop() {
        GameCanvas.fillScreen(0);
    }

    // GameActions

    public final int getValue() {
        return currentState;
    }

    public final void resumeGame() {
        // Returns to the state saved when billing was entered, then restarts the saved music.
        this.setLevel(this.returnState);
        resetInput();
    }

    public final void startGame() {
        drawLeftText("确定", 16777215);
    }

    public final void pauseGame() {
        drawRightText("返回", 16777215);
    }

    public final void sendCommandWithCode(int kind, int item, String text) {
        billing.showMessage(kind, item, text);
    }

    public final void sendCommandWithCount(int kind, int item, String text) {
        if (kind != 5) {
            MainScreen.drawBorder(5, infoX, 230, 285 - infoX);
        }
        billing.paintMessage(kind);
    }

    /**
     * 计费结果：paid 为真时发放物品；之后回到打开计费前的界面
     */
    public final void setFlag(boolean paid, int item) {
        switch (item) {
            case 0:
                // 后续关卡的激活记录在 RankingScreen 的计费数据中
                break;
            case 1:
                // 购买金币（GameData 的文字：1000 金币），同商店购买后存档
                if (paid) {
                    GameScene.setScore(GameScene.score + 1000);
                    // Saved at once so the bought coins are kept.
                    GameState.saveState(0);
                }
                break;
            case 2:
                // 掉出地图后的复活：未购买则进入“是否重新开始？”
                if (paid) {
                    this.scene.respawn();
                } else {
                    this.scene.requestState(16);
                }
                break;
            case 3:
                // 甲虫升级：升至最高的 8 级（决斗胜利最多升到 8 级）
                if (paid) {
                    GameScene.level = 8;
                    GameScene.levelProgress = 0;
                    GameScene.menu.initPlayerCard();
                    GameState.saveState(0);
                }
                break;
            default:
                break;
        }
        // Every item, paid or not, ends by returning to the earlier state. For item 2 this runs
        // after respawn or requestState.
        this.resumeGame();
    }

    /**
     * 联网客户端加载时（RankingScreen.setLoading）：画面被遮住后回来时是否显示暂停画面
     */
    public final void setPauseOnReturn(boolean pause) {
        GameCanvas.setPaused(pause);
    }

    public final void leaveUpload(int kind) {
        this.resumeGame();
    }

    public final void returnToUpload() {
        // 60001 is at least 200, so enterState handles it as a billing state and keeps
        // returnState.
        this.setLevel(60001);
    }

    public final void showRankingState(int rankingState, String text) {
        billing.paintRanking(rankingState);
    }

    public final void showUploadState(int uploadState, String text) {
        billing.paintUploadPoints(uploadState);
    }

    public final void showListState(int listState, String text) {
        billing.paintTabs(listState);
    }

    public final void showChallengeState(int challengeState, String text) {
        billing.paintChallenge(challengeState);
    }

    public final void showGiveUpState(int giveUpState, String text) {
        billing.paintGiveUp(giveUpState);
    }

    public final void showLogin(String text) {
        billing.showLoginPrompt();
    }
}
