package app.game.creature;

import app.resource.Resource;
import app.sprite.anim.FrameCache;
import app.sprite.anim.SequenceTable;
import app.sprite.anim.SimpleSequence;
import app.sprite.source.FrameSource;
import app.text.TextPanel;
import game.MainCanvas;
import game.Rect;

/**
 * 角色基类: 位置, 碰撞框, 朝向, 动作, 速度; 共用的精灵数据表与动画池
 */
public class Role implements FrameSource {

    /** 每种角色的数据行 (动作动画偏移, 生命, 伤害, 行为...) */
    public static int[][] stats;
    /** 角色动画编号基数 / 帧编号基数 */
    public static int[] roleIdBase;
    public static int[] spriteIdBase;
    /** 共用的动画表 */
    public static SequenceTable sequenceLoader;
    /** 角色界面的三个伙伴头像 */
    public static SimpleSequence leftCompanion;
    public static SimpleSequence middleCompanion;
    public static SimpleSequence rightCompanion;

    private static Resource[] layers;
    private static SimpleSequence clearSprite;

    public int posX;
    public int posY;
    public Rect bounds;
    public int hitboxWidth;
    public int hitboxHeight;
    public int bodyWidth;
    public int bodyHeight;
    /** 绘制朝向 1 左 2 右 */
    public int state;
    /** 移动方向 0 无 1 左 2 右 */
    public int facing;
    public int actionType;
    public int velocityX;
    /** 纵向速度 */
    public int velocityY;
    /** 是否站在地面上 */
    private boolean onGround;
    /** 行走速度 (像素/帧) */
    public int walkSpeed;
    public int baseSpeed;
    private int speed;

    // 加载数组: 文本 9 = 角色数据行, 文本 10 = 编号基数与甲虫对战表
    public static void loadTables() {
        // Loaded only once, so every user may call loadTables first. The guard tests stats, which
        // is assigned before the rest, so everything below must be filled in that same call.
        if (stats != null) {
            return;
        }
        TextPanel table = new TextPanel();
        try {
            table.loadText(MainCanvas.rawResources.openFrameStream(9));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stats = new int[table.getLineCount() - 1][];
        for (int i = 1; i < table.getLineCount(); i++) {
            stats[i - 1] = parseRow(table.getLine(i));
        }
        try {
            table.loadText(MainCanvas.rawResources.openFrameStream(10));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        roleIdBase = parseRow(table.getLine(1));
        spriteIdBase = parseRow(table.getLine(2));
        Enemy.costs = parseRow(table.getLine(3));
        Enemy.damages = parseRow(table.getLine(4));
        Enemy.skillLevels = parseRow(table.getLine(5));
        sequenceLoader = new SequenceTable("spriteseq", new FrameCache(new Role(), "spriteframe", 0));
    }

    // 一行 "a|b|c" 转为整数数组, 空字段为 -1
    private static int[] parseRow(String line) {
        TextPanel row = new TextPanel();
        row.setText(line);
        row.setWrappedText(10000, "|");
        int[] values = new int[row.getLineCount()];
        for (int j = 0; j < values.length; j++) {
            // An empty field becomes -1; other fields are trimmed and parsed, and a non-numeric
            // field throws NumberFormatException. For example, "3||12" gives {3, -1, 12}.
            values[j] = row.getLine(j).equals("") ? -1 : Integer.parseInt(row.getLine(j).trim());
        }
        return values;
    }

    // 精灵图层 n 的图片库
    public Resource getData(int i) {
        if (layers == null) {
            // There is room for layers 0 to 15. Each layer is loaded on first use and kept
            // afterwards.
            layers = new Resource[16];
        }
        if (layers[i] == null) {
            layers[i] = Resource.loadResource("sprite" + i, -1);
        }
        return layers[i];
    }

    // 换地图时释放图层已解码的图片
    public static void releaseRoleImages() {
        if (layers == null) {
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                // The Resource objects are kept and only reset, so later getData calls reuse them.
                layers[i].reset();
            }
        }
    }

    // 过关标题: frame 0 播放进场动画, 结束时返回 true; frame 1 停在最后一帧
    public static boolean drawStageClear(int frame, int tick) {
        loadTables();
        // A new sequence is created only when none exists or on tick 0 of frame 0. Any other call
        // continues the current one.
        if (clearSprite == null || (frame == 0 && tick == 0)) {
            clearSprite = sequenceLoader.create(BattleRole.CLEAR_SEQUENCE, 777);
            clearSprite.reset();
        }
        clearSprite.draw(120, 160, 20, 0, -1);
        if (clearSprite.isFinished()) {
            return true;
        }
        clearSprite.advance();
        return false;
    }

    // 角色界面: 三个伙伴 (多啦, 大雄, 大助) 的站立动画
    public static void updateCompanions() {
        loadTables();
        if (leftCompanion == null) {
            // All three use the base from index 0 of roleIdBase and spriteIdBase. Their sequence
            // is that base plus column 0 of stats rows 0, 1 and 29.
            leftCompanion = sequenceLoader.create(roleIdBase[0] + stats[0][0], spriteIdBase[0]);
            middleCompanion = sequenceLoader.create(roleIdBase[0] + stats[1][0], spriteIdBase[0]);
            rightCompanion = sequenceLoader.create(roleIdBase[0] + stats[29][0], spriteIdBase[0]);
        }
    }

    public final void initHitbox(int w, int h) {
        this.hitboxWidth = w;
        this.hitboxHeight = h;
        // The body is half the hitbox width. The box is centred on posX with its bottom edge at
        // posY: w 20, h 30 at (100, 200) gives (90, 170, 20, 30).
        this.bodyWidth = w / 2;
        this.bodyHeight = h;
        this.bounds = new Rect(this.posX - w / 2, this.posY - h, w, h);
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int s) {
        this.state = s;
    }

    public final boolean isState(int s) {
        return this.state == s;
    }

    public final int getFacing() {
        return this.facing;
    }

    public final void setFacing(int f) {
        this.facing = f;
    }

    public final boolean isFacing(int f) {
        return this.facing == f;
    }

    public final int getActionType() {
        return this.actionType;
    }

    public final boolean isActionType(int a) {
        return this.actionType == a;
    }

    public void setActionType(int a) {
        this.actionType = a;
    }

    public final int getVelocityX() {
        return this.velocityX;
    }

    public final void setVelocityX(int v) {
        this.velocityX = v;
    }

    public final int getVelocityY() {
        return this.velocityY;
    }

    public final void setVelocityY(int v) {
        this.velocityY = v;
    }

    public final boolean isOnGround() {
        return this.onGround;
    }

    public final void setOnGround(boolean b) {
        this.onGround = b;
    }

    public final void setWalkSpeed(int n) {
        this.walkSpeed = n;
    }

    public int getWalkSpeed() {
        return this.walkSpeed;
    }

    public final void setSpeed(int s) {
        this.speed = s;
    }
}
