package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.creature.Enemy;
import app.script.InputHandler;
import app.text.MenuDialog;

/** The beetle duel, started by the hub's duel NPC and by a scripted duel; then the card rules. */
public class BeetleDuelTest {

    /**
     * Keys 1 to 9 and then 0: the phone's digit key codes run from 48 for 0 to 57 for 9.
     */
    private static final int[] CHEER = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48};

    /** Talks to the hub's duel NPC and answers yes: the duel (GameScene state 12) begins. */
    static void startDuel() {
        GameDriver.walkToArea(5);
        GameDriver.key(53);
        GameDriver.frames(8);
        GameDriver.key(53);
        GameDriver.key(53);
        GameDriver.frame();
        assertEquals(12, GameDriver.scene().state);
    }

    /** Presses every digit, then 0, in turn (cheer, special, 5 at the end) until play resumes. */
    static void cheerToTheEnd() {
        // At most 3000 strokes; the loop stops as soon as the scene leaves duel state 12.
        for (int i = 0; i < 3000 && GameDriver.scene().state == 12; i++) {
            GameDriver.key(CHEER[i % CHEER.length]);
        }
    }

    /** A duel whose opponent falls to the first special move (2 damage): the player strikes first. */
    static void winDuel() {
        startDuel();
        // Leaves exactly 2 stamina, the first special's damage, so one special ends the duel.
        GameScene.menu.enemyCard.applyDamage(GameScene.menu.enemyCard.getStamina() - 2);
        cheerToTheEnd();
        assertEquals(1, MainScreen.battleResult);
    }

    @Test
    public void cheerSpecialWinLoseQuitAndScriptedDuel() {
        GameDriver.toHub();
        GameDriver.finishScripts();
        // win: hit every cheer, 0 fires the special at morale 3; coins and experience, level up at 100
        GameScene.levelProgress = 90;
        winDuel();
        assertEquals(1, GameDriver.scene().state);
        assertEquals(20, GameScene.score);
        assertEquals(2, GameScene.level);
        assertEquals(0, GameScene.levelProgress);
        GameDriver.finishScripts();

        // a hit raises morale, a miss lowers it; a loss pays nothing
        startDuel();
        Enemy me = GameScene.menu.playerCard;
        for (int i = 0; i < 100 && me.getMorale() == 0; i++) {
            // CHEER[i % 9] never reaches 0, so no special is fired while morale is raised.
            GameDriver.key(CHEER[i % 9]);
        }
        assertEquals(1, me.getMorale());
        GameDriver.until(new GameDriver.Condition() {
            public boolean holds() {
                return GameScene.menu.playerCard.getMorale() == 0;
            }
        }, 200);
        // Leaves 1 stamina, so the opponent's next hit ends the duel as a loss.
        me.applyDamage(me.getStamina() - 1);
        GameDriver.until(new GameDriver.Condition() {
            public boolean holds() {
                return GameScene.menu.playerCard.getStamina() == 0;
            }
        }, 5000);
        // Key 5 through the loss script, at most 100 strokes.
        for (int i = 0; i < 100 && InputHandler.isRunning(); i++) {
            GameDriver.key(53);
        }
        GameDriver.frames(2);
        assertEquals(1, GameDriver.scene().state);
        assertEquals(0, MainScreen.battleResult);
        // Score, level and progress are what the win left: a loss pays nothing.
        assertEquals(20, GameScene.score);
        assertEquals(2, GameScene.level);
        assertEquals(0, GameScene.levelProgress);
        assertFalse(InputHandler.isRunning());

        // -7 asks, yes quits the duel
        startDuel();
        GameDriver.frames(20);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue(MenuDialog.isActive());
        GameDriver.key(53);
        GameDriver.frames(3);
        assertEquals(1, GameDriver.scene().state);
        assertFalse(InputHandler.isRunning());

        // the scripted duel plays its moves without keys: player attacks, enemy reels; enemy attacks, player reels
        GameDriver.walkToArea(6);
        GameDriver.key(53);
        GameDriver.frame();
        assertEquals(12, GameDriver.scene().state);
        boolean enemyHit = false;
        boolean playerHit = false;
        for (int i = 0; i < 300 && GameDriver.scene().state == 12; i++) {
            enemyHit |= GameScene.menu.enemyCard.getActionType() == 5;
            // PlayerHit counts only once enemyHit is seen, so the order enemy reels, then player
            // reels, is checked.
            playerHit |= enemyHit && GameScene.menu.playerCard.getActionType() == 5;
            GameDriver.frame();
        }
        assertTrue(enemyHit && playerHit);
        assertEquals(1, GameDriver.scene().state);
        assertFalse(InputHandler.isRunning());
    }

    @Test
    public void cardRules() {
        if (STA.canvas == null) {
            GameDriver.boot();
        }
        Enemy e = Enemy.createOpponent((byte) 3, 5);
        // Kind 3 against player level 5 starts with 7 stamina; morale is then clamped to 0..7.
        assertEquals(7, e.getStamina());
        e.setMorale(9);
        assertEquals(7, e.getMorale());
        e.setMorale(-1);
        assertEquals(0, e.getMorale());
        // the strongest attack the morale pays for (costs 0, 3, 5, 7), its cost spent, its damage dealt
        int[][] cases = {{7, 4, 0, 4}, {6, 3, 1, 3}, {4, 2, 1, 2}, {2, 1, 2, 1}};
        for (int i = 0; i < cases.length; i++) {
            e.setMorale(cases[i][0]);
            e.startAttack();
            assertEquals(cases[i][1], e.getActionType());
            assertEquals(cases[i][2], e.getMorale());
            assertEquals(cases[i][3], e.getDamage());
        }
        e.applyDamage(3);
        assertEquals(4, e.getStamina());
        // Damage past the stamina left stops at 0.
        e.applyDamage(9);
        assertEquals(0, e.getStamina());
        // opponents: level above the player's (at most 8), coins and experience they pay
        int[][] kinds = {{1, 7, 8, 150, 40}, {2, 1, 2, 60, 30}, {3, 1, 1, 20, 20}};
        for (int i = 0; i < kinds.length; i++) {
            Enemy o = Enemy.createOpponent((byte) kinds[i][0], kinds[i][1]);
            assertEquals(kinds[i][2], o.getLevel());
            assertEquals(kinds[i][3], o.getCoinReward());
            assertEquals(kinds[i][4], o.getExpReward());
        }
    }
}
