package app.game.creature;

import app.resource.Resource;
import app.sprite.anim.SimpleSequence;
import game.GameScene;
import game.Rect;

/**
 * 地图物件: 道具, 出口门 (14), 钓到的金币; 以及过关/对战横幅与拾取特效
 */
public final class BattleRole extends Role {

    /** 动画表中的特效 (速率 777): 过关横幅, 拾取闪光, 结果横幅 (模式 1 胜 2 负 3 重来 4 开始) */
    static final int CLEAR_SEQUENCE = 19;
    private static final int SPARKLE_SEQUENCE = 16;
    private static final int RESULT_SEQUENCE = 20;
    /** 道具图片所在的精灵图层, 图片编号 = 道具类型 */
    private static final int ITEM_LAYER = 1;

    /** 拾取闪光 (画在道具飞到的位置) */
    public static SimpleSequence sparkleSprite;
    public static int sparkleX;
    public static int sparkleY;
    /** 脚本特效 */
    public static SimpleSequence hitSprite;
    public static int overlayX;
    public static int overlayY;
    /** 结果横幅 */
    public static int mode;
    public static SimpleSequence overlay;

    private int type;
    private boolean hidden;
    private boolean moving;
    private int moveCount;
    private int startX;
    private int startY;
    private int moveX;
    private int moveY;
    private int targetX;
    private int targetY;

    // 类型 100 以上的道具在地图清关后才出现
    public BattleRole(int type, int x, int y) {
        // Types 100 and up start hidden, and the remainder is the real type. For example, 105 is a
        // hidden item of type 5.
        this.hidden = type >= 100;
        this.type = type % 100;
        this.posX = x;
        this.posY = y;
        Resource r = this.getData(ITEM_LAYER);
        int w = r.getFrameWidth(this.type);
        int h = r.getFrameHeight(this.type);
        this.bounds = new Rect(x - w / 2, y - h / 2, w, h);
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    // 出口门不能拾取
    public final boolean isSelectable() {
        return this.type != 14;
    }

    // 从屏幕坐标 (x, y) 飞向界面上方: 金币飞向金钱, 其它飞向生命栏
    public final void beginMove(int x, int y) {
        this.moving = true;
        this.moveCount = 0;
        this.startX = this.moveX = x;
        this.startY = this.moveY = y;
        // A coin (type 0) flies to (200, 18); every other type flies to (80, 14).
        this.targetX = this.type == 0 ? 200 : 80;
        this.targetY = this.type == 0 ? 18 : 14;
    }

    public final void updateMove() {
        // After the tenth step the item stays on its target, and moving stays true.
        if (!this.moving || this.moveCount >= 10) {
            return;
        }
        this.moveCount++;
        // Linear path over 10 steps, multiplying before dividing so precision is kept. From 40 to
        // 200, step 5 gives 40 + 160 * 5 / 10 = 120, and step 10 lands exactly on 200.
        this.moveX = this.startX + (this.targetX - this.startX) * this.moveCount / 10;
        this.moveY = this.startY + (this.targetY - this.startY) * this.moveCount / 10;
    }

    public final boolean isMoving() {
        return this.moving;
    }

    public final int getMoveCount() {
        return this.moveCount;
    }

    // 道具生效, 并在到达处播放闪光
    public final void performAction() {
        switch (this.type) {
            case 0:
                GameScene.setScore(GameScene.score + 10);
                break;
            case 1:
                GameScene.hearts += 2;
                break;
            case 2:
                GameScene.maxHearts += 2;
                GameScene.hearts = GameScene.maxHearts;
                break;
            case 3:
                GameScene.maxEnergy += 10;
                GameScene.energy = GameScene.maxEnergy;
                break;
            case 4:
                GameScene.ammo += 5;
                break;
            case 5:
                GameScene.menu.addStone();
                break;
            case 6:
                GameScene.firstRoleSkills[1] = 1;
                break;
            case 7:
                GameScene.firstRoleSkills[2] = 1;
                break;
            case 8:
                GameScene.secondRoleSkills[2] = 1;
                break;
            case 9:
                GameScene.secondRoleSkills[1] = 1;
                break;
        }
        // Runs for every type, including types with no case above.
        GameScene.clampStats();
        // The animation table may not exist yet; loadTables returns at once when it does.
        loadTables();
        sparkleSprite = sequenceLoader.create(SPARKLE_SEQUENCE, 777);
        sparkleSprite.reset();
        // The sparkle is placed at the flight target, not at the item's map position.
        sparkleX = this.targetX;
        sparkleY = this.targetY;
    }

    public final void draw(int dx, int dy, boolean advance) {
        Resource r = this.getData(ITEM_LAYER);
        r.getImage(this.type);
        if (this.moving) {
            // A flying item already uses screen coordinates, so the camera offset is not
            // subtracted.
            r.drawFrame(this.moveX, this.moveY, 3);
        } else {
            r.drawFrame(this.posX - dx, this.posY - dy, 3);
        }
    }

    // 结果横幅: 1 胜利, 2 失败, 3 重新开始, 4 对战开始
    public static void setResultType(int m) {
        mode = m;
        loadTables();
        // Mode m picks sequence 20 + m - 1, so modes 1..4 use 20..23. Other modes give other
        // sequence numbers.
        overlay = sequenceLoader.create(RESULT_SEQUENCE + m - 1, 777);
        overlay.reset();
    }

    // 画结果横幅, 播放完毕 (或没有横幅) 时返回 true
    public static boolean drawResult() {
        if (overlay == null) {
            return true;
        }
        // The last frame is drawn once before true is returned.
        overlay.draw(120, 160, 20, 0, -1);
        if (overlay.isFinished()) {
            return true;
        }
        overlay.advance();
        return false;
    }
}
