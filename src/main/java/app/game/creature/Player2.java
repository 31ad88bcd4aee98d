/*
 * Drives the playable character: its form (kind) and character (action) choose a sprite row, and
 * update moves it by its velocity, places its hitbox for the form, runs attack and charge actions
 * and refills GameScene energy. Damage, hearts, ammo and energy live in GameScene and are read and
 * changed here. Projectiles use static parallel slot arrays shared by all instances: spawnEffect
 * fills a slot, updateEffects ends it on a map hit, on leaving the physics bounds or on age,
 * finishEffect switches it to an end animation, tickEffects moves it and frees the slot once that
 * ends, and draw renders each stage.
 */
package app.game.creature;

import app.game.physics.SpritePhysics;
import app.resource.Resource;
import app.sprite.anim.SimpleSequence;
import app.text.GameCanvas;
import app.text.SoundManager;
import game.GameScene;
import game.Rect;
import game.ResourceCache;

public final class Player2 extends Role {

    /**
     * Form: 1 uses the single altSprite, 2 adds attackBox, 3 and 4 get larger bounds, double walk
     * speed and no double jump.
     */
    private int kind;
    /**
     * Cleared whenever action 6 starts; otherwise changed only through setLives.
     */
    private int lives;
    /**
     * Counts consecutive entries into action 6; a second jump straight after a jump starts the
     * effect sprite, and actions 0 and 1 reset it.
     */
    private int jumpCount = 0;

    private byte action;                           // 动作标识
    private int previousActionType;                     // 上一次的动作状态

    // 攻击框（骑乘形态）
    public Rect attackBox;

    // 蓄力计时/受击闪烁计时
    private int chargeTime = 0;
    private int blinkTimer = 0;

    // 精灵集合
    private SimpleSequence[] sprites;
    /**
     * Lazily created and reused for every action while kind is 1.
     */
    private SimpleSequence altSprite;

    // 特殊效果
    private SimpleSequence bodySprite;
    private SimpleSequence effectSprite;
    private int effectX;
    private int effectY;
    /**
     * Shared burst sequence, created on the first hit and restarted on each later one.
     */
    public static SimpleSequence dustSprite;

    // 投射物
    public static Rect[] effectBoxes;
    /**
     * Parallel per-slot arrays indexed like effectBoxes; a null box marks a free slot.
     */
    public static int[] effectTypes;
    private static int[] effectMotionY;
    private static int[] effectAge;
    private static int[] effectEndType;
    public static boolean[] effectDone;
    public static boolean[] effectFacingRight;
    /**
     * Occupied slots; incremented by spawnEffect and decremented by tickEffects when a slot is
     * freed.
     */
    public static int effectCount = 0;
    private static Projectile[] effectProjectiles;

    // 上一帧位置
    private int prevY;
    private int prevX;

    public Player2() {
        this.previousActionType = -1;
        this.chargeTime = 0;
        this.blinkTimer = 0;
        this.prevY = 0;
        this.prevX  = 0;
        this.setWalkSpeed(10);
        // Runs before loadSprites, so getSprite returns null here and the frame reset is skipped.
        this.setActionType(0);
        this.loadSprites();
        this.initHitbox(20 , 40);
    }

    public final byte getAction() {
        return this.action;
    }

    public final void playAnimation() {
        if (this.bodySprite == null) {
            // Created once and restarted by reset; draw shows it over the body until it finishes.
            this.bodySprite = sequenceLoader.create(roleIdBase[0], spriteIdBase[0]);
        }

        this.bodySprite.reset();
    }

    private void loadSprites() {
        loadTables();                              /* 加载数组 */
        this.sprites = new SimpleSequence[9];
        // Kinds 4, 3 and 2 use fixed rows 26, 28 and 36; other kinds use the action value as the
        // row.
        int r = this.kind == 4 ? 26 : this.kind  == 3 ? 28 : this.kind == 2 ? 36 : this.action;

        System.out.println(" dateid 动作 ID=" + r);
        for(int i = 0 ; i < 9; ++i) {
            this.sprites[i] = sequenceLoader.get(roleIdBase[0] + stats[r][i], spriteIdBase[0]);
        }
    }

    public final void setActionType(int num) {
        // Saved before the change so update can resume a jump after an aerial attack.
        this.previousActionType = this.actionType;
        super.setActionType(num);
        if (num == 6) {
            ++this.jumpCount;
            // Only a second jump that directly follows a jump starts the effect, anchored at the
            // current position.
            if (this.jumpCount == 2 && this.previousActionType == 6) {
                if (this.effectSprite == null) {
                    this.effectSprite = sequenceLoader.create(14, 777);
                }
                this.effectSprite.reset();
                this.effectX = this.posX;
                this.effectY = this.posY;
            }
        } else if (num == 0 || num == 1) {
            this.jumpCount = 0;
        }
        switch (this.actionType) {
            case 0:
            case 7:
                setSpeed(0);
                setVelocityX(0);
                setVelocityY(0);
                break;
            case 5:
                setOnGround(false);
                // Knockback: horizontal 10 in state 1, else -10, and upward -12 while hearts
                // remain or -20 when none are left.
                setVelocityX(this.isState(1) ? 10 : -10);
                setVelocityY(GameScene.hearts > 0 ? -12 : -20);
                break;
            case 6:
                this.setOnGround(false);
                this.lives = 0;
                break;
            case 8:
                this.chargeTime = 0;
                break;
        }
        // Restarts the chosen sequence; null before sprites are loaded.
        if (this.getSprite() != null) {
            this.getSprite().currentFrame = 0;
        }
    }


    public final void useSkill(int n) {
        int charge = this.getCost();
        // Does nothing if energy is below the cost; otherwise the cost is paid even when the
        // action matches no case.
        if (GameScene.energy < charge) {
            return;
        }
        this.getSprite();

        switch (this.action) {
            case 0:
                this.setActionType(3);
                break;
            case 1:
                // Character 1 maps key code 55 to charge (8), 57 to action 4 and others to action
                // 3.
                this.setActionType(n == 55 ? 8 : (n == 57 ? 4 : 3));
                break;
        }
        GameScene.energy -= charge;
    }

    private int getCost() {
        // Only character 1 pays 20 energy per skill; the rest pay nothing.
        return this.action == 1 ? 20 : 0;
    }

    public final void takeDamage(int amount, int dir) {
        // While blinking the player ignores hits, so one hit buys 25 frames of blinking before the
        // next.
        if (this.blinkTimer > 0) {
            return;
        }
        if (dustSprite == null) {
            dustSprite = sequenceLoader.create(18, 777);
        }
        dustSprite.reset();
        // Armor halves with integer division: 5 becomes 2.
        amount = GameScene.hasArmor() ? amount / 2 : amount;
        GameScene.hearts -= amount;
        if (GameScene.hearts < 0) {
            GameScene.hearts = 0;
        }
        this.blinkTimer = 25;
        if (this.isActionType(7)) {
            this.setPosX(this.posX + (this.isState(1) ? 24 : -24));
        } else {
            // Kind 1 always takes state 2; other kinds take state 1 when dir is 2, else state 2.
            this.setState(this.kind == 1 ? 2 : (dir == 2 ? 1 : 2));
        }
        // Knockback (action 5) is skipped when flags[6] is set, though damage and blinking still
        // apply.
        if (GameScene.flags[6] == 0) {
            this.setActionType(5);
        }
        SoundManager.playEffect(GameScene.hearts > 0 ? 17 : 18);
    }

    // 生成投射物，同一时间最多存在一个
    private static void spawnEffect(int kindid, int x, int y, boolean facing) {
        if (effectCount >= 1) {
            return;
        }
        if (effectProjectiles == null) {
            effectProjectiles = new Projectile[1];
        }
        if (effectBoxes == null) {
            effectBoxes = new Rect[1];
            effectTypes = new int[1];
            effectFacingRight = new boolean[1];
            effectMotionY = new int[1];
            effectAge = new int[1];
            effectDone = new boolean[1];
            effectEndType = new int[1];
        }
        // Kind 0 uses up one ammo and starts with vertical speed -10; kind 1 keeps its starting y
        // in effectMotionY as the base line for its wave.
        if (kindid == 0) {
            effectBoxes[effectCount] = new Rect(x - 4, y - 4, 9, 9);
            effectTypes[effectCount] = kindid;
            effectFacingRight[effectCount] = facing;
            effectMotionY[effectCount] = -10;
            --GameScene.ammo;
        }
        effectAge[effectCount] = 0;
        if (kindid == 1) {
            effectBoxes[effectCount] = new Rect(x - 7, y - 10, 15, 17);
            effectTypes[effectCount] = kindid;
            effectFacingRight[effectCount] = facing;
            effectMotionY[effectCount] = effectBoxes[effectCount].y;
            effectAge[effectCount] = 0;

        }
        if (kindid == 101) {
            effectBoxes[effectCount] = new Rect(x - 11, y - 10, 23, 20);
            effectTypes[effectCount] = kindid;
            effectFacingRight[effectCount] = facing;
            effectMotionY[effectCount] = 0;
            effectAge[effectCount] = 0;
        }
        effectDone[effectCount] = false;
        ++effectCount;
    }

    public final void draw(int dx, int dy, boolean advance) {
        int transform = this.isState(2) ? 0 : 2;
        if (this.getSprite() != null){

            // Jump frames for non-zero characters follow velocity: frame 0 while rising or still,
            // frame 1 while falling.
            if (this.actionType == 6 && this.action != 0) {
                this.getSprite().currentFrame = this.getVelocityY() <= 0 ? 0 : 1;
            }
            // blinkTimer counts down here, so the blink period is measured in draw calls.
            if (this.blinkTimer > 0) {
                this.blinkTimer--;
            }
            // 蓄力完成后绘制蓄力条
            if (this.actionType == 8 && this.getSprite().currentFrame == this.getSprite().frameCount() - 1) {
                // chargeTime * 20 / 20 equals chargeTime, so the bar grows one pixel per tick up
                // to 20; with chargeTime 8 the line runs 13 + 8 = 21 pixels below lineTop.
                int barLength = chargeTime < 20 ? chargeTime * 20 / 20 : 20;
                int screenX = this.getPosX() - dx;
                int offsetX = this.isState(2) ? 27 : -27;
                int lineTop = this.getPosY() - dy - 31;
                int lineBottom = this.getPosY() - dy - 31 + 13 + barLength;
                int lineX = screenX + offsetX;
                GameCanvas.graphics.setColor(11448544);
                GameCanvas.graphics.drawLine(lineX, lineTop, lineX, lineBottom);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(lineX - 1, lineTop, lineX - 1, lineBottom);
                GameCanvas.graphics.drawLine(lineX + 1, lineTop, lineX + 1, lineBottom);
                Resource r = this.getData(0);
                r.getImage(18);
                if (this.chargeTime < 20) {
                    r.drawFrameClip(this.getPosX() - dx + (this.isState(2) ? 22 : -22),
                            this.getPosY() - dy - 20 + barLength, !this.isState(2) ? 24 : 20,
                            this.isState(2) ? 0 : 2);
                }
            }
            // Odd blink values hide the body to make it flicker, but knockback is always drawn.
            if (this.blinkTimer % 2 == 0 || this.actionType == 5) {
                this.getSprite().draw(this.getPosX() - dx, this.getPosY() - dy, 20, transform, -1);
            }

            if (this.actionType == 3 && this.action == 0 && this.getSprite().currentFrame == 1) {
                Resource r = this.getData(2);
                r.getImage(13);
                r.drawFrameClip(this.posX - dx, this.posY - 40 - dy, 33, this.isState(2) ? 0 : 2);
                r.getImage(14);
                r.drawFrame(this.isState(2) ? this.posX + 15 - dx : this.posX - 15 - dx,
                        this.posY - 40 - 14 - dy, 33);
            }
            // Action 7 advances only while one of keys -2, 50, 56 or -1 is held; actions 5 and 8
            // stop on their last frame; all others advance freely.
            if (advance && ((this.actionType == 7 && (GameScene.isKeyPressed(-2) || GameScene.isKeyPressed(50)
                    || GameScene.isKeyPressed(56) || GameScene.isKeyPressed(-1))) || this.actionType != 7)
                    && ((this.actionType == 8 && !this.getSprite().isFinished())
                    || (this.actionType == 5 && !this.getSprite().isFinished())
                    || (this.actionType != 5 && this.actionType != 8))) {
                this.getSprite().advance();
            }
            if (effectBoxes != null) {
                for (int i = 0; i < effectBoxes.length; ++i) {
                    if (effectBoxes[i] != null){
                        if (effectDone[i]) {
                            // End type 0 draws nothing; type 2 shows images 18 + age / 2 and type
                            // 1 shows 23 + age / 2, so their 5- and 3-tick ends cover images 18-20
                            // and 23-24.
                            if (effectEndType[i] != 0) {
                                Resource r = this.getData(2);
                                if (effectDone[i]) {
                                    if (effectEndType[i] == 2) {
                                        r.getImage(18 + effectAge[i] / 2);
                                    }
                                    if (effectEndType[i] == 1) {
                                        (r = this.getData(0)).getImage(23 + effectAge[i] / 2);
                                    }
                                }
                                if (r != null) {
                                    r.drawFrame(effectBoxes[i].x + effectBoxes[i].width / 2 - dx,
                                            effectBoxes[i].y + effectBoxes[i].height / 2 - dy, 3);
                                }
                            }
                        } else {
                            switch (effectTypes[i]) {
                                case 0: {
                                    Resource r2 = this.getData(2);
                                    // Kind 0 switches between images 16 and 17 every two ticks.
                                    r2.getImage(effectAge[i] / 2 % 2 == 0 ? 16 : 17);
                                    r2.drawFrame(effectBoxes[i].x + effectBoxes[i].width / 2 - dx,
                                            effectBoxes[i].y + effectBoxes[i].height / 2 - dy, 3);
                                    break;
                                }
                                case 1: {
                                    Resource r2 = this.getData(12);
                                    // Kind 1 grows through images 19, 20 and 21 at ages 0-1, 2-3
                                    // and 4 on, matching the box growth in tickEffects.
                                    r2.getImage(19 + (effectAge[i] < 2 ? 0 : effectAge[i] < 4 ? 1 : 2));
                                    r2.drawFrame(effectBoxes[i].x + effectBoxes[i].width / 2 - dx,
                                            effectBoxes[i].y + effectBoxes[i].height / 2 - dy, 3);
                                    break;
                                }
                                case 101: {
                                    Resource r2 = ResourceCache.get(2);
                                    r2.getImage(16);
                                    r2.drawFrameClip(effectBoxes[i].x + effectBoxes[i].width / 2 - dx,
                                            effectBoxes[i].y + effectBoxes[i].height / 2 - dy, 3,
                                            effectFacingRight[i] ? 0 : 2);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // The one-shot sequences are advanced on each draw until they finish, whatever the
            // advance flag says.
            if (this.bodySprite != null && !this.bodySprite.isFinished()) {
                this.bodySprite.draw(this.getPosX()  - dx, this.getPosY() - dy, 20, transform, -1);
                this.bodySprite.advance();
            }
            if (this.effectSprite != null && !this.effectSprite.isFinished()) {
                this.effectSprite.draw(this.effectX - dx, this.effectY - dy, 20, transform, -1);
                this.effectSprite.advance();
            }
        }
    }

    /**
     * Same as draw with advance set, so the body animation always steps.
     */
    public final void draw(int dx, int dy) {
        this.draw(dx, dy, true);
    }


    public static void updateEffects(SpritePhysics physics){
        if (effectBoxes == null) {
            return;
        }
        for (int i = 0; i < effectBoxes.length; ++i) {
            if (effectBoxes[i] != null && !effectDone[i]) {
                switch (effectTypes[i]) {
                    case 0:
                        // A shot ends with end type 2 when the map cell at its centre is not -1 or
                        // when its box no longer overlaps the physics bounds.
                        if (physics.map.getCellValue(physics.getColumn(effectBoxes[i].y + effectBoxes[i].height / 2),
                                physics.getRow(effectBoxes[i].x + effectBoxes[i].width / 2)) != -1 ||
                                !Rect.intersects(physics.bounds, effectBoxes[i])) {
                            finishEffect(i, 2);
                        }
                        break;
                    case 1:
                        if (physics.map.getCellValue(physics.getColumn(effectBoxes[i].y + effectBoxes[i].height / 2),
                                physics.getRow(effectBoxes[i].x + effectBoxes[i].width / 2)) != -1 ||
                                !Rect.intersects(physics.bounds, effectBoxes[i])) {
                            finishEffect(i, 2);
                        }
                        break;
                    case 101:
                        // Kind 101 ends after age 4 with end type 0, whose duration is 0, so
                        // tickEffects frees it on its next call.
                        if (effectAge[i] > 4) {
                            finishEffect(i, 0);
                            break;
                        }
                        if (physics.map.getCellValue(physics.getColumn(effectBoxes[i].y + effectBoxes[i].height / 2),
                                physics.getRow(effectBoxes[i].x + effectBoxes[i].width / 2)) != -1 ||
                                !Rect.intersects(physics.bounds, effectBoxes[i])) {
                            finishEffect(i, 2);
                        }
                        break;
                    default:
                        break;
                }
                // Age also grows in tickEffects, so a live shot ages once per call of each method.
                ++effectAge[i];
            }
        }
    }

    public static void tickEffects(){
        if (effectBoxes == null) {
            return;
        }
        for (int i = 0; i < effectBoxes.length; ++i) {
            if (effectBoxes[i] != null) {
                switch (effectTypes[i]) {
                    case 0:
                        if (effectDone[i]) {
                            // An ended slot is freed once its end animation has run effectDuration
                            // ticks.
                            if (effectAge[i] >= effectDuration(effectEndType[i])) {
                                effectBoxes[i] = null;
                                --effectCount;
                            }
                            break;
                        }
                        // Moves 12 a tick with gravity: vertical speed goes -10, -7, -4, -1, 2 and
                        // so on, capped at 15.
                        effectBoxes[i].x += effectFacingRight[i] ? 12 : -12;
                        effectBoxes[i].y += effectMotionY[i];
                        effectMotionY[i] += 3;
                        if (effectMotionY[i] > 15) {
                            effectMotionY[i] = 15;
                        }
                        break;
                    case 1:
                        if (effectDone[i]) {
                            if (effectAge[i] >= effectDuration(effectEndType[i])) {
                                effectBoxes[i] = null;
                                --effectCount;
                            }
                            break;
                        }
                        // At ages 2 and 4 the box widens and grows taller around its centre, and
                        // the base line rises 5 to match.
                        if (effectAge[i] == 2) {
                            effectBoxes[i].x -= 4;
                            effectBoxes[i].width = 24;
                            effectBoxes[i].y -= 5;
                            effectBoxes[i].height = 28;
                            effectMotionY[i] -= 5;
                        }
                        if (effectAge[i] == 4) {
                            effectBoxes[i].x -= 4;
                            effectBoxes[i].width = 32;
                            effectBoxes[i].y -= 5;
                            effectBoxes[i].height = 38;
                            effectMotionY[i] -= 5;
                        }
                        effectBoxes[i].x += (effectFacingRight[i] ? 10 : -10);
                        // y is recomputed each tick from the base line plus a cosine term scaled
                        // by 10 / 1024, not added to.
                        effectBoxes[i].y = effectMotionY[i] - GameCanvas.cos(effectAge[i] * 20 % 360) * 10 / 1024;
                        break;
                    case 101:
                        if (effectDone[i]) {
                            if (effectAge[i] >= effectDuration(effectEndType[i])) {
                                effectBoxes[i] = null;
                                --effectCount;
                            }
                            break;
                        }
                        effectBoxes[i].x += (effectFacingRight[i] ? 15 : -15);
                        break;
                }
                ++effectAge[i];
            }
        }
    }

    public static void clearEffects(){
        // Only the Projectile array is dropped; spawnEffect re-creates it on the next spawn.
        effectProjectiles = null;
    }

    public static void  finishEffect(int index , int type) {
        // Age restarts at zero so the end animation and effectDuration count from the moment the
        // shot ended.
        effectAge[index] = 0;
        effectDone[index] = true;
        effectEndType[index] = type;
    }

    public static int effectDuration(int id){
        // End type 1 lasts 3 ticks, type 2 lasts 5, and any other lasts 0.
        return id == 1 ? 3 : (id == 2 ? 5 : 0);
    }

    public final boolean isFullCharge() {
        return this.chargeTime > 30;
    }

    // 每帧更新位置、受击框与动作
    public final void update() {
        // Saved before moving so getPrevX and getPrevY report the last frame's position.
        this.prevY = this.posY;
        this.prevX = this.posX;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        switch (this.kind) {
            case 2:
                // Kinds 2 to 4 place bounds from their own size; kind 2 also moves attackBox,
                // which exists only after setKind(2).
                this.bounds.setPosition(this.posX - this.bounds.width / 2, this.posY - this.bounds.height);
                this.attackBox.setPosition(this.posX + (this.isState(2) ? 10 : -50), this.posY - 70);
                break;
            case 3:
            case 4:
                this.bounds.setPosition(this.posX - this.bounds.width / 2, this.posY - this.bounds.height);
                break;
            default:
                this.bounds.setPosition(this.posX - this.hitboxWidth / 2, this.posY - this.hitboxHeight);
                break;
        }
        switch (this.actionType) {
            case 3:
                // Attacking cancels this frame's movement, so the player stands still during the
                // swing.
                this.posX -= this.velocityX;
                this.posY -= this.velocityY;
                // Spawning on frame 1 at tick 0 fires once per attack; spawnEffect also ignores it
                // while a shot is live.
                if (this.action == 0 && this.getSprite().currentFrame == 1 && this.getSprite().getTick() == 0) {
                    spawnEffect(this.action, this.posX + (this.isState(2) ? -8 : 8), this.posY - 35, this.isState(2));
                }
                if (this.action == 1 && this.getSprite().currentFrame == 1 && this.getSprite().getTick() == 0) {
                    spawnEffect(this.action, this.posX + (this.isState(2) ? 13 : -13), this.posY - 30, this.isState(2));
                }
                if (this.getSprite().isFinished() && (this.action == 0 || this.action == 1)) {
                    // An attack begun in mid-air returns to the jump with vertical speed zeroed
                    // and baseSpeed restored, rather than to idle.
                    if (this.previousActionType == 6) {
                        this.setActionType(6);
                        this.setVelocityY(0);
                        this.setSpeed(this.baseSpeed);
                        break;
                    }
                    this.setActionType(0);
                }
                break;
            case 4:
                this.posX -= this.velocityX;
                this.posY -= this.velocityY;
                if (this.action == 1 && this.getSprite().currentFrame == 1 && this.getSprite().getTick() == 1) {
                    spawnEffect(101, this.posX + (this.isState(2) ? 22 : -22), this.posY - 25, this.isState(2));
                }
                if (this.getSprite().isFinished() && (this.action == 0 || this.action == 1)) {
                    if (this.previousActionType == 6) {
                        this.setActionType(6);
                        this.setVelocityY(0);
                        this.setSpeed(this.baseSpeed);
                        break;
                    }
                    this.setActionType(0);
                }
                break;
            case 8:
                // Checked before the increment, so holding the last frame ends the charge on the
                // tick after chargeTime passes 30.
                if (this.getSprite().currentFrame == this.getSprite().frameCount() - 1 && this.isFullCharge()) {
                    this.setActionType(0);
                }
                if (this.getSprite().currentFrame == this.getSprite().frameCount() - 1) {
                    ++this.chargeTime;
                }
                break;
            default:
                break;
        }
        if (GameScene.energy < GameScene.maxEnergy) {
            // Energy refills 2 per frame when flags[3] is 1, else 1, while below maxEnergy.
            GameScene.energy += GameScene.flags[3] == 1 ? 2 : 1;
        }
    }

    public final boolean isNormalForm() {
        return this.kind == 0;
    }

    public final void setKind(int kind) {
        // Re-entering the same form keeps bounds and sprites unchanged.
        if (this.kind == kind) {
            return;
        }

        switch (kind) {
            case 1:
                break;
            case 2:
                // New bounds sit bottom-centred on the position: 100x80 for kind 2, 50x100 for
                // kind 3 and 40x50 for kind 4; kind 1 keeps the current ones.
                this.bounds = new Rect(this.posX - 50, this.posY - 80, 100, 80);
                this.attackBox = new Rect(this.posX + (this.isState(2) ? 10 : -50), this.posY - 70, 40, 70);
                break;
            case 3:
                this.bounds = new Rect(this.posX - 25, this.posY - 100, 50, 100);
                break;
            case 4:
                this.bounds = new Rect(this.posX - 20, this.posY - 50, 40, 50);
                break;
            default:
                this.attackBox = null;
                this.bounds = new Rect(this.posX - this.hitboxWidth / 2, this.posY - this.hitboxHeight, this.hitboxWidth, this.hitboxHeight);
                break;
        }
        this.kind = kind;
        // Reloaded because the sprite row depends on kind.
        this.loadSprites();
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getWalkSpeed() {
        // With walkSpeed 10: kinds 3 and 4 give 20, fast run gives 15, and action 29 with fast run
        // gives 13 * 3 / 2 = 19.
        if (this.kind == 4 || this.kind == 3) {
            return this.walkSpeed << 1;
        }
        if (GameScene.hasFastRun()) {
            return (this.action == 29 ? this.walkSpeed + 3 : this.walkSpeed) * 3 / 2;
        }
        return this.action == 29 ? this.walkSpeed + 3 : this.walkSpeed;
    }

    public final int getLives() {
        return this.lives;
    }

    public final void setLives(int n) {
        this.lives = n;
    }

    public final int getPrevY() {
        return this.prevY;
    }

    public final int getPrevX() {
        return this.prevX;
    }

    public final void setBlinkTimer(int n) {
        this.blinkTimer = n;
    }

    public final boolean canDoubleJump() {
        if (this.action == 29) {
            return false;
        }
        // Character 1 needs flags[5] and character 0 needs firstRoleSkills[1]; even then a third
        // jump is refused once jumpCount reaches 2.
        if (this.action == 1 && GameScene.flags[5] == 0) {
            return false;
        }
        if (this.action == 0 && GameScene.firstRoleSkills[1] == 0) {
            return false;
        }
        if (this.kind == 4 || this.kind == 3) {
            return false;
        }
        return this.jumpCount < 2;
    }

    public final SimpleSequence getSprite() {
        if (this.sprites == null) {
            return null;
        }
        if (this.kind == 1) {
            if (this.altSprite == null) {
                this.altSprite = sequenceLoader.create(155, spriteIdBase[0]);
            }
            return this.altSprite;
        }
        // Running with fast run in kind 0 uses slot 2 instead of slot 1.
        if (this.kind == 0 && this.actionType == 1 && GameScene.hasFastRun()) {
            return this.sprites[2];
        }
        return this.sprites[this.actionType];
    }

    public final void resetState() {
        // In the air velocity is kept, so a jump or knockback is not cut short.
        if (!this.isOnGround()) {
            return;
        }
        this.setVelocityX(0);
        this.setVelocityY(0);
    }

    public final void setAction(byte action) {
        if (this.action == action) {
            return;
        }
        this.action = action;
        // A new character needs its sprite row reloaded, and the body sprite is restarted as it
        // changes.
        this.loadSprites();
        this.playAnimation();
    }

}
