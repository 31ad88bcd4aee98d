package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.game.creature.BattleRole;
import app.game.creature.Creature;
import app.game.creature.Player2;
import app.script.InputHandler;
import app.text.MenuDialog;
import app.ui.tiles.GameMap;

/**
 * Playing a stage, creatures, items, exits (stage clear, stage select, purchase gate) and
 * tips from the title's new game, then the rules they rest on. Stage 0 (tools/gen_data.py), map 1: ground
 * (feet y 339) with a pit at x 400-439, a walker between it and the vine (x 520-539, only 大助 climbs it), the
 * high ledge on the vine (feet y 239, x 520-679: magic hand, fishing rod), the low ledge below its end (feet y
 * 279, x 680-799: big dorayaki), a shooter guarding x 795-915 that must go before the exit door (x 930) shows.
 */
public class PlayTest {

    /**
     * Feet y of the three floors. GROUND - LEDGE is the 100 px the double jump must cover, and
     * GROUND - LOW_LEDGE is 60.
     */
    private static final int GROUND = 339;
    private static final int LEDGE = 239;
    private static final int LOW_LEDGE = 279;

    private static GameScene scene;
    private static Player2 p;

    /** A phone without a save: title, new game, in play on map 1. */
    private static void newGame() {
        // Without the store the title offers new game as its first entry. A missing store throws,
        // which is the expected case on a first run.
        try {
            RecordStore.deleteRecordStore("qijizhidao_vN73nomarl");
        } catch (Exception e) {
            // no save yet
        }
        GameDriver.restart();
        GameDriver.toTitle();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until(playing(1), 300);
        // Taken again after each start so the helpers below work on this run's scene and player,
        // not on those of an earlier test.
        scene = GameDriver.scene();
        p = scene.player;
    }

    private static GameDriver.Condition playing(int map) {
        // Play counts only when the canvas shows the game scene (7), the scene is in free play (1)
        // and the map matches.
        return () -> MainCanvas.currentState == 7 && GameDriver.scene().state == 1 && GameScene.mapId == map;
    }

    /** Holds a key until c holds, answering message boxes and script pages with 5 on the way. */
    private static void hold(int key, GameDriver.Condition c, int maxFrames) {
        GameDriver.press(key);
        // The condition is checked before each frame, so one that already holds costs no frame.
        for (int i = 0; i < maxFrames && !c.holds(); i++) {
            if (MenuDialog.isActive() || InputHandler.isRunning()) {
                // Releasing first makes the 5 a press of its own. Pressing the key again lets the
                // walk go on once the box closes.
                GameDriver.release(key);
                GameDriver.key(53);
                GameDriver.press(key);
            }
            GameDriver.frame();
        }
        GameDriver.release(key);
        // The message carries position, states, box, script and key bits, so a failed walk shows
        // where it stopped.
        assertTrue("not reached: x " + p.getPosX() + " y " + p.getPosY() + " state " + scene.state + " act " + p.getActionType()
                + " dlg " + MenuDialog.isActive() + " script " + InputHandler.isRunning() + " keys " + app.text.GameCanvas.pressedKeys, c.holds());
    }

    /** Presses a key every few frames until c holds. */
    private static void pressUntil(int key, GameDriver.Condition c, int maxTimes) {
        // maxTimes counts presses, each followed by 3 frames, so 40 presses take up to 120 frames.
        for (int i = 0; i < maxTimes && !c.holds(); i++) {
            GameDriver.key(key);
            GameDriver.frames(3);
        }
        assertTrue(c.holds());
    }

    /** Puts the player down at (x, feet y) facing right, as GameScene.respawn does. */
    private static void place(int x, int y) {
        p.setPos(x, y);
        p.setActionType(0);
        p.setState(2);
        // The deltas bring the view to scroll (x - 80, y - 213), so the feet appear at screen (80,
        // 213). For place(499, 339) that is scroll (419, 126).
        scene.world.map.scroll(x - 80 - GameMap.getScrollX(), y - 213 - GameMap.getScrollY());
        // One frame lets the scene take in the new position before anything is checked.
        GameDriver.frame();
    }

    private static Creature npc(int kind) {
        // Slots can be null. The first creature of the kind is returned, and a missing kind fails
        // the test.
        Creature[] npcs = scene.world.map.npcs;
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i] != null && npcs[i].getKind() == kind) {
                return npcs[i];
            }
        }
        throw new AssertionError("no creature " + kind);
    }

    /** 多啦 turns to c and throws dumplings each time it is 70-110 px ahead, until it is down. */
    private static void throwDown(Creature c) {
        // isState(2) is facing right. If that disagrees with the side c is on, one tap of left
        // (-3) or right (-4) turns the player around.
        if (p.isState(2) != c.getPosX() > p.getPosX()) {
            GameDriver.key(p.isState(2) ? -3 : -4);
        }
        for (int i = 0; i < 600 && c.isAttackable(); i++) {
            // Distance ahead in the facing direction; it is negative when c is behind.
            int d = p.isState(2) ? c.getPosX() - p.getPosX() : p.getPosX() - c.getPosX();
            // Throwing only from a standstill with no dumpling in flight gives one throw per
            // chance. Otherwise frames pass while c patrols into the window.
            if (d > 70 && d < 110 && Player2.effectCount == 0 && p.isActionType(0)) {
                GameDriver.key(53);
            } else {
                GameDriver.frame();
            }
        }
        assertFalse(c.isAttackable());
    }

    /** Tip 0's key pictures ("teach" bank) around the player. */
    private static boolean tipIcons() {
        // The box searched is 120 px wide around the player and 80 px above the feet, clipped to
        // the 240x320 screen.
        int x = GameMap.toScreenX(p.getPosX());
        int y = GameMap.toScreenY(p.getPosY());
        for (int i = Math.max(0, x - 60); i < Math.min(240, x + 60); i++) {
            for (int j = Math.max(0, y - 80); j < Math.min(320, y); j++) {
                if (GameDriver.pixel(i, j) == 0x40E0E0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void walkJumpDoubleJumpClimbSwitchSkillsAndHud() {
        newGame();
        assertEquals(0x808080, GameDriver.pixel(65, 38));      // HUD: 多啦's dumpling icon greyed, none yet
        hold(-4, () -> p.getPosX() >= 380, 200);               // walking picks up coin, dorayaki, dumplings, boots
        assertEquals(0x60C060, GameDriver.pixel(65, 38));
        Creature walker = npc(2);
        throwDown(walker);                                     // dumpling throw
        // The walk picked up 5 dumplings (see itemsArePickedUp...), and one throw leaves 4.
        assertEquals(4, GameScene.ammo);
        GameDriver.until(() -> !walker.isAlive(), 60);
        GameDriver.key(51);                                     // jump to the right, over the pit
        GameDriver.until(() -> p.isActionType(0), 30);
        // The pit ends at x 439.
        assertTrue(p.getPosX() > 440);
        assertEquals(GROUND, p.getPosY());
        GameDriver.hold(-4, 8);
        // Held right for 8 frames, 多啦 stops at 509 against the vine at 520 instead of passing it.
        assertEquals(509, p.getPosX());                         // the vine is a wall to 多啦
        GameDriver.key(-3);
        GameDriver.key(51);
        // 3 frames in, the player is still in the air, so the second 3 is the double jump.
        GameDriver.frames(3);
        GameDriver.key(51);                                     // again in the air: air boots
        // This also stops if a box interrupts play before landing.
        GameDriver.until(() -> p.isActionType(0) || scene.state != 1, 40);
        assertEquals(LEDGE, p.getPosY());                       // one jump rises 84 px: the ledge is 100 up
        hold(-4, () -> scene.state == 19, 60);                  // the magic hand; its tip waits for 大雄
        GameDriver.key(48);                                     // 0: switch character
        GameDriver.until(() -> scene.state == 1, 10);
        assertEquals(1, p.getAction());
        GameDriver.frames(4);
        assertEquals(0x40A0E0, GameDriver.pixel(68, 25));      // HUD: 大雄's stamina cells
        GameDriver.key(57);                                     // magic hand grabs the fishing rod further on
        GameDriver.until(() -> GameScene.secondRoleSkills[2] == 1 && scene.state == 1, 60);
        // The shot needs at least 20 energy and spends some, as the next check shows.
        GameDriver.until(() -> GameScene.energy >= 20, 30);
        GameDriver.key(53);                                     // 大雄's shot
        GameDriver.until(() -> Player2.effectBoxes[0] != null && Player2.effectTypes[0] == 1, 5);
        assertTrue(GameScene.energy < 20);
        hold(-4, () -> p.getPosX() >= 655, 20);
        // The rod waits for the energy to be back and for the shot to be gone.
        GameDriver.until(() -> GameScene.energy >= 20 && Player2.effectCount == 0, 40);
        GameDriver.key(55);                                     // fishing rod: the big dorayaki below
        // The big dorayaki lifts the heart limit from 6 to 8.
        GameDriver.until(() -> GameScene.maxHearts == 8, 80);
        GameDriver.key(48);
        GameDriver.until(() -> p.getAction() == 29, 10);
        // 21 px short of the vine at x 520.
        place(499, GROUND);
        hold(-4, () -> p.isActionType(7), 5);                    // 大助 takes hold of the vine
        hold(-1, () -> p.isActionType(0), 40);
        assertEquals(LEDGE, p.getPosY());                       // and climbs onto the ledge
    }

    @Test
    public void creaturesPatrolAttackShootDieAndThePlayerIsHurtFallsRespawns() {
        newGame();
        hold(-4, () -> p.getPosX() >= 380, 200);
        Creature walker = npc(2);
        int min = walker.getPosX();
        int max = min;
        // 60 frames sample the patrol. Its range must stay between the pit's end (440) and the
        // vine (520) and span more than 40 px.
        for (int i = 0; i < 60; i++) {
            GameDriver.frame();
            min = Math.min(min, walker.getPosX());
            max = Math.max(max, walker.getPosX());
        }
        assertTrue(min >= 440 && max < 520 && max - min > 40);  // patrols between the pit and the vine
        // Just past the pit, within the walker's reach.
        place(449, GROUND);
        GameDriver.until(() -> walker.isActionType(3), 60);      // the player in reach: it attacks
        // From 6 starting hearts.
        GameDriver.until(() -> GameScene.hearts < 6, 30);
        // Back across the pit, out of reach, to throw from.
        place(387, GROUND);
        throwDown(walker);
        assertTrue(walker.isActionType(5));                     // hurt
        GameDriver.until(() -> !walker.isAlive(), 60);           // its death hop leaves the map
        int hearts = GameScene.hearts;
        place(760, LOW_LEDGE);                                  // in the shooter's sight, out of its touch
        // The first slot of Creature.particles holds the shooter's shot.
        GameDriver.until(() -> Creature.particles != null && Creature.particles[0] != null, 200);
        GameDriver.until(() -> GameScene.hearts < hearts, 30);   // its shot hurts
        assertTrue(p.isActionType(5));
        // Walking left carries the player off the low ledge and down into the pit at x 400-439.
        hold(-3, () -> p.getPosX() < 440, 60);                   // on into the pit
        GameDriver.until(() -> p.isActionType(0), 30);
        assertEquals(GROUND, p.getPosY());                      // back on the last ground spot, hearts refilled
        assertTrue(p.getPosX() > 440);
        assertEquals(GameScene.maxHearts, GameScene.hearts);
    }

    @Test
    public void itemsArePickedUpAppliedAndAnnounced() {
        newGame();
        // With 2 hearts the small dorayaki's +2 shows as 4.
        GameScene.hearts = 2;
        GameDriver.press(-4);
        // Scene state 13 is the item's message box.
        GameDriver.until(() -> scene.state == 13, 60);          // small dorayaki; the coin before it has no box
        assertTrue(MenuDialog.isActive());
        int x = p.getPosX();
        GameDriver.frames(5);
        assertEquals(x, p.getPosX());                           // play waits while the box is up
        GameDriver.key(53);
        GameDriver.until(() -> scene.state == 1, 30);
        // 10 from the coin.
        assertEquals(10, GameScene.score);
        assertEquals(4, GameScene.hearts);
        GameDriver.until(MenuDialog::isActive, 60);             // dumplings
        GameDriver.key(53);
        GameDriver.until(() -> scene.state == 1, 30);
        assertEquals(5, GameScene.ammo);
        GameDriver.until(MenuDialog::isActive, 60);             // air boots
        GameDriver.key(53);
        GameDriver.until(() -> scene.state == 1, 30);
        GameDriver.release(-4);
        assertEquals(1, GameScene.firstRoleSkills[1]);
        assertTrue(p.canDoubleJump());
    }

    @Test
    public void exitsLeadOnStageClearsToStageSelectLaterStagesStayLocked() {
        newGame();
        hold(-4, () -> p.getPosX() >= 380, 200);
        Creature walker = npc(2);
        throwDown(walker);
        GameDriver.until(() -> !walker.isAlive(), 60);
        place(780, GROUND);
        assertFalse(scene.world.map.isFinished());             // no door while the shooter stands
        Creature shooter = npc(5);
        throwDown(shooter);
        GameDriver.until(() -> !shooter.isAlive(), 60);
        assertTrue(scene.world.map.isFinished());
        // Scene state 10 is a map change.
        hold(-4, () -> scene.state == 10, 40);                  // map 1's door leads to map 2
        GameDriver.until(playing(2), 40);
        throwDown(npc(2));
        hold(-4, () -> scene.state == 10, 150);                 // map 2's door: the hub
        GameDriver.until(() -> scene.state == 1 && GameScene.mapId == 0, 40);
        // Scene state 15 is the stage clear.
        hold(-4, () -> scene.state == 15, 500);                 // its door clears the stage
        // One stage cleared.
        assertEquals(1, GameState.step);
        pressUntil(53, () -> scene.state == 11, 40);            // 5: stage select
        GameDriver.key(53);
        GameDriver.until(playing(1), 60);                       // stage 0 again
        scene.enterMap(100);                              // what its last door does
        pressUntil(53, () -> scene.state == 11, 40);
        // Down once moves the selection from stage 0 to stage 1.
        GameDriver.key(-2);
        GameDriver.key(53);                                     // stage 1, not paid for
        GameDriver.frames(5);
        assertEquals(203, MainCanvas.currentState);             // the purchase of item 0
        // The stage and the select state are kept while the purchase is shown.
        assertEquals(0, GameScene.stage);
        assertEquals(11, scene.state);
    }

    @Test
    public void tipsAreShownOnce() {
        newGame();
        assertTrue(tipIcons());                                  // tip 0: the movement keys, on arriving
        // Tip 0 is gone within 62 frames.
        GameDriver.frames(62);
        assertFalse(tipIcons());
        place(560, LEDGE);
        hold(-4, MenuDialog::isActive, 10);                      // 多啦 picks up the magic hand
        GameDriver.key(53);
        GameDriver.until(() -> scene.state == 19, 30);          // tip 9 holds play until 0 brings 大雄
        int x = p.getPosX();
        GameDriver.hold(-4, 5);
        // The player does not move while tip 9 holds play.
        assertEquals(x, p.getPosX());
        GameDriver.key(48);
        GameDriver.until(() -> scene.state == 1, 10);
        scene.enterMap(100);                              // stage clear, saved; replay stage 0
        pressUntil(53, () -> scene.state == 11, 40);
        GameDriver.key(53);
        GameDriver.until(playing(1), 60);
        GameDriver.frames(3);
        assertFalse(tipIcons());
        assertEquals(1, StageLogic.tipsShown[0]);
        assertEquals(1, StageLogic.tipsShown[9]);
    }

    @Test
    public void tipsSeenInASavedGameShowAgainInANewGame() {
        newGame();
        GameDriver.frames(62);                                   // tip 0 seen
        scene.enterMap(100);                              // and saved with a stage clear
        GameDriver.frame();
        GameDriver.restart();
        GameDriver.toTitle();
        GameDriver.key(-2);                                     // with a save, new game is the second entry
        GameDriver.key(GameDriver.FIRE);
        GameDriver.until(playing(1), 300);
        scene = GameDriver.scene();
        p = scene.player;
        // Tips seen in the save start unseen again in a new game.
        assertTrue(tipIcons());
    }

    @Test
    public void damageTakesHeartsUnlessBlinkingAndZeroHeartsDropsThroughTheFloor() {
        newGame();
        place(300, GROUND);
        // Hearts drop by the first argument, 6 - 2 = 4, and the player is hurt (action 5).
        p.takeDamage(2, 2);                                          // what a creature's touch does
        assertEquals(4, GameScene.hearts);
        assertTrue(p.isActionType(5));
        p.takeDamage(2, 2);
        assertEquals(4, GameScene.hearts);                      // blinking: no second hit
        GameDriver.frames(30);
        // With both flags a 2 damage costs 1 heart (4 to 3), and the player is not hurt.
        GameScene.flags[2] = 1;                                 // 防护服 halves damage, 稳定靴 keeps the footing
        GameScene.flags[6] = 1;
        p.takeDamage(2, 2);
        assertEquals(3, GameScene.hearts);
        assertFalse(p.isActionType(5));
        // A fresh array clears every flag for the rest of the test.
        GameScene.flags = new int[8];
        // 30 frames let the blinking end so the next hit counts.
        GameDriver.frames(30);
        // A 9 damage against 3 hearts stops at 0, not below.
        p.takeDamage(9, 2);
        assertEquals(0, GameScene.hearts);
        GameDriver.until(() -> p.getPosY() > GROUND + 10, 30);  // through the floor
        // Back at the full 6 hearts.
        GameDriver.until(() -> GameScene.hearts == 6, 30);      // and back, whole
        assertEquals(GROUND, p.getPosY());
    }

    @Test
    public void eachItemAppliesItsEffectAndOwnedToolsAreNotPlacedAgain() {
        newGame();
        // 1 heart and 97 dumplings show the caps: hearts reach the new limit 8, and dumplings stop
        // at 99.
        GameScene.hearts = 1;
        GameScene.ammo = 97;
        // Each item type 0-9 once; types 6 and up are tools.
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < types.length; i++) {
            new BattleRole(types[i], 0, 0).performAction();
        }
        assertEquals(10, GameScene.score);
        assertEquals(8, GameScene.maxHearts);
        assertEquals(8, GameScene.hearts);
        assertEquals(30, GameScene.maxEnergy);
        assertEquals(30, GameScene.energy);
        assertEquals(99, GameScene.ammo);
        assertEquals(1, MainScreen.stoneCount);
        // The AND is 1 only if both slots are set.
        assertEquals(1, GameScene.firstRoleSkills[1] & GameScene.firstRoleSkills[2]);
        assertEquals(1, GameScene.secondRoleSkills[1] & GameScene.secondRoleSkills[2]);
        GameScene.maxHearts = 12;
        // The big dorayaki sets the limit to 8 only when that is higher; a limit of 12 stays.
        new BattleRole(2, 0, 0).performAction();
        assertEquals(12, GameScene.maxHearts);
        // Owned tools (type 6 and up) are not put back on the map. The 4 other objects are.
        scene.enterMap(1);                                // map 1 again
        GameDriver.frame();
        GameDriver.until(playing(1), 60);
        BattleRole[] objects = scene.world.map.objects;
        int tools = 0;
        int others = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                if (objects[i].getType() >= 6) {
                    tools++;
                } else {
                    others++;
                }
            }
        }
        assertEquals(0, tools);
        assertEquals(4, others);
    }

    @Test
    public void stageClearRaisesTheSavedStepButNeverLowersIt() {
        newGame();
        // Step 2 is above the 1 a clear of stage 0 would give, so it must be kept.
        GameState.step = 2;                                     // stages 0 and 1 were cleared before
        scene.enterMap(100);
        GameDriver.frame();
        assertEquals(15, scene.state);
        GameState.step = 0;
        GameState.loadState(0);
        assertEquals(2, GameState.step);
        // Clearing stage 3 raises the step to 3 + 1 = 4.
        GameScene.stage = 3;                                    // the hub stage: straight back to stage select
        scene.enterMap(100);
        GameDriver.frame();
        assertEquals(11, scene.state);
        GameState.loadState(0);
        assertEquals(4, GameState.step);
    }
}
