/*
 * Drives the in-game screens of a beetle-duel game: the turn-based beetle battle, the title,
 * level-select and pause menus, the save preview, a 3x3 stone-tile grid, and the quest, role,
 * beetle-info and shop pages. Several draw methods run once per frame and also read
 * GameCanvas.previousKey in the same pass, so input handling and drawing are interleaved. The menu
 * set-up methods build one PageGrid that calls back into drawCell with a menu type number, and
 * they keep it in menus so paintMenus and releaseMenus can reach it. The battle advances through
 * phase, elapsed, slots and slotHits inside drawBattle, and setPhase resets them on each change.
 * Battle results go to the static battleResult and to a static message queue that flushMessage
 * shows one entry at a time.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.creature.BattleRole;
import app.game.creature.Enemy;
import app.game.creature.Role;
import app.ui.tiles.MapLayer;
import app.script.InputHandler;
import app.paging.PageGrid;
import app.render.ImageDrawer;
import app.resource.Resource;
import app.sprite.anim.SimpleSequence;
import app.text.GameCanvas;
import app.text.MenuDialog;
import app.text.SoundManager;
import app.text.TextPanel;
import game.core.ProgressListener;

public final class MainScreen implements ProgressListener {
    /**
     * Owning scene; its state number picks shop behaviour (5 and 9) and pause handling (2), and
     * requestState is how this class asks it to change screens.
     */
    private GameScene host;
    /**
     * Created lazily by drawShop as a 2-row by 4-column grid, so a cell's item index is row * 4 +
     * col, from 0 to 7.
     */
    private PageGrid shopMenu;
    /**
     * The one grid shared by the level, title and pause menus; drawCell cases 3, 7 and 8 read its
     * first visible row and its scroll flags to place the list decorations.
     */
    private PageGrid levelMenu;
    /**
     * Every grid that paintMenus paints and releaseMenus frees; the init methods replace it with a
     * one-element array holding levelMenu.
     */
    private PageGrid[] menus;
    private int menuState = 0;

    /**
     * Battle participants; their positions, stamina, morale and action types are read and set
     * every frame by drawBattle.
     */
    Enemy playerCard;
    Enemy enemyCard;
    /**
     * Set to 0 at battle start and when the player confirms quitting, and to 1 on a win.
     */
    public static int battleResult = 0;
    /**
     * Script-issued battle command: -1 means none, 1 makes the player act and 2 makes the enemy
     * act, with commandArg as the action type; commandSent makes sure the action is issued only
     * once.
     */
    private int pendingCommand = -1;
    private int commandArg;
    private boolean commandSent = false;
    /**
     * Created on the first queueMessage; entries are removed from the front by flushMessage, so
     * messages appear in the order they were queued.
     */
    private static Vector messageQueue;

    /**
     * Built on the first drawBattle call and kept afterwards, so later battles reuse the same
     * backdrop.
     */
    private MapLayer background;
    /**
     * Frames spent in the current phase; setPhase and initSlots reset it to 0, and it also drives
     * the stage banner slide and the rise of the digit slots.
     */
    private int elapsed = 0;
    /**
     * Battle phase: 0 is the cheer stage with digit slots, 1 the special-move stage, 2 the
     * cheer-result animation, 3 the attack exchange run by subState, and 4 the finished battle.
     */
    private int phase = 0;
    /**
     * Digits the player must press in phase 0, all different and drawn from nextInt(1, 9).
     */
    private int[] slots;
    /**
     * Per-slot hit counter: 0 means not yet hit, a hit sets it to 2, and after that it goes up by
     * one each frame so drawSlot can play a short hit animation and then hide the slot.
     */
    private int[] slotHits;
    /**
     * Cheer animation, rewound on entry to phase 2; its frame count also sets how long phase 2
     * lasts.
     */
    private SimpleSequence effect;
    private boolean playerCheered;
    private boolean enemyCheered;
    private boolean skillUsed;
    private boolean enemyWillAttack;
    /**
     * Step of the phase 3 attack exchange; setPhase(3) resets it to 0.
     */
    private int subState = 0;
    /**
     * Ids of the title menu rows; handleTitleInput returns them and drawCell case 7 uses them as
     * row offsets into the title image strips.
     */
    private static int[] titleEntriesNew = {0, 3, 5, 4, 7};
    /**
     * Title layout used when a save exists; it puts entry 1 in front of the entries of the
     * new-game list.
     */
    private static int[] titleEntriesSaved = {1, 0, 3, 5, 4, 7};
    private static int[] titleEntries = titleEntriesNew;
    /**
     * Text shown when the pause-menu label images are missing; it is indexed through iconOrder, so
     * pause row 0 uses labels[4].
     */
    private static String[] labels
            = {"原地复活", "游戏大礼包", "购买金币", "保存", "继续游戏", "QQ社区", "设置", "帮助", "返回主菜单"};
    /**
     * Pause-menu row ids; each id is also the index of that row's text in labels and the code that
     * handlePauseMenuInput acts on.
     */
    private static int[] iconOrder
            = {4, 5, 6, 7, 8};  /* 图标顺序索引 */
    /**
     * Refers to the same array as iconOrder, so the pause menu has five rows.
     */
    private static int[] iconIndex = iconOrder;
    /**
     * Indexed by a stone's value from 0 to 3 and passed as the drawing transform; 0, 5, 3 and 6
     * equal MIDP Sprite's TRANS_NONE, TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270 constants.
     */
    private static final int[] stoneTransforms = {0, 5, 3, 6};  /* 石板的绘制变换 */
    /**
     * Stone ids already placed, stored as strings so that Vector.contains can match them with
     * String.equals.
     */
    private Vector usedStoneIds;
    /**
     * Grid cell under the cursor; selectedIndex is the picked cell, and -1 means nothing is
     * picked, which swapStones treats as a no-op.
     */
    public int cursorIndex = 0;
    public int selectedIndex = -1;

    /**
     * Sized from the item text's line count and filled one entry at a time by loadItemInfo, so an
     * item's price is only known once its description has been loaded.
     */
    private int[] prices;
    private String[] scrollLines;
    /**
     * Vertical pixel shift of the scrolling text; it drops by 1 per frame after a 20-frame pause
     * and wraps back to the bottom of the area.
     */
    private int scrollOffset = 0;                /*  自动滚动控制相关字段  */
    private int scrollTick = 0;
    /**
     * Maps a shop cell index (row * 4 + col) to a frame of resource 2.
     */
    private int[] itemSprites = {12, 8, 11, 6, 9, 10, 2, 0};
    private boolean onTabBar = true;
    /**
     * Character codes of '0' to '9', so indexOf(digits, key) turns a key code into its digit; for
     * example key 55 gives 7, and any other key gives -1.
     */
    private int[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private String[] statNames = {"生命", "魔法", "攻击", "防御", "闪避"};
    public boolean selecting = false;
    /**
     * 3x3 stone grid stored row by row, with null for an empty cell; stoneCount is how many cells
     * are filled and is capped at 9 by addStone.
     */
    public static Slot[] stones;
    public static int stoneCount;
    /**
     * Loaded once from frame stream 12; drawBeetleInfo reads its first four lines as skill
     * entries.
     */
    private TextPanel textBox;
    /**
     * Title text for drawFrame by menu type, used when the title image strip is missing.
     */
    private String[] menuLabels = {"任务", "角色", "设置", "石板", "帮助", "关于", "甲虫", "商店", "道具", "继续游戏"};
    /**
     * Width used to clip the scrolling text; quest, role and shop loaders each set it.
     */
    private int textWidth;
    private TextPanel textLines;
    /**
     * Shared by the quest, role and shop pages, so whichever loader ran last decides what
     * drawScrollText and drawShop show.
     */
    private String[] infoLines;
    private int selectedTab;
    private int selectedItem;
    private TextPanel itemInfo;
    private int selectedShopIndex = 0;


    public MainScreen(GameScene g) {
        host = g;
    }


    /**
     * Shows the saved game as a card read from GameState's saved fields; without a save it shows
     * only the frame and a "no save" line, and no stats.
     */
    public final void drawSaveInfo(Graphics g, int index) {
        String text = MainCanvas.saveTitles.getLine(GameState.savedStep);
        int heartSlots = GameState.savedMaxHearts / 2;
        int hearts = GameState.savedHearts;
        int beetleLevel = GameState.savedLevel;
        int itemRate = GameState.percent;
        // Completion assumes 11 steps in all and uses integer division, so step 5 gives 500 / 11 =
        // 45 percent.
        int completion = GameState.savedStep * 100 / 11;
        int playTime = GameState.lastTime;
        int coins = GameState.savedScore;
        Resource res = ResourceCache.get(6);
        res.getImage(0);
        res.drawFrame(120, 160, Graphics.VCENTER | Graphics.HCENTER);
        drawFrame(9, true, true, false);
        res = ResourceCache.get(1);
        drawBox(55, 55, 170, 230);
        if (!GameState.isSaved()) {
            TextPanel.drawShadowedText("无存档", 16512451, 5715467,
                    140, 160, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        TextPanel.drawFontOutlinedText(text, 16512451, 5715467,
                140, 65, Graphics.TOP | Graphics.HCENTER);
        res = ResourceCache.get(0);
        res.getImage(7);
        ImageDrawer.drawAnchored(res.currentImage, 86, 105, 0, 0, 40, 40, Graphics.VCENTER | Graphics.HCENTER);
        res.getImage(5);
        ImageDrawer.drawAnchored(res.currentImage, 141, 105, 0, 0, 33, 39, Graphics.VCENTER | Graphics.HCENTER);
        res.getImage(6);
        ImageDrawer.drawAnchored(res.currentImage, 196, 105, 0, 0, 31, 35, Graphics.VCENTER | Graphics.HCENTER);

        TextPanel.drawFontOutlinedText("生命:", 16512451, 5715467,
                65, 145, Graphics.VCENTER | Graphics.LEFT);
        res = ResourceCache.get(1);
        res.getImage(25);
        // Each heart slot is a full 18 px container placed 20 px apart; the loop below then draws
        // the saved hearts as 9 px halves over them.
        int x = 0;
        for (int i = 0; i < heartSlots; i++) {
            ImageDrawer.drawAnchored(res.currentImage, 100 + (i * 20), 145, 18, 0, 18, 16,
                    Graphics.VCENTER | Graphics.LEFT);
        }
        x = 0;
        // Halves alternate left (source x 0) and right (source x 9) with gaps of 9 then 11 px, so
        // halves 0 to 3 land at 0, 9, 20 and 29, matching containers at 0 and 20.
        for (int i = 0; i < hearts; i++) {
            if (i > 0) {
                x += i % 2 == 0 ? 11 : 9;
            }
            ImageDrawer.drawAnchored(res.currentImage, 100 + x, 145, i % 2 == 0 ? 0 : 9, 0, 9, 16,
                    Graphics.VCENTER | Graphics.LEFT);
        }
        TextPanel.drawFontOutlinedText("体力:", 16512451, 5715467,
                65, 169, Graphics.VCENTER | Graphics.LEFT);
        res = ResourceCache.get(0);
        res.getImage(24);
        res.drawFrame(100, 169, Graphics.VCENTER | Graphics.LEFT);

        res.getImage(23);
        // The width works out to the full width of frame 23, so the stamina bar is drawn full.
        ImageDrawer.drawAnchored(res.currentImage, 101 + 1, 169, 0, 0,
                ((res.getFrameWidth(23) << 3) / 8), 4, Graphics.VCENTER | Graphics.LEFT);
        TextPanel.drawFontOutlinedText("甲虫级别:" + beetleLevel + "级", 16512451, 5715467, 65, 189, Graphics.VCENTER | Graphics.LEFT);
        TextPanel.drawFontOutlinedText("道具收集率:" + itemRate + "%", 16512451, 5715467, 65, 209, Graphics.VCENTER | Graphics.LEFT);
        TextPanel.drawFontOutlinedText("关卡总完成度:" + completion + "%", 16512451, 5715467, 65, 229, Graphics.VCENTER | Graphics.LEFT);
        TextPanel.drawFontOutlinedText("游戏时间:" + playTime, 16512451, 5715467, 65, 249, Graphics.VCENTER | Graphics.LEFT);
        res = ResourceCache.get(1);
        res.getImage(4);
        res.drawFrame(120, 283, Graphics.BOTTOM | Graphics.LEFT);
        TextPanel.drawFontOutlinedText("x" + coins, 16512451, 5715467,
                147, 283, Graphics.BOTTOM | Graphics.LEFT);

    }

    /**
     * Handles the save-load screen; while a dialog is open only its answer is read, and keys are
     * only read when no dialog is open.
     */
    public final void handleSaveInput() {
        if (MenuDialog.isActive()) {
            // Confirming loads save slot 0 and moves the scene to state 11; the dialog is closed
            // and its results cleared afterwards so the answer is not read again next frame.
            if (MenuDialog.isConfirmed()) {
                GameScene.engine.setLevel(7);
                GameState.loadState(0);
                host.requestState(11);
                MenuDialog.close();
                MenuDialog.clearResults();
            }
            if (MenuDialog.isCancelled()) {
                MenuDialog.close();
                MenuDialog.clearResults();
            }
            return;
        }
        switch (GameCanvas.previousKey) {
            case -6:
            case -5:
            // Key code 53 is the character '5'; the load prompt only opens when a save exists, so
            // these keys do nothing on an empty slot.
            case 53:
                if (GameState.isSaved()) {
                    MenuDialog.showConfirm("确认加载存档？", "是", "否");
                }
                break;
            case -4:
            case 54:
                return;
            case -3:
            case 52:
                return;
        }
    }

    /**
     * 开始对战
     */
    public final void startBattle(int enemy) {
        // Item 0 is used before the player card is built, because useItem(0) sets
        // GameScene.collected to 3 and createPlayer reads that value.
        if (GameScene.flags[0] > 0) {
            useItem(0);
        }
        // Enemy kind 4 gets its own player factory and wider spacing: the player stands at x 55
        // and the opponent at x 185, 10 px higher, instead of 75 and 165.
        playerCard = (enemy == 4) ?
                Enemy.createPlayerForBoss(GameScene.level, GameScene.levelProgress,
                        GameScene.collected) : Enemy.createPlayer(GameScene.level, GameScene.levelProgress,
                GameScene.collected);
        // The opponent is built at the player's level, so it scales with the beetle's progress.
        enemyCard = Enemy.createOpponent((byte) enemy, playerCard.getLevel());
        playerCard.setPosX(enemy == 4 ? 55 : 75);
        playerCard.setPosY(125);
        enemyCard.setPosX(enemy == 4 ? 185 : 165);
        enemyCard.setPosY(enemy == 4 ? 115 : 125);
        // Resets the phase clock and deals one digit slot; this has to happen before the first
        // drawBattle, which reads slots.
        initSlots();
        playerCard.setState(1);
        enemyCard.setState(2);
        effect = Role.sequenceLoader.create(Role.roleIdBase[0], Role.spriteIdBase[0]);
        BattleRole.setResultType(4);
        battleResult = 0;
    }

    /**
     * Starts a battle between two opponent-type cards at level 1, with fixed positions; unlike
     * startBattle it uses no item and does not set the result type.
     */
    public final void startBattleWith(int playerKind, int enemyKind) {
        playerCard = Enemy.createOpponent((byte) playerKind, 1);
        enemyCard = Enemy.createOpponent((byte) enemyKind, 1);
        playerCard.setState(1);
        enemyCard.setState(2);
        playerCard.setPosX(75);
        playerCard.setPosY(125);
        enemyCard.setPosX(165);
        enemyCard.setPosY(125);
        initSlots();
        effect = Role.sequenceLoader.create(Role.roleIdBase[0], Role.spriteIdBase[0]);
        battleResult = 0;
    }

    /**
     * Queues one scripted action; drawBattle issues it when the other side is idle and resumes the
     * script once both sides are back to action 0.
     */
    public final void setCommand(int cmd, int param) {
        pendingCommand = cmd;
        commandArg = param;
        commandSent = false;
    }

    /**
     * Shows at most one queued message per call, and only while no script input is running and no
     * dialog is open, so queued messages appear one after another as each dialog closes.
     */
    public static void flushMessage() {
        if (InputHandler.isRunning()) return;
        if (MenuDialog.isActive()) {
            return;
        }
        if (messageQueue == null) {
            return;
        }
        if (messageQueue.size() > 0) {
            MenuDialog.showMessage((String) messageQueue.elementAt(0), -1);
            messageQueue.removeElementAt(0);
        }
    }

    private static void queueMessage(String msg) {
        if (messageQueue == null) {
            messageQueue = new Vector();
        }
        messageQueue.addElement(msg);
    }

    /**
     * 界面绘制
     */
    public final void drawBattle() {
        Resource res = ResourceCache.get(6);
        if (background == null) {     /* 生成背景 */
            background = host.world.getBattleBackdrop(97);
        }
        GameCanvas.fillScreen(background.getBackgroundColor());
        background.paint(0, -30, 0, 0, background.getWidth(), background.getHeight());
        int width = 234;
        int height = 155;
        drawBorder(3, 160, width, height);
        // The layout follows the enemy's stamina: above 5, both stamina rows wrap to a second
        // line, both boxes grow from 46 to 69 px and the morale rows move down one line.
        boolean doubleCol = enemyCard.getMaxStamina() > 5;
        drawBox(5, 167, 113, doubleCol ? 69 : 46);
        drawBox(121, 167, 113, doubleCol ? 69 : 46);
        TextPanel.drawFontOutlinedText("体力", 9391884, 16777215, 10, 171, 20);
        TextPanel.drawFontOutlinedText("鼓舞", 9391884, 16777215, 10,
                171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 20);
        res = ResourceCache.get(1);
        res.getImage(3);
        int w = TextPanel.stringWidthOf("体力", true);
        // Stamina icons are 16 px apart (i << 4), with five on the first row; for max 7 and
        // stamina 6, icons 5 and 6 go to the second row at columns 0 and 1, and only icon 6 stays
        // empty.
        for (int i = 0; i < playerCard.getMaxStamina(); i++) {
            if (i < 5) {
                // Source x 16 is the empty icon and source x 0 the filled one; the filled icon is
                // drawn over the empty one.
                ImageDrawer.drawAnchored(res.currentImage, w + 10 + (i << 4), 171, 16, 0, 16, 15, 20);
                if (i < playerCard.getStamina()) {        /* 填充体力值 */
                    ImageDrawer.drawAnchored(res.currentImage, w + 10 + (i << 4), 171, 0, 0, 16, 15, 20);
                }
            } else {
                ImageDrawer.drawAnchored(res.currentImage, w + 10 + ((i - 5) << 4),
                        171 + TextPanel.getLineHeightWithPadding(true, 5), 16, 0, 16, 15, 20);
                if (i < playerCard.getStamina()) {        /* 填充体力值 */
                    ImageDrawer.drawAnchored(res.currentImage, w + 10 + ((i - 5) << 4), 171 + TextPanel.getLineHeightWithPadding(true, 5), 0, 0, 16, 15, 20);
                }
            }
        }
        // Morale is drawn as a bar 8 px per point: first the maximum with the variant selected by
        // 100 (the same variant used for locked or unowned art), then the current value on top, so
        // max 5 and morale 2 give a 40 px track with a 16 px fill.
        res.getImage(1, (byte) 100);
        ImageDrawer.drawAnchored(res.currentImage, w + 10, 171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 0, 0, (8 * playerCard.getMaxMorale()), 16, 20);
        res.getImage(1);
        ImageDrawer.drawAnchored(res.currentImage, w + 10, 171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 0, 0, (8 * playerCard.getMorale()), 16, 20);
        TextPanel.drawFontOutlinedText("体力", 9391884, 16777215, 123 + 1, 171, 20);
        TextPanel.drawFontOutlinedText("鼓舞", 9391884, 16777215, 123 + 1, 171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 20);
        res.getImage(3);
        for (int i = 0; i < enemyCard.getMaxStamina(); i++) {  /*   绘制敌方体力   */
            if (i < 5) {
                ImageDrawer.drawAnchored(res.currentImage, w + 124 + (i << 4), 171, 16, 0, 16, 15, 20);
                if (i < enemyCard.getStamina()) {
                    ImageDrawer.drawAnchored(res.currentImage, w + 124 + (i << 4), 171, 0, 0, 16, 15, 20);
                }
            } else {
                ImageDrawer.drawAnchored(res.currentImage, w + 124 + ((i - 5) << 4),
                        171 + TextPanel.getLineHeightWithPadding(true, 5), 16, 0, 16, 15, 20);
                if (i < enemyCard.getStamina()) {
                    ImageDrawer.drawAnchored(res.currentImage, w + 124 + ((i - 5) << 4), 171 + TextPanel.getLineHeightWithPadding(true, 5), 0, 0, 16, 15, 20);
                }
            }
        }
        res.getImage(1, (byte) 100);
        ImageDrawer.drawAnchored(res.currentImage, w + 124, 171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 0, 0, (8 * enemyCard.getMaxMorale()), 16, 20);
        res.getImage(1);
        ImageDrawer.drawAnchored(res.currentImage, w + 124, 171 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 2 : 1), 0, 0, (8 * enemyCard.getMorale()), 16, 20);

        res.getImage(-13);
        res.drawFrame(5, 310, Graphics.BOTTOM | Graphics.LEFT);
        res.drawFrame(235, 310, Graphics.BOTTOM | Graphics.RIGHT);
        res = ResourceCache.get(9);   /* 绘制攻击力 */
        int playerAtt = playerCard.getAttack();
        int enemyAtt = enemyCard.getAttack();
        // Each side's attack value is used directly as a frame index in resource 9; the enemy's
        // frame is drawn with transform 2 and moved 3 px when its type is 4.
        res.getImage(playerAtt);
        res.drawFrame(8, 305, Graphics.BOTTOM | Graphics.LEFT);
        res.getImage(enemyAtt);
        res.drawFrameClip(225 + ((enemyCard.getType() == 4) ? 3 : 0), 305, Graphics.BOTTOM | Graphics.RIGHT, 2);
        // Cards animate only while no dialog is open, so their animations pause behind a dialog.
        playerCard.draw(0, 0, !MenuDialog.isActive());
        enemyCard.draw(0, 0, !MenuDialog.isActive());

        /* 绘制阶段 */
        res = ResourceCache.get(8);
        String stage = "";
        switch (phase) {
            case 0: {
                res.getImage(9);
                int sw;
                if (res.currentImage == null) {
                    stage = "鼓舞阶段";
                    sw = TextPanel.stringWidth("鼓舞阶段") + 5;
                } else {
                    sw = res.getFrameWidth(9) + 5;
                }
                // The stage banner slides in over frames 0 to 4, holds from 5 to 19, slides out
                // from 20 to 24 and then stays hidden; with sw 100, frame 2 gives 40 and frame 22
                // gives 100 - 2 * 100 / 5 = 60.
                int p = elapsed < 5 ? sw * elapsed / 5 : elapsed < 20 ? sw : elapsed < 25 ? sw - (-20 + elapsed) * sw / 5 : 0;
                if (res.currentImage != null) {
                    // Anchored at its right edge at p, so the banner image enters from the left
                    // edge of the screen; if the image is missing, text is drawn at p instead.
                    res.drawFrame(p, 5, Graphics.TOP | Graphics.RIGHT);
                } else {
                    TextPanel.drawShadowedText(stage, 16759282, 7930113, p, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 1: {
                res.getImage(10);
                int sw;
                if (res.currentImage == null) {
                    stage = "必杀阶段";
                    sw = TextPanel.stringWidth("必杀阶段") + 5;
                } else {
                    sw = res.getFrameWidth(10) + 5;
                }
                int p = elapsed < 5 ? sw * elapsed / 5 : elapsed < 20 ? sw : elapsed < 25 ? sw - (-20 + elapsed) * sw / 5 : 0;
                if (res.currentImage != null) {
                    res.drawFrame(p, 5, Graphics.TOP | Graphics.RIGHT);
                } else {
                    TextPanel.drawShadowedText(stage, 16759282, 7930113, p, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
        }

        // Everything from here on changes state, so the battle freezes while a script dialog is
        // open even though the scene is still drawn.
        if (ScriptRunner.isDialogActive()) {
            return;
        }
        // Script-controlled battle: the completion check comes first so the script resumes only
        // after the ordered action has been issued and both cards have gone back to action 0.
        if (InputHandler.isRunning() && ScriptRunner.battleRunning) {
            if (pendingCommand > 0) {
                if (enemyCard.getActionType() == 0 && playerCard.getActionType() == 0 && commandSent) {
                    InputHandler.resume();
                    pendingCommand = -1;
                } else if (pendingCommand == 1) {
                    // The player acts only once the enemy is idle; on the player's hit frame the
                    // enemy reacts with action 6 if the player's action is 4, otherwise with 5.
                    if (enemyCard.getActionType() == 0 && !commandSent) {
                        playerCard.setActionType(commandArg);
                        commandSent = true;
                    }
                    if (playerCard.isHitFrame()) {
                        enemyCard.setActionType(
                                (playerCard.getActionType() == 4) ? 6 : 5);
                    }
                } else if (pendingCommand == 2 && playerCard.getActionType() == 0) {
                    if (!commandSent) {
                        enemyCard.setActionType(commandArg);
                        commandSent = true;
                    }
                    if (enemyCard.isHitFrame()) {
                        playerCard.setActionType(5);
                    }
                }
            }
            // Animations are finished here because the return below skips the normal call at the
            // end of the method.
            playerCard.finishAnimation();
            enemyCard.finishAnimation();
            return;
        }
        if (ScriptRunner.isDelayActive()) {
            return;
        }

        // Pending effects are shown one per frame, the player's first, and each one holds up the
        // rest of the battle logic for that frame.
        if (playerCard.hasPendingEffect()) {
            playerCard.showPendingEffect(GameScene.engine.scriptRunner);
            return;
        } else if (enemyCard.hasPendingEffect()) {
            enemyCard.showPendingEffect(GameScene.engine.scriptRunner);
            return;
        }

        if (MenuDialog.isActive()) {
            // Confirming the quit prompt counts as no win: battleResult goes back to 0 and the
            // waiting script is resumed.
            if (MenuDialog.isConfirmed()) {
                battleResult = 0;
                InputHandler.resume();
                MenuDialog.close();
                MenuDialog.clearResults();
            }
            if (MenuDialog.isCancelled()) {
                MenuDialog.close();
                MenuDialog.clearResults();
            }
            return;
        }
        // The rest of the frame runs only once BattleRole.drawResult returns true.
        if (!BattleRole.drawResult()) {
            return;
        }
        if (BattleRole.mode == 4) {
            BattleRole.overlay = null;
        } else if (phase == 4) {
            if (GameCanvas.previousKey == 53
                    || GameCanvas.previousKey == -5) {
                InputHandler.resume();
            }
        }
        switch (phase) {
            case 0: {
                // Slots are 44 px apart and centred on the player, so x 75 with three slots gives
                // 31, 75 and 119; they rise 3 px per frame as elapsed grows.
                int slotX = playerCard.getPosX()
                        - 22 * (slots.length - 1);
                // While the number-key tip is on, the slots are drawn further down together with
                // the tip instead.
                if (!StageLogic.numberKeyTip) {
                    for (int i = 0; i < slots.length; i++) {
                        drawSlot(slotX + i * 44, playerCard.getPosY() - 20 - elapsed * 3,
                                slots[i], slotHits[i] / 2);
                    }
                }
                break;
            }
            case 1:
                // The special-move prompt and the row of morale icons at y 143 show only while the
                // player has at least 3 morale and has not used the move this round.
                if (playerCard.getMorale() >= 3 && !skillUsed) {
                    int h = playerCard.getMorale();
                    int y = 0;
                    Resource res2 = ResourceCache.get(8);
                    res2.getImage(4 + MainCanvas.tickCount / 2 % 2);
                    res2.drawFrame(23, 120, Graphics.VCENTER | Graphics.HCENTER);
                    res2.getImage(1);
                    MainCanvas.drawNumber(res2.currentImage, 23, 120, 0, Graphics.VCENTER | Graphics.HCENTER, 10);
                    if (((MainCanvas.tickCount / 2) % 2) == 1) {
                        res2.getImage(8);
                        res2.drawFrame(23, 120, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    res2.getImage(0);
                    if (playerCard.getMorale() >= 3) {
                        res2.drawFrame(playerCard.getPosX(), playerCard.getPosY() - 30 - MainCanvas.bobOffset(), Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    res = ResourceCache.get(1);
                    res.getImage(3);
                    for (int i = 0; i < h; i++) {
                        ImageDrawer.drawAnchored(res.currentImage, y + (i << 4), 143 + MainCanvas.bobOffset(), 0, 0, 16, 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // A marker floats over the enemy whenever its morale reaches 3, which is the level
                // at which it may attack in phase 3.
                if (enemyCard.getMorale() >= 3) {
                    res = ResourceCache.get(8);
                    res.getImage(0);
                    res.drawFrame(enemyCard.getPosX(), enemyCard.getPosY() - 30 - MainCanvas.bobOffset(), Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 2:
                // Each side that cheered gets the effect, a success line under its card and a "+1"
                // beside its morale bar.
                if (playerCheered) {
                    if (!effect.isFinished()) {
                        effect.draw(playerCard.getPosX(), playerCard.getPosY(), 20, 0, -1);
                    }
                    TextPanel.drawFontOutlinedText("鼓舞成功！",
                            16512451, 5715467,
                            playerCard.getPosX(), playerCard.getPosY() + 8 + MainCanvas.bobOffset(), Graphics.TOP | Graphics.HCENTER);
                    TextPanel.drawFontOutlinedText("+1",
                            16512451, 5715467,
                            10 + 100 - 1 + 1, 171 + MainCanvas.bobOffset() + 24 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
                }
                if (enemyCheered) {
                    if (!effect.isFinished()) {
                        effect.draw(enemyCard.getPosX(), enemyCard.getPosY(), 20, 2, -1);
                    }
                    TextPanel.drawFontOutlinedText("鼓舞成功！",
                            16512451, 5715467,
                            enemyCard.getPosX(), enemyCard.getPosY() + 8 + MainCanvas.bobOffset(), Graphics.TOP | Graphics.HCENTER);
                    TextPanel.drawFontOutlinedText("+1",
                            16512451, 5715467,
                            120 + 110, 171 + MainCanvas.bobOffset() + 24 + TextPanel.getLineHeightWithPadding(true, 5) * (doubleCol ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
                }
                // The effect is advanced once per frame even when both sides play it, and it stops
                // at its last frame.
                if (!effect.isFinished()) {
                    effect.advance();
                }
                break;
        }
        // During the number-key tip the slots are drawn here and StageLogic draws its guide at the
        // same anchor point.
        if (StageLogic.numberKeyTip) {
            int slotX = playerCard.getPosX()
                    - 22 * (slots.length - 1);
            for (int i = 0; i < slots.length; i++) {
                drawSlot(slotX + i * 44, playerCard.getPosY() - 20 - elapsed * 3,
                        slots[i], slotHits[i] / 2);
            }
            StageLogic.updateAndDraw(slotX, playerCard.getPosY() - 20 - elapsed * 3, host);
        }
        // The quit prompt opens on -7 in any phase but the last; the return skips the clock update
        // and the phase logic for this frame.
        if (GameCanvas.previousKey == -7 && phase != 4) {   /* 确认退出对战 */
            MenuDialog.showConfirm("确认退出甲虫对战？", "是", "否");
            return;
        }
        // The corner soft-key icon is hidden once the battle has ended.
        if (phase != 4) {
            res = ResourceCache.get(1);
            res.getImage(11);
            ImageDrawer.drawAnchored(res.currentImage, 240, 318, 30, 0, 30, 30, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // The phase clock stops while the tip is shown; at frame 10 of phase 0
        // StageLogic.triggerTip is asked for tip 10.
        if (!StageLogic.numberKeyTip) {
            elapsed++;
            if (phase == 0 && elapsed == 10) {
                StageLogic.triggerTip(10, host);
            }
        } else {
            // While the tip is up, hitting every slot closes it, and the phase 0 clock starts
            // running again.
            if (phase == 0) {
                playerCheered = true;
                for (int i = 0; i < slotHits.length; i++) {
                    if (slotHits[i] == 0) {
                        playerCheered = false;
                        break;
                    }
                }
                if (playerCheered) {
                    StageLogic.numberKeyTip = false;
                    StageLogic.startTip(-1);
                }
            }
        }
        if (phase != 4) {
            if (phase == 0) {
                // Slots hold values from 1 to 9 and all differ, so a digit key hits at most one
                // slot and '0' or a non-digit key (index -1) hits none.
                int bIndex = indexOf(digits, GameCanvas.previousKey);
                for (int i = 0; i < slots.length; i++) {
                    // A slot already hit counts up each frame; drawSlot gets slotHits / 2, so
                    // counts 2 and 3 show hit frame 6, 4 and 5 show frame 7, and from 6 on the
                    // slot is hidden.
                    if (slotHits[i] > 1) {
                        slotHits[i]++;
                    }
                    if (slots[i] == bIndex && slotHits[i] == 0) {
                        slotHits[i] = 2;
                    }
                }
            } else if (phase == 1) {
                // Key '0' (code 48) fires the special move once per round, with at least 3 morale;
                // it then attacks in phase 3.
                if (GameCanvas.previousKey == '0' && playerCard.getMorale() >= 3 && !skillUsed) {
                    skillUsed = true;
                    playerCard.playEffect(1);
                }
            }
            if (phase == 3) {
                // Attack exchange: step 0 decides whether the player attacks (1) or skips to the
                // enemy's turn (3); step 3 sends the enemy through 7, 4 and 5, or skips to 6; step
                // 6 returns to phase 0.
                switch (subState) {
                    case 0:
                        if (skillUsed) {
                            playerCard.startAttack();
                            subState = 1;
                        } else {
                            subState = 3;
                        }
                        break;
                    case 1:
                        // Damage is applied on the attacker's hit frame, not at the start of the
                        // attack, so it lines up with the animation.
                        if (playerCard.isHitFrame()) {
                            enemyCard.applyDamage(playerCard.getDamage());
                            enemyCard.setActionType(
                                    (playerCard.getActionType() == 4) ? 6 : 5);
                            subState = 2;
                        }
                        break;
                    case 2:
                        // Waits until the enemy's hit reaction has finished before deciding
                        // whether it survived.
                        if (enemyCard.getActionType() == 0) {
                            if (enemyCard.getStamina() > 0) {   /* 还有体力 */
                                subState = 3;
                                enemyCard.playEffect(2);
                            } else {  /* 敌方败北 */
                                // Enemy defeated: phase 4 and result type 1 are set, mission
                                // counter 0 always goes up, and counter 5 also goes up when the
                                // enemy's type is 1.
                                playerCard.playEffect(3);
                                setPhase(4);
                                BattleRole.setResultType(1);
                                Mission.incrementProgress(0);
                                if (enemyCard.getType() == 1) {
                                    Mission.incrementProgress(5);
                                }
                                battleResult = 1;
                                // Below level 8 the win gives experience and coins; from level 8
                                // it gives coins only, and nothing on stage 11.
                                if (GameScene.level < 8) {
                                    GameScene.levelProgress += enemyCard.getExpReward();
                                    GameScene.setScore(GameScene.score
                                            + enemyCard.getCoinReward());
                                    queueMessage(
                                            "决斗胜利！" + "获得金币+" + enemyCard.getCoinReward() + "，" + "甲虫经验+"
                                                    + enemyCard.getExpReward() + "！");
                                    // Experience beyond 100 is dropped: progress 90 plus a reward
                                    // of 25 gives 115, which raises the level by one and resets
                                    // progress to 0.
                                    if (GameScene.levelProgress >= 100) {
                                        GameScene.level++;
                                        GameScene.levelProgress = 0;
                                        queueMessage(
                                                "哇！甲虫升至" + GameScene.level + "级了！");
                                    }
                                } else if (GameScene.stage != 11) {
                                    GameScene.setScore(GameScene.score + enemyCard.getCoinReward());
                                    queueMessage(
                                            "决斗胜利！" + "获得金币+" + enemyCard.getCoinReward());
                                }
                                // Returns before the clock and animation updates, so the winning
                                // frame ends here.
                                return;
                            }
                        }
                        break;
                    case 3:
                        // enemyWillAttack was rolled when phase 1 ended; state 7 starts the
                        // enemy's attack one frame later and state 4 waits for its hit.
                        if (enemyWillAttack) {
                            enemyCard.playEffect(1);
                            subState = 7;
                        } else {
                            subState = 6;
                        }
                        break;
                    case 4:
                        if (enemyCard.isHitFrame()) {
                            playerCard.applyDamage(enemyCard.getDamage());
                            playerCard.setActionType(5);
                            subState = 5;
                        }
                        break;
                    case 5:
                        // Waits for the player's hit reaction to end; at zero stamina the enemy
                        // wins and result type 2 is set.
                        if (playerCard.getActionType() == 0) {
                            if (playerCard.getStamina() > 0) {   /* 还有体力 */
                                subState = 6;
                                playerCard.playEffect(2);
                            } else {  /* 玩家落败 */
                                enemyCard.playEffect(3);
                                setPhase(4);
                                BattleRole.setResultType(2);
                                return;
                            }
                        }
                        break;
                    case 6:
                        setPhase(0);
                        break;
                    case 7:
                        enemyCard.startAttack();
                        subState = 4;
                        break;
                }
            }
            // Phase 2 lasts as long as the cheer effect, every other phase 35 frames; phase 3 is
            // left out because its own steps end it.
            int max = (phase == 2) ? effect.frameCount() : 35;
            if (elapsed > max) {
                if (phase != 3) {
                    switch (phase) {
                        case 0:
                            playerCheered = true;
                            // The player cheers only if every slot was hit; success adds 1 morale
                            // with sound 19, and failure takes 1 away with sound 18.
                            for (int i = 0; i < slotHits.length; i++) {
                                if (slotHits[i] == 0) {
                                    playerCheered = false;
                                    break;
                                }
                            }
                            playerCard.setMorale(playerCheered ?
                                    playerCard.getMorale() + 1 : playerCard.getMorale() - 1);
                            if (playerCheered) {
                                SoundManager.playEffect(19);
                            } else {
                                SoundManager.playEffect(18);
                            }
                            // The enemy cheers when a roll from nextInt(0, 99) is below its cheer
                            // chance, and its morale also goes up or down by 1.
                            enemyCheered =
                                    GameCanvas.nextInt(0, 99) < enemyCard.getCheerChance();
                            enemyCard.setMorale(enemyCheered ?
                                    enemyCard.getMorale() + 1 : enemyCard.getMorale() - 1);
                            // If neither side cheered there is nothing to animate, so phase 2 is
                            // skipped and play goes straight to the special-move stage.
                            setPhase(!playerCheered && !enemyCheered ? 1 : 2);
                            if (playerCheered) {
                                playerCard.playEffect(0);
                            }
                            if (enemyCheered) {
                                enemyCard.playEffect(0);
                            }
                            break;
                        case 1:
                            // The enemy attacks with morale 3 or more on a roll below 80, and
                            // always from morale 5; with no attack on either side play returns to
                            // the cheer stage.
                            enemyWillAttack = enemyCard.getMorale() >= 3 && GameCanvas.nextInt(0, 99) < 80;
                            if (enemyCard.getMorale() >= 5) {
                                enemyWillAttack = true;
                            }
                            setPhase((skillUsed || enemyWillAttack) ? 3 : 0);
                            break;
                        case 2:
                            // Phase 2 also needs more than 15 frames, so a very short effect still
                            // gets that much screen time; the special stage follows only if
                            // someone has 3 or more morale.
                            if (elapsed > 15) {
                                setPhase(
                                        (enemyCard.getMorale() >= 3 || playerCard.getMorale() >= 3) ? 1 : 0);
                            }
                            break;
                    }
                }
            }
            playerCard.finishAnimation();
            enemyCard.finishAnimation();
        }
    }

    /**
     * Frame 3 is the idle slot and frames 6 and 7 the two hit frames; at hit values above 2
     * nothing is drawn, which removes a finished slot.
     */
    private static void drawSlot(int x, int y, int num, int hit) {  /*  绘制滚动数字  */
        Resource res = ResourceCache.get(8);
        if (hit > 2) {
            return;
        }
        res.getImage(hit == 0 ? 3 : (hit == 1 ? 6 : 7));
        res.drawFrame(x, y, Graphics.HCENTER | Graphics.VCENTER);
        res.getImage(1);
        MainCanvas.drawNumber(res.currentImage, x, y, num, Graphics.HCENTER | Graphics.VCENTER, 10);
    }

    /**
     * Used at battle start: one slot and phase 0 with the clock at zero; later rounds get their
     * slot count from setPhase(0).
     */
    private void initSlots() {
        elapsed = 0;
        phase = 0;
        slots = new int[1];
        slotHits = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            int value;
            // Redraws until the value is not already in the array; the new array is zero-filled
            // and values start at 1, so the empty entries never block a value.
            do {
                value = GameCanvas.nextInt(1, 9);
            } while (contains(slots, value));
            slots[i] = value;
        }
    }

    private static boolean contains(int[] a, int v) {
        for (int j = 0; j < a.length; j++) {
            if (a[j] == v) {
                return true;
            }
        }
        return false;
    }

    public static int indexOf(int[] a, int v) {
        for (int j = 0; j < a.length; j++) {
            if (a[j] == v) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Resets the clock and prepares the state each phase needs on entry.
     */
    private void setPhase(int next) {   /*   阶段切换时动画初始化   */
        elapsed = 0;
        phase = next;
        switch (phase) {
            case 0:
                // Morale sets the difficulty: up to 3 gives one slot, 4 to 5 two, 6 to 7 three and
                // 8 or more four, all distinct values out of 1 to 9.
                int len = 1;
                if (playerCard.getMorale() > 3) {
                    if (playerCard.getMorale() < 6) {
                        len = 2;
                    } else if (playerCard.getMorale() < 8) {
                        len = 3;
                    } else {
                        len = 4;
                    }
                }
                slots = new int[len];
                slotHits = new int[len];
                for (int i = 0; i < slots.length; i++) {
                    int value;
                    do {
                        value = GameCanvas.nextInt(1, 9);
                    } while (contains(slots, value));
                    slots[i] = value;
                }
                break;
            case 1:
                // A new special-move stage starts with neither side's attack chosen.
                enemyWillAttack = skillUsed = false;
                break;
            case 2:
                effect.currentFrame = 0;
                break;
            case 3:
                subState = 0;
                break;
            case 4:
                // Both cards are set to idle so the end screen shows them at rest.
                playerCard.setActionType(0);
                enemyCard.setActionType(0);
                break;
        }
    }

    /**
     *      选关菜单
     */
    public final void initLevelMenu(String[] stageNames) {
        levelMenu = null;
        levelMenu = new PageGrid(8, stageNames.length, 1, this);
        levelMenu.setArea(0, 90, 240, 160);
        levelMenu.setVisibleRows(5);
        menus = new PageGrid[1];
        menus[0] = levelMenu;
    }

    /**
     * 响应选关键盘事件
     */
    public final void handleLevelInput() {
        // Only runs while no dialog is open, so the "locked" message is not stacked.
        if (MenuDialog.isActive()) {
            return;
        }
        switch (GameCanvas.previousKey) {
            case -7:
                GameScene.engine.setLevel(3);
                return;
            case -6:
            case -5:
            case 53:
                // A stage opens only when its index is no greater than the saved progress
                // GameState.step and no greater than 11; other rows show a locked message.
                if (levelMenu.getSelected() <= GameState.step && levelMenu.getSelected() <= 11) {
                    host.startStage(levelMenu.getSelected());
                    return;
                }
                MenuDialog.showMessage("关卡未开启", -1);
                break;
            case -2:
            // Moves the selection with wrap-around, so going down from the last row returns to the
            // first.
            case 56:
                levelMenu.setSelected(
                        GameCanvas.wrapIncrement(levelMenu.getSelected(), levelMenu.getCount(), true));
                return;
            case -1:  /*  ↑键  */
            case 50:
                levelMenu.setSelected(GameCanvas.wrapDecrement(
                        levelMenu.getSelected(), levelMenu.getCount(), true));
                return;
        }
    }

    /**
     *         标题菜单
     */
    public final void initTitleMenu() {
        titleEntries = GameState.isSaved() ? titleEntriesSaved : titleEntriesNew;
        levelMenu = null;
        levelMenu = new PageGrid(7, titleEntries.length, 1, this);
        levelMenu.setArea(0, 130, 240, 160);
        levelMenu.setVisibleRows(5);
        menus = new PageGrid[1];
        menus[0] = levelMenu;
    }


    /** 处理标题菜单键盘 */
    public final int handleTitleInput() {
        int i = -1;
        switch (GameCanvas.previousKey) {
            case -6:
            case -5:
            case 53:
                SoundManager.playEffect(14);
                return titleEntries[levelMenu.getSelected()];
            case -2:
            case 56:
                SoundManager.playEffect(13);
                levelMenu.setSelected(
                        GameCanvas.wrapIncrement(levelMenu.getSelected(), levelMenu.getCount(), true));
                break;
            case -1: /*  ↑键  */
            case 50:
                SoundManager.playEffect(13);
                levelMenu.setSelected(GameCanvas.wrapDecrement(
                        levelMenu.getSelected(), levelMenu.getCount(), true));
                return i;
            default:
                // Codes from 1000 up are pointer taps on a visible row: the first tap selects it,
                // and a second tap on the row already selected confirms it.
                if (GameCanvas.inRange(GameCanvas.previousKey, 1000,
                        1000 + levelMenu.getVisibleRows())) {
                    if (GameCanvas.previousKey - 1000 != levelMenu.getSelected()) {
                        levelMenu.setSelected(GameCanvas.previousKey - 1000);
                    } else {
                        return titleEntries[levelMenu.getSelected()];
                    }
                }
                return i;
        }
        return -1;
    }


    /**
     * Releases any earlier grid first, then builds the pause list as menu type 3 with one row per
     * icon id and 7 visible rows.
     */
    public final void initPauseMenu() {
        if (levelMenu != null) {
            levelMenu.release();
            levelMenu = null;
        }
        levelMenu = new PageGrid(3, iconIndex.length, 1, this);
        levelMenu.setArea(0, 40, 240, 240);
        levelMenu.setVisibleRows(7);
        menus = new PageGrid[1];
        menus[0] = levelMenu;
    }


    /**
     * Frees every grid and clears the array, so paintMenus draws nothing until an init method runs
     * again.
     */
    public final void releaseMenus() {
        if (menus == null) {
            return;
        }
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].release();
                menus[i] = null;
            }
        }
        menus = null;
    }

    private void drawStats(int x, int y) {  /*  绘制状态  */
        ((PageGrid) null).fillBackground(65280);
        GameCanvas.graphics.setColor(16777215);
        // Stat values come from nextInt(0, 100) on every call, rows 18 px apart.
        for (int i = 0; i < statNames.length; i++) {
            GameCanvas.graphics.drawString(
                    statNames[i] + ":" + GameCanvas.nextInt(0, 100), x + 5,
                    y + 5 + (i * 18), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制菜单回调
     */
    public final void drawCell(int x, int y, int w, int h, int row, int col, boolean sel,
                        int menuType, int mask) {
        Resource res;
        switch (menuType) {
            case 0:
                ((PageGrid) null).fillBackground(65535);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString("角色" +
                                ((PageGrid) null).getSelected(), x + w / 2, y + h / 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
                GameCanvas.graphics.drawString("<<<<", x + w / 2 - 40, y + h / 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.graphics.drawString(">>>>", x + w / 2 + 40, y + h / 2,
                        Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 1:
                drawStats(x, y);
                return;
            case 2:  //绘制道具
                res = ResourceCache.get(1);
                // The selected cell is drawn 3 px left and 4 px up with a flashing frame that
                // alternates every 2 ticks.
                if (selectedShopIndex == (row << 2) + col) {
                    res.getImage(7);
                    res.drawFrame(x + w / 2 - 3, y + h / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
                    res.getImage(8 + (MainCanvas.tickCount / 2 % 2));
                    res.drawFrame(x + w / 2 - 3, y + h / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
                    // In state 5 an item not owned is drawn with variant 100; in other states
                    // every item is drawn normally.
                    if (host.state == 5) {
                        ResourceCache.get(2).getImage(itemSprites[(row << 2) + col], (GameScene.flags[(row << 2) + col] > 0) ? (byte) -1 : (byte) 100);
                    } else {
                        ResourceCache.get(2).getImage(itemSprites[(row << 2) + col]);
                    }
                    ResourceCache.get(2).drawFrame(x + w / 2 - 3, y + h / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
                    // In state 9 the selected cell shows only the buy hint, so the count labels
                    // below are skipped.
                    if (host.state == 9) { //购买按键提示
                        res.getImage(19);
                        ImageDrawer.drawAnchored(res.currentImage, x, y + h - 5, (MainCanvas.tickCount / 2 % 2) * 19, 0, 19, 16, 20);
                        res.getImage(22);
                        res.drawFrame(x + 5, y + h - 6 + (MainCanvas.tickCount / 2 % 2), 20);
                        TextPanel.drawFontOutlinedText("键购买", 16512451, 5715467, x + 20, y + h - 6, 20);
                        return;
                    }
                    // Item 0 shows its owned count and item 1 its ammo count; item 4, when owned,
                    // shows the use hint instead.
                    if ((row << 2) + col == 0) {
                        TextPanel.drawFontOutlinedText("" + GameScene.flags[0],
                                16771584, 5715467, x + 30, y + 30, 20);
                    }
                    if ((row << 2) + col == 1) {
                        TextPanel.drawFontOutlinedText("" + GameScene.ammo,
                                16771584, 5715467, x + 30, y + 30, 20);
                    }
                    if ((row << 2) + col == 4 && GameScene.flags[4] > 0) {
                        res.getImage(19);
                        ImageDrawer.drawAnchored(res.currentImage, x, y + h - 5, (MainCanvas.tickCount / 2 % 2) * 19, 0, 19, 16, 20);
                        res.getImage(22);
                        res.drawFrame(x + 5, y + h - 6 + (MainCanvas.tickCount / 2 % 2), 20);
                        TextPanel.drawFontOutlinedText("键使用", 16512451, 5715467, x + 20, y + h - 6, 20);
                        return;
                    }
                    break;
                }
                res.getImage(7);
                res.drawFrame(x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
                if (host.state == 5) {
                    ResourceCache.get(2).getImage(itemSprites[(row << 2) + col], (GameScene.flags[(row << 2) + col] > 0) ? (byte) -1 : (byte) 100);
                } else {
                    ResourceCache.get(2).getImage(itemSprites[(row << 2) + col]);
                }
                ResourceCache.get(2).drawFrame(x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
                if (host.state == 5) {
                    if ((row << 2) + col == 0) {
                        TextPanel.drawFontOutlinedText("" + GameScene.flags[0],
                                16771584, 5715467, x + 30, y + 30 + 2, 20);
                    }
                    if ((row << 2) + col == 1) {
                        TextPanel.drawFontOutlinedText("" + GameScene.ammo,
                                16771584, 5715467, x + 30, y + 30 + 2, 20);
                        return;
                    }
                }
                break;
            case 3: /* 绘制主菜单  */
                Resource res1 = ResourceCache.get(1);
                // Frame, soft-key icons and scroll arrows are drawn while painting the first
                // visible row, so they appear once per paint and under the rows painted after it.
                if (levelMenu.getFirstVisible() == row) {
                    /*  添加边框 */
                    drawBorder(5, 5, 230, 310);
                    res1.getImage(-10);
                    res1.getImage(11);
                    ImageDrawer.drawAnchored(res1.currentImage, 240, 315, 30, 0, 30, 30, Graphics.RIGHT | Graphics.BOTTOM);
                    ImageDrawer.drawAnchored(res1.currentImage, 0, 315, 0, 0, 30, 30, Graphics.LEFT | Graphics.BOTTOM);
                    res1.getImage(29);
                    if (levelMenu.hasMoreAbove()) {
                        // With row equal to the first visible row, the offset term is zero, so the
                        // up arrow sits 5 px above the list; the down arrow's term works out to y
                        // plus all visible rows, just below the last one.
                        res1.drawFrameClip(x + w / 2, y - (row - levelMenu.getFirstVisible()) * h - 5 + MainCanvas.bounceOffsets
                                [(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], Graphics.BOTTOM | Graphics.HCENTER, 6);
                    }
                    if (levelMenu.hasMoreBelow()) {
                        res1.drawFrameClip(x + w / 2, y + (levelMenu.getVisibleRows() - row + levelMenu.getFirstVisible()) * h + 5 - MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], Graphics.TOP | Graphics.HCENTER, 5);
                    }
                }
                // The highlight uses image -5; without it, a rectangle inset 5 px on each side is
                // filled instead.
                if (sel) {     /*  绘制选择框  */
                    res1.getImage(-5);
                    if (res1.currentImage == null) {
                        GameCanvas.graphics.setColor(8337684);
                        GameCanvas.graphics.fillRect(x + 5, y, w - 5 * 2, h);
                    } else {
                        res1.drawFrame(x + w / 2, y + h / 2 - 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    res1.getImage(18);
                    res1.drawFrame(x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Row id 1 has its own image; other ids are cut from the label strips, 32 px per
                // id when selected and 20 px when not, so id 4 selected starts at source y 128.
                if (iconIndex[row] == 1) {
                    res1.getImage(-12);
                    res1.drawFrame(x + w / 2, y + h / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    res1.getImage(-11);
                    // Without the label strip the text from labels is drawn, with its own colours
                    // for the selected row.
                    if (res1.currentImage == null) {
                        if (sel) {
                            TextPanel.drawShadowedText(labels[iconOrder[row]], 16768512, 5899272,
                                    x + w / 2, y + h / 2 + 9, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            TextPanel.drawShadowedText(labels[iconOrder[row]], 16512451, 5715467,
                                    x + w / 2, y + h / 2 + 9, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        return;
                    }
                    if (sel) {   /*  绘制文字  */
                        ImageDrawer.drawAnchored(res1.currentImage, x + w / 2, y + h / 2,
                                0, iconIndex[row] << 5, 84, 32,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        res1.getImage(-10);
                        ImageDrawer.drawAnchored(res1.currentImage, x + w / 2, y + h / 2,
                                0, iconIndex[row] * 20, 79, 20,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                break;
            case 4:
                if (sel) {
                    GameCanvas.graphics.setColor(16711680);
                    GameCanvas.graphics.fillRect(x, y, w, h);
                }
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString("物品类型" +
                                col, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
                break;
            // Title menu: each entry id picks its band in the strip, 21 px tall when selected and
            // 19 px when not, so entry 5 selected starts at source y 105.
            case 7:                      /* 选卡菜单  */
                Resource res2 = ResourceCache.get(6);
                res2.getImage(7);
                if (sel) {
                    res2.drawFrame(x + w / 2, y + h / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
                    res2.getImage((MainCanvas.tickCount / 2) % 2 == 1 ? 5 : 6);
                    // Two arrows alternate between frames 5 and 6 every 2 ticks, 80 px either side
                    // of the selected row.
                    res2.drawFrame(x + w / 2 - 80, y + h / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                    res2.drawFrame(x + w / 2 + 80, y + h / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                res2.getImage(sel ? 4 : 3);
                if (sel) {
                    ImageDrawer.drawAnchored(res2.currentImage, x + w / 2, y + h / 2,
                            0, 21 * titleEntries[row], 121, 21,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    ImageDrawer.drawAnchored(res2.currentImage, x + w / 2, y + h / 2,
                            0, 19 * titleEntries[row], 99, 19,
                            Graphics.VCENTER | Graphics.HCENTER);
                }

                if (levelMenu.getFirstVisible() == row) {
                    res2.getImage(2);
                    if (levelMenu.hasMoreAbove()) {
                        res2.drawFrameClip(x + w / 2, y - (row - levelMenu.getFirstVisible()) * h - 5
                                        + MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length],
                                Graphics.BOTTOM | Graphics.HCENTER, 3);
                    }
                    if (levelMenu.hasMoreBelow()) {
                        res2.drawFrameClip(x + w / 2, y + (levelMenu.getVisibleRows() - row + levelMenu.getFirstVisible()) * h + 5
                                        - MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length],
                                Graphics.TOP | Graphics.HCENTER, 0);
                    }
                    Resource res4 = ResourceCache.get(1);
                    res4.getImage(11);
                    ImageDrawer.drawAnchored(res4.currentImage, 0, 315, 0, 0, 30, 30, Graphics.LEFT | Graphics.BOTTOM);
                }
                return;
            case 8: //选关
                Resource res3 = ResourceCache.get(1);
                // The backdrop, border and title are drawn while painting the first visible row,
                // so the rows painted after it appear on top.
                if (levelMenu.getFirstVisible() == row) {
                    MainCanvas.drawBackdrop();
                    drawBorder(5, 5, 230, 310);  /*  绘制边框  */
                    res3.getImage(32);
                    res3.drawFrame(120, 40, Graphics.VCENTER | Graphics.RIGHT);
                    res3.drawFrameClip(120, 40, Graphics.VCENTER | Graphics.LEFT, 2);
                    TextPanel.drawShadowedText("选关", 16512451, 5715467, 120, 49, Graphics.BOTTOM | Graphics.HCENTER);
                    res3.getImage(-10);
                    res3.getImage(11);
                    ImageDrawer.drawAnchored(res3.currentImage, 240, 315, 30, 0, 30, 30, Graphics.RIGHT | Graphics.BOTTOM);
                    ImageDrawer.drawAnchored(res3.currentImage, 0, 315, 0, 0, 30, 30, Graphics.LEFT | Graphics.BOTTOM);
                    res3.getImage(29);
                    if (levelMenu.hasMoreAbove()) {
                        res3.drawFrameClip(x + w / 2, y - (row - levelMenu.getFirstVisible()) * h - 5 + MainCanvas.bounceOffsets
                                [(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], Graphics.BOTTOM | Graphics.HCENTER, 6);
                    }
                    if (levelMenu.hasMoreBelow()) {
                        res3.drawFrameClip(x + w / 2, y + (levelMenu.getVisibleRows() - row + levelMenu.getFirstVisible()) * h + 5 - MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], Graphics.TOP | Graphics.HCENTER, 5);
                    }
                }
                if (sel) {     /*  绘制选择框  */
                    res3.getImage(-5);
                    if (res3.currentImage == null) {
                        GameCanvas.graphics.setColor(8337684);
                        GameCanvas.graphics.fillRect(x + 5, y, w - 5 * 2, h);
                    } else {
                        res3.drawFrame(x + w / 2, y + h / 2 - 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    res3.getImage(18);
                    res3.drawFrame(x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                Resource res5 = ResourceCache.get(5);
                // Stage names come from a 22 px-per-row strip; rows beyond the saved step use
                // variant 100, matching the lock check in handleLevelInput.
                if (row <= GameState.step) {
                    res5.getImage(3);
                } else {
                    res5.getImage(3, (byte) 100);
                }
                ImageDrawer.drawAnchored(res5.currentImage, x + w / 2, y + h / 2, 0, row * 22, 105, 22,
                        Graphics.VCENTER | Graphics.HCENTER);
                return;
        }
    }

    /**
     * Pause-menu input; it acts only while the scene is in state 2.
     */
    public final void handlePauseMenuInput() {
        switch (host.state) {
            case 2:
                if (MenuDialog.isActive()) {
                    // Confirming the quit prompt goes to level 3; the results are cleared on every
                    // frame the dialog is open.
                    if (MenuDialog.isConfirmed()) {
                        GameScene.engine.setLevel(3);
                    }
                    MenuDialog.clearResults();
                    return;
                }
                int s = -1;
                switch (GameCanvas.previousKey) {
                    case -7:
                        SoundManager.playEffect(14);
                        host.requestState(1);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        SoundManager.playEffect(14);
                        s = iconIndex[levelMenu.getSelected()];
                        break;
                    case -2:
                    case 56:
                        SoundManager.playEffect(13);
                        levelMenu.setSelected(
                                GameCanvas.wrapIncrement(levelMenu.getSelected(), levelMenu.getCount(), true));
                        return;
                    case -1:  /*  ↑键  */
                    case 50:
                        SoundManager.playEffect(13);
                        levelMenu.setSelected(GameCanvas.wrapDecrement(
                                levelMenu.getSelected(), levelMenu.getCount(), true));
                        return;
                    default:
                        if (GameCanvas.inRange(GameCanvas.previousKey, 1000,
                                1000 + levelMenu.getVisibleRows())) {
                            if (GameCanvas.previousKey - 1000 != levelMenu.getSelected()) {
                                levelMenu.setSelected(GameCanvas.previousKey - 1000);
                                return;
                            } else {
                                s = iconIndex[levelMenu.getSelected()];
                            }
                        }
                        break;
                }
                // The code is the row's id, which also indexes labels: 4 resumes, 5 resumes and
                // then sets level 60002, 6 and 7 change levels, 8 asks before leaving, and 0 and 1
                // do nothing here.
                switch (s) {
                    case 7:
                        GameScene.engine.setLevel(4);
                        return;
                    case 8: //主菜单
                        MenuDialog.showConfirm("确认退出？", "是", "否");
                        return;
                    case 0:
                    case 1:
                        return;
                    case 4:
                        host.requestState(1);
                        return;
                    case 5:
                        host.requestState(1);
                        GameScene.engine.setLevel(60002);
                        return;
                    case 6:
                        GameScene.engine.setLevel(14);
                        return;
                }
                break;
        }
    }

    /**
     * Leaves pick mode with the cursor on cell 0 and nothing picked, and clears StageLogic's
     * unseen-stone flag.
     */
    public final void resetStoneSelection() {
        selecting = false;
        cursorIndex = 0;
        selectedIndex = -1;
        StageLogic.stoneUnseen = false;
    }

    /**
     * A negative first index is the "nothing picked" value and is ignored; the second index must
     * be a valid cell.
     */
    public static void swapStones(int one, int other) {
        if (one < 0) {
            return;
        }
        Slot t = stones[one];
        stones[one] = stones[other];
        stones[other] = t;
    }


    /**
     * Adds one stone with an id from 0 to 8 not used yet and a random transform value, placed in
     * the first empty cell; at 9 stones it does nothing.
     */
    public final void addStone() {
        System.out.println("石板数目：" + stoneCount);
        if (stoneCount >= 9) {
            return;
        }
        StageLogic.stoneUnseen = true;
        {
            // With no stones the grid is recreated; otherwise the used-id list is rebuilt from the
            // cells, so it always matches the grid.
            if (stones == null || stoneCount == 0) {
                usedStoneIds = new Vector();
                stones = new Slot[9];
            } else {
                usedStoneIds = new Vector();
                for (int i = 0; i < 9; i++) {
                    if (stones[i] != null) {
                        usedStoneIds.addElement(stones[i].getId() + "");
                    }
                }
            }
        }
        // Picks uniformly among the 9 - stoneCount unused ids by counting them in order: with ids
        // 3 and 5 used, position 3 lands on id 4, since the unused ids run 0, 1, 2, 4.
        int nextPosition = GameCanvas.nextInt(0, 8 - stoneCount);
        int count = -1;
        Slot s = new Slot();
        for (int i = 0; i < 9; i++) {
            if (s.getId() == -1 && !usedStoneIds.contains(i + "")) {
                if (++count == nextPosition) {
                    s.setId(i);
                    // The value indexes stoneTransforms, so it has to stay between 0 and 3.
                    s.setValue(GameCanvas.nextQuadrant(3));
                    usedStoneIds.addElement(i + "");
                    break;
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            if (stones[i] == null) {
                stones[i] = s;
                break;
            }
        }
        stoneCount++;
    }


    /**
     * Draws the 3x3 stone grid in 60 px cells from (25, 74): cell i sits at column i % 3 and row i
     * / 3, so cell 5 is at (145, 134).
     */
    public final void drawStones(Graphics g) {
        int width = 120;
        int height = 65;
        drawFrame(3, false, false, true);
        Resource res = ResourceCache.get(3);
        res.getImage(9);
        res.drawFrame(width, height, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 9; i++) {     /*绘制石板 */
            if (stones[i] != null) {
                res.getImage(0 + stones[i].getId());
                // A picked stone is raised 1 px up and left and gets overlay frame 10.
                if (i == selectedIndex && selecting) {
                    res.drawFrameClip(
                            25 + (i % 3) * 60 - 1,
                            74 + (i / 3) * 60 - 1,
                            Graphics.TOP | Graphics.LEFT,
                            stoneTransforms[stones[i].getValue()]);
                    res.getImage(10);
                    res.drawFrame(25 + (i % 3) * 60 - 2,
                            74 + (i / 3) * 60 - 3, 20);
                } else {
                    res.drawFrameClip(25 + (i % 3) * 60, 74 + (i / 3) * 60,
                            Graphics.TOP | Graphics.LEFT, stoneTransforms[stones[i].getValue()]);
                }
            }
        }

        // The cursor outline flashes on even ticks; on the picked cell it also shows bobbing
        // arrows and side markers, anchored with 24 (TOP | RIGHT) and 20 (TOP | LEFT).
        if (selecting) {        /*     绘制选择框     */
            for (int i = 0; i < 9; i++) {
                if (stones[i] != null) {
                    if (i == selectedIndex) {
                        if (i == cursorIndex) {
                            g.setColor(0xff0000);
                            if (MainCanvas.tickCount % 2 == 0) {
                                g.drawRect(25 + (i % 3) * 60 - 2, 74 + (i / 3) * 60 - 2,
                                        60, 60);
                            }
                            res.getImage(12);
                            res.drawFrameClip(25 + (i % 3) * 60 + 30 + 15,
                                    74 + (i / 3) * 60 - 1 - 8 + MainCanvas.bobOffset(),
                                    Graphics.TOP | Graphics.LEFT, 0);
                            res.drawFrameClip(25 + (i % 3) * 60 + 30 - 15,
                                    74 + (i / 3) * 60 - 1 - 8 + MainCanvas.bobOffset(),
                                    Graphics.TOP | Graphics.RIGHT, 2);
                            ResourceCache.get(1).getImage(20);
                            ResourceCache.get(1).drawFrame(25 + (i % 3) * 60 - 1,
                                    74 + (i / 3) * 60 - 3 + MainCanvas.bobOffset(), 24);
                            ResourceCache.get(1).getImage(21);
                            ResourceCache.get(1).drawFrame(25 + (i % 3) * 60 + 59,
                                    74 + (i / 3) * 60 - 3 + MainCanvas.bobOffset(), 20);
                        }
                    } else if (MainCanvas.tickCount % 2 == 0 && i == cursorIndex) {
                        g.setColor(0xff0000);
                        g.drawRect(25 + (i % 3) * 60, 74 + (i / 3) * 60, 60, 60);
                    }
                } else if (MainCanvas.tickCount % 2 == 0 && i == cursorIndex) {
                    g.setColor(0xff0000);
                    g.drawRect(25 + (i % 3) * 60, 74 + (i / 3) * 60, 60, 60);
                }
            }
        }
        // The bottom hint shows only while no pick is in progress.
        if (!selecting) {
            res.getImage(11);
            res.drawFrame(120, 318, Graphics.BOTTOM | Graphics.HCENTER);
        }
        res = ResourceCache.get(1);
        res.getImage(11);
        ImageDrawer.drawAnchored(res.currentImage, 240,
                318, 30, 0, 30, 30,
                Graphics.RIGHT | Graphics.BOTTOM);
        ImageDrawer.drawAnchored(res.currentImage, 0,
                318, 0, 0, 30, 30,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Wraps text to the given width, takes the lines as the current scroll text and restarts
     * scrolling from the top after the usual pause.
     */
    private void setScrollText(String text, int width) {
        String[] lines = TextPanel.splitLines(text, null, width, true);

        infoLines = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            infoLines[i] = lines[i];
        }
        scrollOffset = 0;
        scrollTick = 0;
        textWidth = width;
    }


    /**
     * Loads the current mission's description (index level - 1) as scroll text 160 px wide; at
     * level 0 or below the previous text stays.
     */
    public final void loadQuestText() {
        if (Mission.level > 0) {

            int width = 160;
            String[] lines = TextPanel.splitLines(
                    Mission.taskDescriptions[Mission.level - 1], null, width, true);

            infoLines = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                infoLines[i] = lines[i];
            }
            scrollOffset = 0;
            scrollTick = 0;
            textWidth = width;
        }
    }

    /**
     * Draws the shared lines clipped to the area, then moves them once the pause is over.
     */
    private void drawScrollText(int x, int y, int height) {
        if (infoLines == null) {
            return;
        }
        int width = textWidth;
        int lineHeight = TextPanel.getLineHeight(true);
        // Scrolling happens only when the text is taller than the area; 5 lines of 16 px make 80
        // px, which scrolls inside a 50 px area.
        boolean canScroll = height < (infoLines.length) * lineHeight;
        GameCanvas.graphics.setClip(x, y, width, height);
        for (int i = 0; i < infoLines.length; i++) {
            TextPanel.drawFontOutlinedText(infoLines[i], 16512451, 5715467, x, y + (lineHeight * i) + scrollOffset,
                    Graphics.LEFT | Graphics.TOP);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        scrollTick++;
        // After 20 frames the text moves up 1 px per frame; once it is fully above the area it
        // restarts at the bottom, so 80 px of text wraps from -81 to height.
        if (!canScroll || scrollTick < 20) return;
        scrollOffset--;
        if (scrollOffset < -((infoLines.length) * lineHeight)) {
            scrollOffset = height;
        }
    }

    /**
     * Quest page: four 28 px rows of mission details and a box holding the scrolling description,
     * drawn only for a mission level above 0.
     */
    public final void drawQuest(Graphics g) {
        drawFrame(0, false, true, true);
        Resource res = ResourceCache.get(1);
        res.getImage(40);
        res.drawFrame(30, 60, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < 4; i++) {
            drawBar(85, 60 + i * 28, 120);
        }

        drawBox(30, 180, 180, 100);
        if (Mission.level <= 0) {
            return;
        } else {
            TextPanel.drawFontOutlinedText("洛克村长", 16512451,
                    5715467, 121 + 24, 65, Graphics.TOP | Graphics.HCENTER);
            TextPanel.drawFontOutlinedText(
                    Mission.taskNames[Mission.level - 1], 16512451,
                    5715467, 121 + 24, 65 + 28, Graphics.TOP | Graphics.HCENTER);
            TextPanel.drawFontOutlinedText(
                    "金币+" + Mission.taskRewards[Mission.level - 1], 16512451,
                    5715467, 121 + 24, 65 + 56, Graphics.TOP | Graphics.HCENTER);
            TextPanel.drawFontOutlinedText(
                    (Mission.completed == 0) ? "未完成" : "已完成", 16512451,
                    5715467, 121 + 24, 65 + 84, Graphics.TOP | Graphics.HCENTER);
            // 绘制任务说明
            drawScrollText(120 - textWidth / 2, 190, 50);
        }
    }

    /**
     * Rebuilds the player card from the current level, progress and collected count for the info
     * page, at rest.
     */
    public final void initPlayerCard() {
        playerCard = Enemy.createPlayer(GameScene.level, GameScene.levelProgress,
                GameScene.collected);
        playerCard.setActionType(0);
    }


    /**
     * Beetle info page: portrait, level digit, stamina hearts, morale bar and four skill lines,
     * each line showing its locked or unlocked text.
     */
    public final void drawBeetleInfo() {
        int beetleLevel = playerCard.getLevel();
        int stamina = playerCard.getStamina();
        int morale = playerCard.getMorale();
        if (textBox == null) {
            textBox = new TextPanel();
            try {
                textBox.loadText(
                        MainCanvas.rawResources.openFrameStream(12));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        drawFrame(6, false, true, true);
        Resource res = ResourceCache.get(1);
        res.getImage(2);
        int tx = 25;
        int ty = 60;
        res.drawFrame(tx, ty, Graphics.TOP | Graphics.LEFT);
        this.playerCard.getPortrait().draw(tx + 36, ty + 36, Graphics.TOP | Graphics.LEFT, 0, -1);
        this.playerCard.getPortrait().advance();
        res.getImage(41);
        res.drawFrame(99, 60, Graphics.TOP | Graphics.LEFT);
        res.getImage(0);
        res.drawFrame(167, 55, Graphics.TOP | Graphics.LEFT);
        res.getImage(23);
        // The level digit is cut from a strip of 13 px cells starting at level 1, so level 3 takes
        // source x 26.
        ImageDrawer.drawAnchored(res.currentImage, 178, 68, beetleLevel * 13 - 13, 0, 13, 18, Graphics.TOP | Graphics.LEFT);
        res.getImage(3);
        // Five icons of two stamina points each: full when at least 2i + 2 points remain, half
        // width (8 px) when exactly one is left; stamina 5 gives two full, one half and two empty.
        for (int i = 0; i < 5; i++) {
            ImageDrawer.drawAnchored(res.currentImage, 147 + (i << 4), 100, 16, 0, 16, 15, Graphics.TOP | Graphics.LEFT);
            if (((i << 1) - stamina) >= 0) {
                continue;
            }
            ImageDrawer.drawAnchored(res.currentImage, 147 + (i << 4), 100, 0, 0, (stamina - (i << 1) == 1) ? 8 : 16, 15, Graphics.TOP | Graphics.LEFT);
        }
        drawBar(147, 132, 78);
        res.getImage(1, (byte) 100);
        // The track is always 8 points (64 px) long, and the fill is 8 px per morale point.
        ImageDrawer.drawAnchored(res.currentImage, 152, 135, 0, 0, (8 * 8), 16, Graphics.TOP | Graphics.LEFT);
        res.getImage(1);
        ImageDrawer.drawAnchored(res.currentImage, 152, 135, 0, 0, (morale * 8), 16, Graphics.TOP | Graphics.LEFT);
        TextPanel tSet = new TextPanel();
        for (int j = 0; j < 4; j++) {
            // Each skill line is split on "|": part 0 is the name, part 2 is shown once the beetle
            // reaches Enemy.skillLevels[j], and part 1 before that.
            tSet.setText(textBox.getLine(j));
            tSet.setWrappedText(1000, "|");
            drawBar(20, 170 + 30 * j, 200);
            TextPanel.drawFontOutlinedText(tSet.getLine(0), 16711680, 16767726, 20 + 9, 175 + 30 * j, Graphics.LEFT | Graphics.TOP);
            TextPanel.drawFontOutlinedText(tSet.getLine(beetleLevel >= Enemy.skillLevels[j] ? 2 : 1), 16512451, 5715467, 20 + 69, 175 + 30 * j, Graphics.LEFT | Graphics.TOP);
        }

        // The upgrade soft-key label shows outside state 203 until billing item 3 is complete.
        if ((MainCanvas.currentState != 203 && !MainCanvas.billing.isItemComplete(3))) {
            TextPanel.drawShadowedText("甲虫升级", 0, 16777215, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Shared page frame: border, title banner, an optional bouncing ornament, the title for
     * menuType, and the soft-key icons chosen by menu and sub.
     */
    private void drawFrame(int menuType, boolean sub, boolean menu, boolean flash) {
        drawBorder(10, 10, 220, 300);   /*    绘制边框  */
        Resource res = ResourceCache.get(1);
        res.getImage(32);
        res.drawFrame(120, 35, Graphics.VCENTER | Graphics.RIGHT);
        res.drawFrameClip(120, 35, Graphics.VCENTER | Graphics.LEFT, 2);

        // Both ornaments move by the same bounceOffsets entry, picked every 2 ticks, in opposite
        // directions, so they swing in and out together.
        if (flash) {
            res.getImage(33);
            res.drawFrame(72 + MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], 35, Graphics.VCENTER | Graphics.RIGHT);
            res.drawFrameClip(168 - MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], 35, Graphics.VCENTER | Graphics.LEFT, 2);

            res.getImage(20);
            res.drawFrame(67 + MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], 35, Graphics.VCENTER | Graphics.RIGHT);
            res.getImage(21);
            res.drawFrame(171 - MainCanvas.bounceOffsets[(MainCanvas.tickCount / 2) % MainCanvas.bounceOffsets.length], 35, Graphics.VCENTER | Graphics.LEFT);
        }
        res.getImage(-9);
        if (res.currentImage == null) {
            TextPanel.drawShadowedText(menuLabels[menuType], 16512451, 5715467, 120, 44, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // The title strip holds 31 px per menu type, starting 4 px down; without it, the text
            // from menuLabels is drawn instead.
            ImageDrawer.drawAnchored(res.currentImage, 120, 36,
                    0, menuType * 31 + 4, 51, 27, Graphics.VCENTER | Graphics.HCENTER);
        }
        // State 203 shows no soft-key icons.
        if (MainCanvas.currentState == 203) {
            return;
        }
        res.getImage(11);
        if (menu) {
            ImageDrawer.drawAnchored(res.currentImage, 240, 318, 30, 0, 30, 30,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (sub) {
            // The left soft key shows a flashing coin-buy label in state 9, the plain icon in
            // other states, and nothing in state 5.
            if (host.state == 9) {
                res.getImage(-6);
                res.drawFrame(0, 318, Graphics.BOTTOM | Graphics.LEFT);
                res.getImage(-7 + MainCanvas.tickCount / 2 % 2);
                res.drawFrame(55, 318 - 5, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (host.state != 5) {
                ImageDrawer.drawAnchored(res.currentImage, 0, 318, 0, 0, 30, 30,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Resets the tab and item selection on every entry but loads the role text only once.
     */
    public final void initRoleScreen() {
        selectedTab = 0;
        selectedItem = 0;
        onTabBar = true;
        if (textLines != null) {
            return;
        }

        textLines = new TextPanel();
        try {
            textLines.loadText(
                    MainCanvas.rawResources.openFrameStream(13));
            scrollLines = TextPanel.splitLines(textLines.getLine(6), "|", 180, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Role page: heart rows, skill counters, three companion tabs, and either skill icons with
     * scrolling descriptions or a fixed text block; it also handles this page's keys.
     */
    public final void drawRoleScreen(Graphics g, int maxHearts, int hearts, int ownedSlots, int energyUnits) {
        int width, height;
        Resource res;
        drawFrame(1, false, true, true);
        drawBar(20, 60, 130);
        drawBar(20, 90, 130);

        res = ResourceCache.get(1);
        res.getImage(25);
        int ox = 0;
        // Container halves use source x 18 and 27 and the filled halves 0 and 9, with the same 9
        // and 11 px gaps as the save preview.
        for (int i = 0; i < maxHearts; i++) {
            if (i > 0) {
                ox += (i % 2 == 0) ? 11 : 9;
            }
            ImageDrawer.drawAnchored(res.currentImage, 26 + ox, 65, (i % 2 == 0) ? 18 : 27, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
        }
        ox = 0;
        for (int i = 0; i < hearts; i++) {
            if (i > 0) {
                ox += (i % 2 == 0) ? 11 : 9;
            }
            ImageDrawer.drawAnchored(res.currentImage, 26 + ox, 65, (i % 2 == 0) ? 0 : 9, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < energyUnits; i++) {
            res.getImage(i < energyUnits ? 38 : 37);
            res.drawFrame(26 + i * 15, 97, Graphics.LEFT | Graphics.TOP);
        }

        ResourceCache.get(2).getImage(14);
        ResourceCache.get(2).drawFrame(160, 61, Graphics.LEFT | Graphics.TOP);
        // The first counter shows maxHearts - 6 out of 6, so 8 max hearts reads 2/6.
        TextPanel.drawFontOutlinedText((maxHearts - 6) + "/" + 6, 16512451, 5715467, 193, 64, Graphics.LEFT | Graphics.TOP);
        Resource res2 = ResourceCache.get(2);
        res2.getImage(15);
        res2.drawFrame(162, 91, Graphics.LEFT | Graphics.TOP);
        TextPanel.drawFontOutlinedText(0 + "/" + 6, 16512451, 5715467, 193, 94, Graphics.LEFT | Graphics.TOP);

        drawBox(20, 120, 200, 50);
        if (selectedTab < 2) {
            drawBox(20, 175, 200, 50);
            drawBox(20, 230, 200, 50);
            if (!onTabBar) {
                drawScrollText(30, 232, 46);
            }
        } else {
            drawBox(20, 175, 200, 100);
        }
        Role.updateCompanions();
        Role.leftCompanion.draw(60,
                165, Graphics.LEFT | Graphics.TOP, 0, host.world.rolesPresent[0] == 1 ? -1 : 100);
        Role.leftCompanion.advance();
        Role.middleCompanion.draw(60 + 60, 165, Graphics.LEFT | Graphics.TOP, 0, host.world.rolesPresent[1] == 1 ? -1 : 100);
        Role.middleCompanion.advance();
        Role.rightCompanion.draw(60 + 120, 165, Graphics.LEFT | Graphics.TOP, 0, host.world.rolesPresent[2] == 1 ? -1 : 100);
        Role.rightCompanion.advance();
        int w = 60 + selectedTab * 60;

        if (onTabBar) {
            res.getImage(29);
            res.drawFrameClip(w + MainCanvas.bobOffset() - 20, 145,
                    Graphics.VCENTER | Graphics.RIGHT, 2);
            res.drawFrame(w - MainCanvas.bobOffset() + 20, 145, Graphics.VCENTER | Graphics.LEFT);
        }
        GameCanvas.graphics.setColor(9391884);
        GameCanvas.graphics.fillRect(10 + 35 + selectedTab * 60, 145 + 20, 30, 30);

        if (selectedTab == 2) {
            // Tab 2's lines are 20 px apart and centred around y 230: three lines sit at 200, 220
            // and 240.
            for (int i = 0; i < scrollLines.length; i++) {
                TextPanel.drawFontOutlinedText(scrollLines[i], 16512451, 5715467,
                        20 + 10, 230 - scrollLines.length * 10 + i * 20, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Skill icons sit 60 px apart; the highlighted one moves 3 px up and left, and a skill
            // whose value is 0 is drawn with variant 100.
            for (int i = 0; i < 3; i++) {
                width = 10 + i * 60 + 50 +
                        ((!onTabBar && selectedItem == i) ? -3 : 0);
                height = 201 + ((!onTabBar && selectedItem == i) ? -3 : 0);
                res.getImage((!onTabBar && selectedItem == i) ? -4 : 7);
                res.drawFrame(10 + i * 60 + 50,
                        201, Graphics.HCENTER | Graphics.VCENTER);
                if (selectedTab == 0) {
                    ResourceCache.get(2).getImage(GameScene.FIRST_ROLE_SKILL_ICONS[i], (byte)
                            ((GameScene.firstRoleSkills[i] == 0) ? 100 : -1));
                } else {
                    ResourceCache.get(2).getImage(GameScene.SECOND_ROLE_SKILL_ICONS[i], (byte)
                            ((GameScene.secondRoleSkills[i] == 0) ? 100 : -1));
                }
                ResourceCache.get(2).drawFrame(width,
                        height, Graphics.HCENTER | Graphics.VCENTER);

                if (!onTabBar && selectedItem == i) { /* 闪烁  */
                    res.getImage(8 + (MainCanvas.tickCount / 2 % 2));
                    res.drawFrame(width,
                            height, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        boolean scrolled = false;
        // Left and right switch tabs while on the tab bar and skills otherwise, wrapping among 3;
        // down leaves the bar at skill 0, and up returns to it.
        switch (GameCanvas.previousKey) {
            case -4:
            case 54:
                if (onTabBar) {
                    selectedTab = GameCanvas.wrapIncrement(selectedTab, 3, false);
                } else {
                    selectedItem =
                            GameCanvas.wrapIncrement(selectedItem, 3, false);
                    scrolled = true;
                }
                break;
            case -3:
            case 52:
                if (onTabBar) {
                    selectedTab = GameCanvas.wrapDecrement(selectedTab, 3, false);
                } else {
                    selectedItem =
                            GameCanvas.wrapDecrement(selectedItem, 3, false);
                    scrolled = true;
                }
                break;
            case -2:
            case 56:
                if (onTabBar) {
                    onTabBar = false;
                    selectedItem = 0;
                    scrolled = true;
                }
                break;
            case -1:   /*   ↑键   */
            case 50:
                onTabBar = true;
                break;
            default:
                // Codes from 1000 pick a tab and from 2000 a skill; each reloads the description
                // right away, because the scrolled flag is not set on this path.
                if (GameCanvas.inRange(GameCanvas.previousKey, 1000,
                        1000 + 10)) {
                    if (selectedTab != GameCanvas.previousKey - 1000) {
                        selectedTab = GameCanvas.previousKey - 1000;
                        if (selectedTab < 2) {
                            setScrollText(textLines.getLine(selectedTab * 3 + selectedItem), 180);
                        }
                    }
                }
                if (GameCanvas.inRange(GameCanvas.previousKey, 2000,
                        2000 + 10)) {
                    if (selectedItem != GameCanvas.previousKey - 2000) {
                        selectedItem = GameCanvas.previousKey - 2000;
                        if (selectedTab < 2) {
                            setScrollText(textLines.getLine(selectedTab * 3 + selectedItem), 180);
                        }
                    }
                }
                break;
        }
        if (!scrolled || selectedTab >= 2) {
            return;
        }
        setScrollText(textLines.getLine(selectedTab * 3 + selectedItem), 180);   /*    键盘切换说明语    */
    }

    /**
     * Loads the selected item's text: each line is split on "|", part 0 is the name, part 1 the
     * description, and part 3 the price, which is parsed and cached in prices.
     */
    private void loadItemInfo(int w) {  /*    加载说明语     */
        textWidth = w;
        if (itemInfo == null) {
            itemInfo = new TextPanel();
            try {
                itemInfo.loadText(
                        MainCanvas.rawResources.openFrameStream(15));
            } catch (Exception e) {
                e.printStackTrace();
            }
            prices = new int[itemInfo.getLineCount()];
        }
        TextPanel t_panel = new TextPanel();
        t_panel.setText(itemInfo.getLine(selectedShopIndex));
        t_panel.setWrappedText(100000000, "|");
        String[] lines = TextPanel.splitLines(t_panel.getLine(1), null, w, true);
        // Layout is name plus ":", then the wrapped description lines, then the price text; a line
        // "A|B|C|30" gives "A:", the lines of B and "30", with a price of 30.
        infoLines = new String[lines.length + 2];
        infoLines[0] = t_panel.getLine(0) + ":";

        for (int i = 0; i < lines.length; i++) {
            infoLines[1 + i] = lines[i];
        }
        infoLines[lines.length + 1] = t_panel.getLine(3);
        prices[selectedShopIndex] = Integer.parseInt(t_panel.getLine(3));
        scrollOffset = 0;
        scrollTick = 0;
    }

    /**
     * Starts on item 0 with its text loaded, so prices[0] is known before the first purchase
     * check.
     */
    public final void initShop() {
        selectedShopIndex = 0;
        loadItemInfo(175);
    }


    /**
     * Shop page: in state 9 items are bought with coins, and in state 5 owned items can be used;
     * it draws the grid and item text and then handles input.
     */
    public final void drawShop(Graphics g) {
        if (host.state == 9) {
            drawFrame(7, false, true, false);
        } else {
            drawFrame(8, true, true, true);
        }
        if (shopMenu == null) {
            shopMenu = new PageGrid(2, 2, 4, this);
            shopMenu.setArea(20, 60, 200, 120);
            shopMenu.setVisibleRows(2);
            shopMenu.setSelected(0);
        }
        drawBox(25, 190, 190, 90);
        shopMenu.paint();
        int height = 60; //显示介绍文字
        int offsetY = 195;
        int offsetX = 34;
        if (infoLines != null) {
            int width = textWidth;
            int lineHeight = TextPanel.getLineHeight(true);
            // Only the description scrolls, so the name line and the price line are left out of
            // the height check.
            boolean canScroll = height < (infoLines.length - 2) * lineHeight;
            int idx = infoLines[0].indexOf("*5");
            // Outside state 9, a name containing "*5" after its first character is cut at that
            // marker.
            TextPanel.drawFontOutlinedText((host.state != 9 && idx > 0) ? infoLines[0].substring(0, idx) : infoLines[0],
                    16771584, 5715467, offsetX,
                    offsetY, Graphics.LEFT | Graphics.TOP);
            GameCanvas.graphics.setClip(offsetX, offsetY + TextPanel.getLineHeight(true), width,
                    height - TextPanel.getLineHeight(true));
            for (int i = 1; i < infoLines.length - 1; i++) {
                TextPanel.drawFontOutlinedText(infoLines[i], 16512451, 5715467,
                        offsetX, offsetY + TextPanel.getLineHeight(true) * (i) + scrollOffset, Graphics.LEFT | Graphics.TOP);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            if (host.state == 9) {
                ResourceCache.get(1).getImage(4);
                ResourceCache.get(1).drawFrame(width + offsetX - 21 - 50,
                        offsetY + lineHeight * 3, Graphics.LEFT | Graphics.TOP);
                TextPanel.drawFontOutlinedText(infoLines[infoLines.length - 1], 16512451, 10694145, width + offsetX - 48,
                        offsetY + lineHeight * 3 + 3, Graphics.LEFT | Graphics.TOP);
            }

            scrollTick++;
            if (canScroll && scrollTick >= 20) {
                scrollOffset--;
                if (scrollOffset < -((infoLines.length - 2) * TextPanel.getLineHeight(true))) {
                    scrollOffset = height;
                }
            }
        }

        if (host.state == 9) {
            ResourceCache.get(1).getImage(4);
            ResourceCache.get(1).drawFrame(20 + 100, 285, Graphics.TOP | Graphics.LEFT);
            TextPanel.drawFontOutlinedText("" + GameScene.score,
                    16512451, 10694145, 120 + 25, 285 + 3, Graphics.TOP | Graphics.LEFT);
        }
        // Input is handled only in MainCanvas state 7; the other states stop after drawing.
        if (MainCanvas.currentState != 7) {
            return;
        }
        if (host.state == 9) {
            TextPanel.drawShadowedText("购买金币", 0, 16777215, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (MenuDialog.isActive()) {
            if (MenuDialog.isConfirmed()) {
                MenuDialog.close();
                MenuDialog.clearResults();
                if (host.state == 5) {
                    useItem(selectedShopIndex);
                }
                // A purchase adds one of the item (item 1 also adds 5 ammo), takes away its price,
                // saves to slot 0, and names the item with its trailing ":" removed.
                if (host.state == 9) {
                    GameScene.flags[selectedShopIndex]++;
                    if (selectedShopIndex == 1) {
                        GameScene.ammo += 5;
                    }
                    GameScene.setScore(GameScene.score - prices[selectedShopIndex]);
                    GameState.saveState(0);
                    MenuDialog.showMessage("购买成功," +
                            "已获得" + "“" + infoLines[0].substring(0, infoLines[0].length() - 1) + "”" + "!", -1);
                }
            }
            if (MenuDialog.isCancelled()) {
                MenuDialog.close();
                MenuDialog.clearResults();
            }
            return;
        }
        boolean move = false;
        switch (GameCanvas.previousKey) {
            case -7:
                host.requestState(1);
                break;
            case -6:  //购买金币
                if (host.state == 9) {
                    System.out.println("购买金币");
                    MainCanvas.billing.buyItem(1);
                }
                break;
            case -5:
            case 53:
                if (host.state == 5) {
                    confirmUse(selectedShopIndex);
                } else if (host.state == 9) {
                    confirmPurchase(selectedShopIndex);
                }
                break;
            // Left and right move one index and can cross into the other row (3 to 4); up and down
            // move by 4 only if the result stays within 0 to 7, and the clamps below catch the
            // rest.
            case -4:
            case 54:
                selectedShopIndex++;
                move = true;
                break;
            case -3:
            case 52:
                selectedShopIndex--;
                move = true;
                break;
            case -2:
            case 56:
                if ((selectedShopIndex + 4) <= 7) {
                    selectedShopIndex = selectedShopIndex + 4;
                    move = true;
                }
                break;
            case -1:
            case 50:
                if ((selectedShopIndex - 4) >= 0) {
                    selectedShopIndex = selectedShopIndex - 4;
                    move = true;
                }
                break;
            default:
                // The first tap on a cell selects it, and a second tap on the same cell starts its
                // use or purchase.
                if (GameCanvas.inRange(GameCanvas.previousKey, 1000, 1000 + 50)) {
                    if (selectedShopIndex != GameCanvas.previousKey - 1000) {
                        move = true;
                        selectedShopIndex = GameCanvas.previousKey - 1000;
                    } else {
                        if (host.state == 5) {
                            confirmUse(selectedShopIndex);
                        } else if (host.state == 9) {
                            confirmPurchase(selectedShopIndex);
                        }
                    }
                }
                break;
        }
        if (selectedShopIndex > 7) {
            selectedShopIndex = 7;
        }
        if (selectedShopIndex < 0) {
            selectedShopIndex = 0;
        }
        // The text is reloaded only when the selection moved, so the scroll position is kept
        // otherwise.
        if (!move) {
            return;
        }
        loadItemInfo(175);
    }


    /**
     * Items 0 and 1 can be bought again and again; any other item is refused once owned, and the
     * player's score must cover the cached price.
     */
    private void confirmPurchase(int t) {
        if (t > 1 && GameScene.flags[t] > 0) {
            MenuDialog.showMessage("已拥有此物品，无需购买！", -1);
            return;
        }
        if (GameScene.score < prices[t]) {
            MenuDialog.showMessage("金钱不足！无法购买", -1);
            return;
        }
        MenuDialog.showConfirm("确认购买？", "是", "否");
    }

    /**
     * Only item 4 asks for confirmation, and only while at least one is owned.
     */
    private static void confirmUse(int t) {
        if (GameScene.flags[t] <= 0) {
            return;
        }
        if (t == 4) {
            MenuDialog.showConfirm("确认使用“瞬间返回徽章”返回选关地图？当前关卡进度将会丢失！", "是", "否");
        }
    }


    /**
     * Item 0 sets the collected count to 3 for the next player card; item 4 uses one badge and
     * moves the scene to state 11.
     */
    private void useItem(int t) {   /*  使用选中的物品  */
        switch (t) {
            case 0:
                GameScene.collected = 3;
                GameScene.flags[0]--;
                break;
            case 4:
                GameScene.flags[4]--;
                host.requestState(11);
                break;
        }
    }

    /**
     * Draws a bar of the given width: frame 14 caps at both ends (the right one mirrored) with 29
     * px middle pieces between them.
     */
    private static void drawBar(int x, int y, int width) {
        Resource res = ResourceCache.get(1);
        res.getImage(14);
        res.drawFrame(x, y, Graphics.LEFT | Graphics.TOP);
        res.drawFrameClip(x + width, y, Graphics.RIGHT | Graphics.TOP, 2);

        // Piece count is (width - 26) / 29 + 1, and the last piece is moved back so it ends 13 px
        // before the right edge: width 120 gives pieces at 13, 42, 71 and 78.
        int middleCount = (width - 26) / 29;
        if (middleCount >= 0) {
            middleCount++;
        }
        res.getImage(13);
        // A single piece is centred rather than placed from the left.
        if (middleCount == 1) {
            res.drawFrame(x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
        } else {
            for (int i = 0; i < middleCount; i++) {
                int step = x + i * 29 + 13;
                if (step > x + width - 13 - 29) {
                    step = x + width - 13 - 29;
                }
                res.drawFrame(step, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a panel by passing image 12 with a fixed colour and the value 100 to
     * MenuDialog.drawFrame.
     */
    public static void drawBox(int x, int y, int width, int height) {
        Resource res = ResourceCache.get(1);
        res.getImage(12);
        MenuDialog.drawFrame(
                GameCanvas.graphics, res.currentImage,
                9391884, 100, x, y, width, height
        );
    }

    /**
     * Draws a framed panel: frame 5's left half is the corner tile and its right half the edge
     * tile, each vertLen px square.
     */
    public static void drawBorder(int x, int y, int w, int h) {
        Resource res = ResourceCache.get(1);
        res.getImage(5);

        int vertLen = res.getFrameWidth(5) / 2;
        GameCanvas.graphics.setColor(16238981);
        // The fill leaves vertLen px at the top and bottom for the edge tiles.
        GameCanvas.graphics.fillRect(x, y + vertLen, w, h - (vertLen << 1));


        // Edge tiles start one tile in from the left; the last ones are pushed back to stop a tile
        // before the right corner, and the bottom row is drawn with transform 3.
        for (int i = 0; i < w / vertLen; i++) {
            int step = x + i * vertLen + vertLen;

            if (step > x + w - (vertLen << 1)) {
                step = x + w - (vertLen << 1);
            }
            ImageDrawer.drawAnchored(res.currentImage, step, y,
                    vertLen, 0, vertLen, vertLen, Graphics.TOP | Graphics.LEFT);
            ImageDrawer.drawClipped(res.currentImage, step, y + h - vertLen,
                    vertLen, 0, vertLen, vertLen, 0, 3);
        }

        // Three 1 px lines of different colours on each side form the vertical edges between the
        // corners.
        GameCanvas.graphics.setColor(7094319);
        GameCanvas.graphics.drawLine(x, y + vertLen, x, y - vertLen + h);
        GameCanvas.graphics.drawLine(x + w - 1, y + vertLen, x + w - 1, y - vertLen + h);
        GameCanvas.graphics.setColor(12615514);
        GameCanvas.graphics.drawLine(x + 1, y + vertLen, x + 1, y - vertLen + h);
        GameCanvas.graphics.drawLine(x + w - 2, y + vertLen, x + w - 2, y - vertLen + h);
        GameCanvas.graphics.setColor(13997928);
        GameCanvas.graphics.drawLine(x + 2, y + vertLen, x + 2, y - vertLen + h);
        GameCanvas.graphics.drawLine(x + w - 3, y + vertLen, x + w - 3, y - vertLen + h);

        // The same corner tile is drawn at all four corners with transforms 0, 2, 3 and 1.
        ImageDrawer.drawAnchored(res.currentImage,
                x, y,
                0, 0, vertLen, vertLen,
                Graphics.TOP | Graphics.LEFT);
        ImageDrawer.drawClipped(res.currentImage,
                x + w - vertLen, y,
                0, 0, vertLen, vertLen,
                0, 2);
        ImageDrawer.drawClipped(res.currentImage,
                x + w - vertLen, y + h - vertLen,
                0, 0, vertLen, vertLen,
                0, 3);
        ImageDrawer.drawClipped(res.currentImage,
                x, y + h - vertLen,
                0, 0, vertLen, vertLen,
                0, 1);

        // Frames -1 to -3 add decorations at the top-left, bottom-right and bottom-left corners.
        res.getImage(-1);
        res.drawFrame(x, y, Graphics.TOP | Graphics.LEFT);
        res.getImage(-2);
        res.drawFrame(x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        res.getImage(-3);
        res.drawFrame(x, y + h, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Paints every grid in menus; each one calls back into drawCell for its cells.
     */
    public final void paintMenus() {
        if (menus == null) {
            return;
        }
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].paint();
            }
        }
    }

    /**
     * Draws the text at (130, 295): four 1 px offset copies in the outline colour, the fill on
     * top, then the highlight colour clipped to the half font height above y 295.
     */
    public static void drawOutlinedLabel(String text, int x, int y, int width, int outline, int fill, int highlight) {
        GameCanvas.graphics.setColor(outline);
        TextPanel.drawStringEx(text,
                129, 295, Graphics.LEFT | Graphics.BOTTOM, true);
        TextPanel.drawStringEx(text,
                131, 295, Graphics.LEFT | Graphics.BOTTOM, true);
        TextPanel.drawStringEx(text,
                130, 294, Graphics.LEFT | Graphics.BOTTOM, true);
        TextPanel.drawStringEx(text,
                130, 296, Graphics.LEFT | Graphics.BOTTOM, true);
        GameCanvas.graphics.setColor(fill);
        TextPanel.drawStringEx(text,
                130, 295, Graphics.LEFT | Graphics.BOTTOM, true);
        GameCanvas.graphics.setClip(0, 295 - GameCanvas.fontHeight / 2, 240, GameCanvas.fontHeight / 2);
        GameCanvas.graphics.setColor(highlight);
        TextPanel.drawStringEx(text,
                130, 295, Graphics.LEFT | Graphics.BOTTOM, true);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }
}
