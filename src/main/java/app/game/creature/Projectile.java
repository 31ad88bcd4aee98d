package app.game.creature;

import app.game.physics.SpritePhysics;
import app.resource.Resource;
import game.Rect;

/**
 * 怪物的飞行道具: 1 瞄准玩家的子弹, 2 飞行追击者的子弹, 3 掉落物 (受重力)
 */
public final class Projectile extends Role {

    /** 飞行道具图片所在的精灵图层, 图片编号 = 种类 */
    private static final int SHOT_LAYER = 3;

    private int kind;
    private int damage;
    private boolean done;
    private int age;
    private int effectType;

    public Projectile(int kind, int x, int y) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        Resource r = this.getData(SHOT_LAYER);
        int w = r.getFrameWidth(kind);
        int h = r.getFrameHeight(kind);
        this.bounds = new Rect(x - w / 2, y - h / 2, w, h);
    }

    public final void setDamage(int damage) {
        this.damage = damage;
    }

    // 移动; 碰到玩家造成伤害 (效果 1), 碰到地形或离开镜头 (效果 2) 后结束
    public final void step(SpritePhysics physics, Player2 player) {
        if (this.done) {
            // Once finished, the projectile no longer moves, and age counts frames of the hit or
            // shatter effect.
            this.age++;
            return;
        }
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        if (this.kind == 3) {
            // Kind 3 falls. Gravity adds 4 per frame, capped at 15, so from 0 the speed goes 4, 8,
            // 12, 15, 15.
            this.velocityY += 4;
            if (this.velocityY > 15) {
                this.velocityY = 15;
            }
        }
        // Re-centre the box on the new position before the hit tests.
        this.bounds.setPosition(this.posX - this.bounds.width / 2, this.posY - this.bounds.height / 2);
        // Hitting the player takes precedence over touching terrain or leaving the camera box in
        // the same frame.
        if (Rect.intersects(this.bounds, player.bounds)) {
            // The push direction follows travel: 2 when moving right or not sideways, otherwise 1.
            player.takeDamage(this.damage, this.velocityX >= 0 ? 2 : 1);
            this.finish(1);
        } else if (physics.map.getCellValue(physics.getColumn(this.posY), physics.getRow(this.posX)) != -1
                || !Rect.intersects(physics.bounds, this.bounds)) {
            this.finish(2);
        }
    }

    private void finish(int type) {
        this.done = true;
        this.effectType = type;
        this.age = 0;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final int getAge() {
        return this.age;
    }

    public final int getEffectType() {
        return this.effectType;
    }

    // 结束后画命中/碎裂效果, 与玩家子弹相同的图片
    public final void draw(int dx, int dy) {
        Resource r;
        if (!this.done) {
            r = this.getData(SHOT_LAYER);
            r.getImage(this.kind);
        } else if (this.effectType == 1) {
            r = this.getData(0);
            // Effect pictures change every second frame. Age 0-1 shows 23, age 2-3 shows 24, and
            // so on; the other effect starts from 18 the same way.
            r.getImage(23 + this.age / 2);
        } else {
            r = this.getData(2);
            r.getImage(18 + this.age / 2);
        }
        r.drawFrame(this.posX - dx, this.posY - dy, 3);
    }
}
