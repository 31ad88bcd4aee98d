/*
 * Models one battle participant, either the player's side (variants 0 and 5) or an opponent, whose
 * sprites, dialog lines and dialog offsets are parsed from text resources with TextPanel. The
 * frame table and the two text tables are static and are loaded by the first construction, then
 * shared. Factory methods build an instance, set its tier and rewards, then call initStats to
 * derive health and the morale cap. In battle, startAttack spends morale on the dearest affordable
 * action, draw animates it, isHitFrame reports the frame where damage lands, and finishAnimation
 * returns to idle. playEffect queues a dialog slot that showPendingEffect later hands to a
 * ScriptRunner.
 */
package app.game.creature;

import app.sprite.anim.SimpleSequence;
import app.text.GameCanvas;
import app.text.TextPanel;
import game.MainCanvas;
import game.ScriptRunner;

public final class Enemy extends Role {

    /**
     * Row index into variantFrames and selector of the dialog layout; 0 and 5 share the 16-line
     * layout and the same index line.
     */
    private byte variant;
    /**
     * Spent by startAttack and clamped to 0..maxMorale by setMorale; the factories store it
     * unclamped.
     */
    private int morale;
    private int health;
    private int tier;
    private int cheerChance;
    private int coinReward;
    private int expReward;
    private int maxMorale;
    private int maxHealth;

    private SimpleSequence[] sprites;

    /**
     * Set by playEffect and cleared by showPendingEffect, so a queued dialog is shown once.
     */
    private boolean pending;
    private int pendingIndex;

    /**
     * Dialog strings in groups of four, one string per pending index, so entry = group * 4 +
     * index.
     */
    private String[] lines;
    private int[] offsets;

    private static TextPanel textData;
    private static TextPanel indexData;

    /**
     * getAttack maps variant 0..4 through this table; variant 5 reads index 0, so it gives the
     * same value as variant 0.
     */
    private int[] frameOrder = new int []{1, 0, 3, 2, 4};

    /**
     * startAttack reads costs[0..3] and getDamage reads damages[actionType - 1], so both need at
     * least four entries.
     */
    public static int[] costs;
    public static int[] damages;
    public static int[] bonuses;
    public static int[] skillLevels;

    /**
     * One row per table line after the first, with columns taken from the fourth field onward; a
     * blank field is stored as -1 and gets no sprite.
     */
    private static int[][] variantFrames;

    /**
     * Frame on which actions 1 to 4 land a hit, used by isHitFrame for variant 0; altFrames serves
     * variant 1.
     */
    private final int[] normalFrames = {6, 17, 5, 17};
    private final int[] altFrames = {6, 15, 0, 0};

    private Enemy(byte b) {
        this.tier = 1;
        this.pending = false;
        this.variant = b;
        Enemy enemy = this;
        // The frame table must be loaded before the sprite loop reads it; the loop reads columns
        // 0..6, so each row needs at least seven columns.
        loadVariantFrames();
        loadTables();                /* 加载数组 */
        enemy.sprites = new SimpleSequence[7];
        for (int i = 0; i < 7; i++) {
            if (variantFrames[enemy.variant][i] >= 0) {
                // A table value v loads sequence 26 + v; slots whose value is -1 stay null.
                enemy.sprites[i] = sequenceLoader.create(26 + variantFrames[enemy.variant][i], 0);
            }
        }
        // Text tables load once for all instances; on failure the exception is printed and the
        // empty panels remain in place.
        if (textData == null) {
            textData = new TextPanel();
            indexData = new TextPanel();
            try {
                textData.loadText(MainCanvas.rawResources.openFrameStream(4));
                indexData.loadText(MainCanvas.rawResources.openFrameStream(2));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        enemy.offsets = new int[4];
        final TextPanel parser = new TextPanel();
        parser.setText(indexData.getLine(enemy.variant == 5 ? 1 : enemy.variant + 1));
        parser.setWrappedText(10000, "|");
        for (int i = 0; i < enemy.offsets.length; i++) {
            enemy.offsets[i] = Integer.parseInt(parser.getLine(i + 1)) - 1;
        }
        switch (enemy.variant) {
            case 0:
            case 5:
                enemy.lines = new String[16];
                for (int i = 0; i < 4; i++) {
                    parser.setText(textData.getLine(i + 1));
                    parser.setWrappedText(10000, "|");
                    for (int j = 0; j < 4; j++) {
                        enemy.lines[(i << 2) + j] = parser.getLine(j + 1);
                    }
                }
                break;
            default:
                enemy.lines = new String[8];
                for (int i = 0; i < 2; i++) {
                    parser.setText(textData.getLine(i + 5 + (enemy.variant - 1 << 1)));
                    parser.setWrappedText(10000, "|");
                    for (int j = 0; j < 4; j++) {
                        enemy.lines[(i << 2) + j] = parser.getLine(j + 1);
                    }
                }
                break;
        }
    }


    public final byte getType() {
        return this.variant;
    }

    public final int getAttack() {
        return this.frameOrder[this.variant == 5 ? 0 : this.variant];
    }

    public final void playEffect(int n) {
        this.pendingIndex = n;
        this.pending = true;
    }

    public final void showPendingEffect(ScriptRunner scriptRunner) {
        // lines.length / 4 - 1 is 3 for the 16-string layout and 1 for the 8-string one; the
        // random group picks which string of that pending index is shown.
        int nextInt = GameCanvas.nextInt(0, lines.length / 4 - 1);
        scriptRunner.showDialog(this.offsets[this.pendingIndex], this.isState(2), this.lines[(nextInt << 2) + this.pendingIndex]);
        this.pending = false;
    }

    public final int getDamage() {
        // Only action types 1 to 4 deal damage; idle and other actions give 0.
        if (!GameCanvas.inRange(this.actionType, 1, 4)) {
            return 0;
        }
        return Enemy.damages[this.actionType - 1];
    }

    /**
     * Health never drops below 0; health 2 hit for 5 becomes 0.
     */
    public final void applyDamage(int n) {
        this.health -= n;
        if (this.health < 0) {
            this.health = 0;
        }
    }

    /**
     * Variant 0 with a caller-given tier; the exp argument is kept in expReward, and cheerChance
     * and coinReward stay 0.
     */
    public static Enemy createPlayer(int tier, int exp, int morale) {
        Enemy enemy;
        (enemy = new Enemy((byte)0)).tier = tier;
        enemy.expReward = exp;
        enemy.morale = morale;
        enemy.initStats();
        return enemy;
    }

    public static Enemy createPlayerForBoss(int tier, int exp, int morale) {
        Enemy enemy;
        (enemy = new Enemy((byte)5)).tier = tier;
        enemy.expReward = exp;
        enemy.morale = morale;
        enemy.initStats();
        return enemy;
    }

    /**
     * Variants 1 and 4 are two tiers above t, variant 2 one above, variant 3 at t; any other
     * variant keeps tier 1 and zero rewards. Tier is capped at 8, so variant 1 with t = 7 gets 8,
     * not 9.
     */
    public static Enemy createOpponent(byte b, int t) {
        Enemy enemy = new Enemy(b);
        switch (enemy.variant) {
            case 1:
            case 4:
                enemy.cheerChance = 100;
                enemy.tier = t + 2;
                enemy.coinReward = 150;
                enemy.expReward = 40;
                break;
            case 2:
                enemy.cheerChance = 90;
                enemy.tier = t + 1;
                enemy.coinReward = 60;
                enemy.expReward = 30;
                break;
            case 3:
                enemy.cheerChance = 70;
                enemy.tier = t;
                enemy.coinReward = 20;
                enemy.expReward = 20;
                break;
        }
        if (enemy.tier > 8) {
            enemy.tier = 8;
        }
        enemy.initStats();
        return enemy;
    }

    private void initStats() {
        // Health is tier + 2 (tier 1 gives 3, tier 8 gives 10); the morale cap is 3 for tiers 1-2,
        // 5 for 3-4, 7 for 5-7 and 8 above.
        this.maxHealth = this.health = 3 + (this.tier - 1);
        this.maxMorale = (this.tier < 3 ? 3 : (this.tier < 5 ? 5 : (this.tier < 8 ? 7 : 8)));
    }


    private static void loadVariantFrames() {
        if (variantFrames == null) {
            TextPanel table = new TextPanel();
            TextPanel row = new TextPanel();
            try {
                table.loadText(MainCanvas.rawResources.openFrameStream(5));
                for (int i = 0; i < table.getLineCount(); i++) {
                    System.out.println("" + table.getLine(i) + "   " + table.getLineCount());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 1; i < table.getLineCount(); i++) {
                row.setText(table.getLine(i));
                row.setWrappedText(10000, "|");
                if (i == 1) {
                    System.out.println("" + table.getLineCount() + ":" + row.getLineCount());
                    // The array size is fixed from the first data line, so later rows are read
                    // with the same column count.
                    variantFrames = new int[table.getLineCount() - 1][row.getLineCount() - 3];
                }
                for (int j = 0; j < row.getLineCount() - 3; j++) {
                    variantFrames[i - 1][j] = row.getLine(j + 3).equals("") ? -1 : Integer.parseInt(row.getLine(j + 3));
                }
            }
        }
    }

    /**
     * Restarts the new action's animation; slot n must hold a sprite.
     */
    public final void setActionType(int n) {
        super.setActionType(n);
        this.sprites[n].currentFrame = 0;
    }


    public final SimpleSequence getPortrait() {
        return this.sprites[this.actionType];
    }


    /**
     * The two int arguments are not used; variants 0 and 5 take the opposite transform of the
     * other variants for the same state.
     */
    public final void draw(int n, int n2, boolean advance) {
        int transform = this.isState(2) ? 0 : 2;
        if (this.variant == 0 || this.variant == 5) {
            transform = (!this.isState(2) ? 0 : 2);
        }
        if (this.getPortrait() != null){
            this.getPortrait().draw(this.getPosX(), this.getPosY(), 20, transform, -1);
            if (advance) {
                this.getPortrait().advance();
            }
        }
    }

    public final boolean isHitFrame() {
        if (!GameCanvas.inRange(this.actionType, 1, 4)) {
            return false;
        }
        switch (this.variant) {
            case 0:
                // A hit lands only on the exact listed frame, so an animation that skips that
                // frame never reports one.
                if (this.sprites[this.actionType].currentFrame == this.normalFrames[this.actionType - 1]) {
                    return true;
                }
                return false;
            case 1:
                if (this.sprites[this.actionType].currentFrame == this.altFrames[this.actionType - 1]) {
                    return true;
                }
                return false;
            default:
                if (this.sprites[this.actionType].currentFrame == 6) {
                    return true;
                }
                return false;
        }
    }

    public final void finishAnimation() {
        // Once a non-idle action shows its last frame, the enemy falls back to action 0.
        if (this.actionType != 0 && this.sprites[this.actionType].currentFrame == this.sprites[this.actionType].frameCount() - 1) {
            this.setActionType(0);
        }
    }

    public final void startAttack() {
        // Tries the dearest action first; with morale below every cost nothing changes and no
        // action starts.
        for (int i = 3; i >= 0; --i) {
            if (this.morale >= costs[i]) {
                this.setActionType(i + 1);
                this.morale -= costs[i];
                return;
            }
        }
    }

    public final int getLevel() {
        return this.tier;
    }

    public final int getMorale() {
        return this.morale;
    }

    /**
     * Clamps into 0..maxMorale; for example 9 with a cap of 7 becomes 7.
     */
    public final void setMorale(int morale) {
        this.morale = morale;
        if (this.morale < 0) {
            this.morale = 0;
        }
        if (this.morale > this.maxMorale) {
            this.morale = this.maxMorale;
        }
    }

    public final int getStamina() {
        return this.health;
    }

    public final int getCheerChance() {
        return this.cheerChance;
    }

    public final int getCoinReward() {
        return this.coinReward;
    }

    public final int getExpReward() {
        return this.expReward;
    }

    public final int getMaxMorale() {
        return this.maxMorale;
    }

    public final int getMaxStamina() {
        return this.maxHealth;
    }

    public final boolean hasPendingEffect() {
        return this.pending;
    }
}
