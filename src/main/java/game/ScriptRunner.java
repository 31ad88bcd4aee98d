/*
 * Drives the game's script virtual machine: it is the command handler that the
 * app.script.InputHandler VM calls, and it turns numbered script commands into game actions and
 * into static flags that other game code reads through the static getters. loadScript fills the
 * text table and the VM data for one script index, and execute then reads each command's arguments
 * with readParam and uses them as text-line indexes, slots or values. update runs every frame: it
 * starts area scripts when the player is inside a scene rectangle and one of the keys 53 or -5 was
 * pressed, then ticks the VM and counts down a Wait. render draws area markers, the ending screen,
 * script creatures, a hit overlay and dialogs, and it resumes a waiting VM when one of these
 * finishes. loadArea fills the shared sceneData, which both update and render scan.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Implements app.script.CommandHandler, so the VM built in the constructor calls execute with each
 * command code. Most state is static, so it is shared by every instance and read by other classes
 * without a reference.
 */
public final class ScriptRunner implements app.script.CommandHandler {
    private app.text.TextPanel texts;
    private GameScene game;
    /**
     * The VM instance that update ticks; it is built with this object as its command handler.
     */
    private app.script.InputHandler vm;
    private app.resource.Resource scriptFile;
    private app.resource.Resource scriptData;
    /**
     * One int per data row of frame 7, filled once by initParams.
     */
    public static int[] scriptMapIds;

    /**
     * A value of -1 means no Wait command is pending. Command 15 sets it to 0, and update then
     * counts frames from there.
     */
    private int waitCounter = -1;
    /**
     * The number of update frames a Wait lasts, read from the command's first argument.
     */
    private int waitLimit = 0;
    /**
     * When false, canRun reports false even while a script is running. Command 19 clears it,
     * command 100 sets it, and reset clears it.
     */
    static boolean autoRun = true;
    /**
     * When false, render clears the screen to 0 outside state 12 and draws script creatures at
     * offset 0,0. Command 85 sets it.
     */
    private static boolean visible = true;
    /**
     * Set by command 115. While it is true, update skips the VM tick until checkWait sees the
     * scene leave state 10.
     */
    private static boolean waitingEvent = false;
    private static boolean dialogOpen = false;
    private static boolean dialogDone = false;
    /**
     * delayActive, delayWait and delayTicks form the short delay started by commands 49 and 50 and
     * counted by tickDelay.
     */
    private static boolean delayActive = false;
    private static boolean delayWait = true;
    private static int delayTicks = 0;
    /**
     * Set by command 50 and cleared by command 49 and by reset. It keeps isDelayActive true after
     * the delay itself has run out.
     */
    private static boolean paused = false;
    /**
     * Set by command 99 and cleared by command 72. In state 12 it decides whether a finished
     * dialog resumes the VM.
     */
    public static boolean battleRunning = false;
    /**
     * Creature slots created lazily with 10 entries by command 2, emptied by command 12 and drawn
     * by render.
     */
    private app.game.creature.Creature[] objects;

    private static boolean playerShown = true;
    private static boolean npcsShown = true;
    public static boolean scriptMusic = false;
    private static boolean creaturesFrozen = false;
    private static boolean ending = false;
    /**
     * Frames since command 55 started the ending. render raises it once per frame and keys the
     * slide-in and the prompt off it.
     */
    private int endCounter = 0;
    private static int dialogId;
    /**
     * The index of the first of the two text lines that the bottom dialog bar shows. Each confirm
     * key press moves it on by 2.
     */
    private static int dialogOffset;
    private static boolean dialogActive = false;
    private static boolean dialogWide;
    private static app.text.TextPanel dialogText;
    /**
     * Frames since showDialog; it drives the slide-in animation and the minimum display time of
     * both dialog styles.
     */
    private int dialogTimer = 0;
    /**
     * Text width used for the bottom bar's x position. showDialog sets it to 240 outside state 12,
     * so the text starts at 120 - 240 / 2 + 5 = 5.
     */
    private int dialogHeight = 0;
    /**
     * The area rectangles from the last loadArea. Its sprites are scanned by update, render and
     * checkAreaTrigger.
     */
    static app.model.MapData sceneData;
    private static app.resource.Resource sceneFile;

    /**
     * Once checkAreaTrigger has started a script, this stays true and blocks further triggers
     * until other code clears it.
     */
    public static boolean areaTriggered = false;

    /**
     * Both autoRun and a running VM are needed for a true result.
     */
    public static boolean canRun() {
        if (!autoRun) return false;
        return app.script.InputHandler.isRunning();
    }

    public static boolean isVisible() {
        return visible;
    }

    /**
     * When no script is running this always returns true, so a hide command only has effect while
     * a script runs. areNpcsShown, isEnding and areCreaturesFrozen follow the same pattern.
     */
    public static boolean isPlayerShown() {
        if (!app.script.InputHandler.isRunning()) return true;
        return playerShown;
    }

    public static boolean areNpcsShown() {
        if (!app.script.InputHandler.isRunning()) return true;
        return npcsShown;
    }

    public static boolean isEnding() {
        if (!app.script.InputHandler.isRunning()) return false;
        return ending;
    }

    // Constructor
    public ScriptRunner(GameScene scene) {
        vm = new app.script.InputHandler(this);
        game = scene;
    }

    public static void initParams() {
        if (scriptMapIds == null) {
            app.text.TextPanel table = new app.text.TextPanel();
            app.text.TextPanel fields = new app.text.TextPanel();
            try {
                table.loadText(MainCanvas.rawResources.openFrameStream(7));
            } catch (Exception e) {
                e.printStackTrace();
            }
            scriptMapIds = new int[table.getLineCount() - 1];
            for (int i = 0; i < table.getLineCount() - 1; i++) {
                fields.setText(table.getLine(i + 1));
                fields.setWrappedText(1000, "|");
                scriptMapIds[i] = Integer.parseInt(fields.getLine(2));
            }
        }
    }

    /**
     * Pads values below 10 with a leading zero, so 7 gives "07" and 12 gives "12".
     */
    public static String formatTwoDigit(int n) {
        if (n < 10) return "0" + n;
        return "" + n;
    }

    /**
     * Loads the two shared resources on the first call only. For a valid index, frame idx of
     * "scripttxt" becomes the text lines that commands index with texts.getLine, and the same
     * frame of "scriptdata" goes to the VM. Indexes of 21 and above return false before any
     * loading. A failed load prints the exception and returns false.
     */
    public final boolean loadScript(int idx) {
        if (scriptData == null) {
            scriptFile = app.resource.Resource.loadResource("scripttxt", 0);
            scriptData = app.resource.Resource.loadResource("scriptdata", 0);
        }
        if (texts == null) {
            texts = new app.text.TextPanel();
        }
        if (idx >= 21) return false;
        try {
            texts.loadText(scriptFile.openFrameStream(idx));
            app.script.InputHandler.loadData(scriptData.openFrameStream(idx));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands a function call string to the VM. update and checkAreaTrigger use the same call with
     * strings of the form "area_<kind>()".
     */
    public static void startScript(String code) {
        app.script.InputHandler.runScript(code);
    }

    /**
     * Clears the display, pause and dialog flags and turns off autoRun. It does not touch the
     * delay counters, battleRunning, areaTriggered or the per-instance wait and dialog timers.
     */
    public static void reset() {
        autoRun = false;
        visible = true;
        waitingEvent = false;
        paused = false;
        playerShown = true;
        npcsShown = true;
        scriptMusic = false;
        creaturesFrozen = false;
        ending = false;
        dialogActive = false;
        dialogOpen = false;
        dialogDone = false;
    }

    /**
     * Completes command 115. The VM resumes only when a wait was requested, the VM is actually
     * waiting and the scene has left state 10. Until then each call does nothing.
     */
    public static void checkWait(GameScene scene) {
        if (scene == null) return;
        if (!waitingEvent) return;
        if (!app.script.InputHandler.isWaiting()) return;
        if (scene.state != 10) {
            waitingEvent = false;
            app.script.InputHandler.resume();
        }
    }

    /**
     * delayTicks starts at -1, so tickDelay must count 7 ticks (-1 → 6) before the delay ends.
     * With sync false, ticks are counted only while the VM is waiting.
     */
    private static void startDelay(boolean sync) {
        delayActive = true;
        delayTicks = -1;
        delayWait = sync;
    }

    /**
     * The first guard lets an unsynced delay (from command 50) count only while the VM waits. A
     * synced delay counts every call. When the delay expires, the VM is resumed only if it is
     * waiting at that moment.
     */
    public static void tickDelay() {
        if (!delayActive) return;
        if (!delayWait && !app.script.InputHandler.isWaiting()) return;
        delayTicks++;
        if (delayTicks > 5) {
            delayActive = false;
            if (app.script.InputHandler.isWaiting()) {
                app.script.InputHandler.resume();
            }
        }
    }

    /**
     * Reports true while a delay runs and also while paused is set, so command 50 keeps this true
     * even after its ticks run out.
     */
    public static boolean isDelayActive() {
        if (delayActive || paused) return true;
        return false;
    }

    public static boolean areCreaturesFrozen() {
        if (!app.script.InputHandler.isRunning()) return false;
        return creaturesFrozen;
    }

    // Script command dispatcher
    public final void execute(int cmd) {
        System.out.println(" RunCommand=" + cmd);
        if (!app.script.InputHandler.isRunning()) return;

        switch (cmd) {
            case 0: { // StartLevel
                int task = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                Mission.startLevel(task);
                GameState.saveTasks(game);
                break;
            }
            // Params 1 to 6 are the type index (passed on minus 2), action, tile x, tile y, kind
            // and slot. Kind 0 gives behavior 2 and any other kind gives behavior 1. Slots above 9
            // are ignored.
            case 2: { // MakeCreature
                int txIdx = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int action = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                int tx = app.script.InputHandler.readParam(app.script.InputHandler.params[3]);
                int ty = app.script.InputHandler.readParam(app.script.InputHandler.params[4]);
                int kind = app.script.InputHandler.readParam(app.script.InputHandler.params[5]);
                int slot = app.script.InputHandler.readParam(app.script.InputHandler.params[6]);
                if (objects == null) objects = new app.game.creature.Creature[10];
                // The array always has 10 entries here, so only slots up to 9 pass this check.
                if (slot <= objects.length - 1) {
                    objects[slot] = new app.game.creature.Creature(txIdx - 2, tx, ty);
                    objects[slot].setActionType(action);
                    objects[slot].setBehavior(kind == 0 ? 2 : 1);
                }
                break;
            }
            case 9: {
                break;
            }
            // Param 2 selects the message line and param 3 selects a line holding two choices
            // split at its first "|", such as "A|B". The choice line must contain "|", otherwise
            // substring gets -1 and throws.
            case 11: { // ShowConfirm
                String line = texts.getLine(app.script.InputHandler.readParam(app.script.InputHandler.params[3]));
                int pipeIdx = line.indexOf("|");
                String msg = texts.getLine(app.script.InputHandler.readParam(app.script.InputHandler.params[2]));
                app.text.MenuDialog.showConfirm(msg, line.substring(0, pipeIdx), line.substring(pipeIdx + 1));
                app.text.MenuDialog.scriptWaiting = true;
                break;
            }
            case 12: { // RemoveCreature
                int slot = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                // Only slots within 0 to length - 1 are cleared; any other value is ignored.
                if (objects != null && app.text.GameCanvas.inRange(slot, 0, objects.length - 1)) {
                    objects[slot] = null;
                }
                break;
            }
            // Starts a frame count that update raises only while the VM is waiting. With a limit
            // of 3, the VM resumes on the third such frame.
            case 15: { // Wait
                waitCounter = 0;
                waitLimit = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                break;
            }
            case 18: { // PrevState
                game.requestState(game.getPrevState());
                break;
            }
            case 19: {
                autoRun = false;
                break;
            }
            // Sends the mission level, mission completion, scene level and battle result as events
            // 21, 22, 3 and 0.
            case 29: {
                app.ui.system.NetworkLink.sendEvent(21, -1, Mission.level);
                app.ui.system.NetworkLink.sendEvent(22, -1, Mission.completed);
                app.ui.system.NetworkLink.sendEvent(3, -1, GameScene.level);
                app.ui.system.NetworkLink.sendEvent(0, -1, MainScreen.battleResult);
                System.out.println(" GUI.battleResult=" + MainScreen.battleResult);
                break;
            }
            case 36: {
                npcsShown = false;
                break;
            }
            case 37: {
                playerShown = false;
                break;
            }
            // Param 1 is the text line and param 2 is passed to showMessage as an id.
            case 44: { // ShowMessage
                String msg2 = texts.getLine(app.script.InputHandler.readParam(app.script.InputHandler.params[1]));
                int msgId = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                app.text.MenuDialog.showMessage(msg2, msgId);
                app.text.MenuDialog.scriptWaiting = true;
                break;
            }
            // A synced delay, which tickDelay counts on every call. It also lifts a pause left by
            // command 50.
            case 49: { // Delay
                startDelay(true);
                paused = false;
                break;
            }
            // An unsynced delay that also sets paused, so isDelayActive stays true until command
            // 49 or reset.
            case 50: {
                startDelay(false);
                paused = true;
                break;
            }
            case 53: {
                creaturesFrozen = true;
                break;
            }
            case 54: {
                game.requestState(9);
                break;
            }
            // render shows the ending while the VM runs; it restarts the frame count here.
            case 55: { // ShowEnding
                ending = true;
                endCounter = 0;
                break;
            }
            case 56: { // RewardTask
                Mission.rewardTask();
                break;
            }
            // Plays the sound given by param 1 and marks the music as script-controlled. Command
            // 61 hands music back to KeyHandler.playMusic.
            case 59: {
                app.text.SoundManager.playSound(app.script.InputHandler.readParam(app.script.InputHandler.params[1]));
                scriptMusic = true;
                break;
            }
            case 61: {
                scriptMusic = false;
                KeyHandler.playMusic(game);
                break;
            }
            case 66: { // StartGame
                GameState.startGame();
                break;
            }
            // Param 1 is the dialog id, param 2 equal to 1 selects the wide arrow, and param 3 is
            // the text line.
            case 67: { // ShowDialog
                int titleIdx = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int textIdx = app.script.InputHandler.readParam(app.script.InputHandler.params[3]);
                String dlgMsg = texts.getLine(textIdx);
                boolean wide = app.script.InputHandler.readParam(app.script.InputHandler.params[2]) == 1;
                showDialog(titleIdx, wide, dlgMsg);
                break;
            }
            // The sprite built here is drawn by render only while the VM is waiting. When it
            // finishes, render resumes the VM and drops the sprite.
            case 71: {
                int spriteId = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int posX = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                int posY = app.script.InputHandler.readParam(app.script.InputHandler.params[3]);
                app.game.creature.BattleRole.hitSprite = app.game.creature.BattleRole.sequenceLoader.create(spriteId + 0, 777);
                app.game.creature.BattleRole.hitSprite.reset();
                app.game.creature.BattleRole.overlayX = posX;
                app.game.creature.BattleRole.overlayY = posY;
                break;
            }
            // Clears battleRunning before the battle starts, so a state 12 dialog shown afterwards
            // will not resume the VM by itself.
            case 72: { // StartBattle
                battleRunning = false;
                game.startBattle(app.script.InputHandler.readParam(app.script.InputHandler.params[1]));
                break;
            }
            case 73: { // SetCommand
                int cmdIdx = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int cmdVal = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                GameScene.menu.setCommand(cmdIdx, cmdVal);
                break;
            }
            case 78: {
                app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                break;
            }
            // scroll takes a delta, so the target is turned into an offset from the current
            // scroll. For example, a scroll x of 100 and a target of 160 scroll by 60.
            case 79: { // SetMapPosition
                int mapX = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int mapY = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                game.world.map.scroll(mapX - app.ui.tiles.GameMap.getScrollX(), mapY - app.ui.tiles.GameMap.getScrollY());
                break;
            }
            case 81: {
                game.requestState(11);
                break;
            }
            case 82: {
                Mission.incrementProgress(9);
                game.enterMap(100);
                break;
            }
            // Sets the action of an existing creature. Action 0 resumes the VM at once. For other
            // actions render resets the action to 0 when the sprite finishes, but it does not
            // resume.
            case 83: {
                int objIdx = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int behavior = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                if (objects != null && objIdx <= objects.length - 1 && objects[objIdx] != null) {
                    objects[objIdx].setActionType(behavior);
                    if (behavior == 0) app.script.InputHandler.resume();
                }
                break;
            }
            case 84: { // Print
                int a1 = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                int a2 = app.script.InputHandler.readParam(app.script.InputHandler.params[2]);
                int a3 = app.script.InputHandler.readParam(app.script.InputHandler.params[3]);
                int a4 = app.script.InputHandler.readParam(app.script.InputHandler.params[4]);
                System.out.println(" " + a1 + " " + a2 + "  " + a3 + "  " + a4);
                break;
            }
            // A param of 0 makes the scene visible; any other value hides it.
            case 85: { // SetVisible
                visible = app.script.InputHandler.readParam(app.script.InputHandler.params[1]) == 0;
                break;
            }
            case 88: {
                npcsShown = true;
                break;
            }
            case 89: {
                playerShown = true;
                break;
            }
            // Only params 3 and 4 reach startBattleWith. The scene then enters state 12 with
            // battleRunning set, and in that state dialogs resume the VM by themselves.
            case 99: {
                int group = app.script.InputHandler.readParam(app.script.InputHandler.params[1]) - 1;
                int difficulty = app.script.InputHandler.readParam(app.script.InputHandler.params[2]) - 1;
                int diffLevel = app.script.InputHandler.readParam(app.script.InputHandler.params[3]);
                int overridePos = app.script.InputHandler.readParam(app.script.InputHandler.params[4]);
                GameScene.menu.startBattleWith(diffLevel, overridePos);
                game.requestState(12);
                battleRunning = true;
                break;
            }
            case 100: {
                autoRun = true;
                break;
            }
            // Tip 3 also sets the first three rolesPresent entries to 1.
            case 101: { // StartTip
                int tip = app.script.InputHandler.readParam(app.script.InputHandler.params[1]);
                StageLogic.startTip(tip);
                if (app.script.InputHandler.readParam(app.script.InputHandler.params[1]) == 3) {
                    for (int i = 0; i < 3; i++) {
                        game.world.rolesPresent[i] = 1;
                    }
                }
                break;
            }
            case 102: { // StopSound
                app.text.SoundManager.stopAll();
                scriptMusic = true;
                break;
            }
            // update stops ticking the VM until checkWait sees the scene leave state 10.
            case 115: { // WaitEvent
                waitingEvent = true;
                break;
            }
            // Costs 100 score to refill hearts to maxHearts. With less than 100 score only a fixed
            // message is shown, and neither score nor hearts change.
            case 116: {
                if (GameScene.score < 100) {
                    app.text.MenuDialog.showMessage("\u91d1\u5e01\u4e0d\u8db3\uff01", -1);
                } else {
                    GameScene.hearts = GameScene.maxHearts;
                    GameScene.setScore(GameScene.score - 100);
                }
                break;
            }
        }
    }

    public static void onEvent(GameScene scene) {
    }

    // Main update tick
    public final void update() {
        if (game.state == 1) {
            app.game.creature.Player2 p = game.player;
            // An area script may start only in state 1, with an idle player (action 0), no script
            // running, no menu dialog open and previousKey equal to 53 or -5.
            if (sceneData != null && p != null && p.getActionType() == 0
                && !app.script.InputHandler.isRunning() && !app.text.MenuDialog.isActive()
                && (app.text.GameCanvas.previousKey == 53 || app.text.GameCanvas.previousKey == -5)) {
                // The break means only the first overlapping rectangle in sprite order runs its
                // script.
                for (int i = 0; i < sceneData.layer; i++) {
                    if (Rect.intersects(sceneData.sprites[i].image, p.bounds)) {
                        System.out.println(" key 5 run Script() = area_" + sceneData.sprites[i].kind + "()");
                        String functionName = "area_" + sceneData.sprites[i].kind + "()";
                        app.script.InputHandler.runScript(functionName);
                        break;
                    }
                }
            }
        }
        // While waiting for an event or a delay, the VM is not ticked and the Wait counter does
        // not advance either.
        if (waitingEvent) return;
        if (delayActive) return;
        vm.tick();
        // Counts only frames on which the VM is still waiting after its tick, and returns to -1
        // once it has resumed the VM.
        if (app.script.InputHandler.isWaiting() && waitCounter >= 0) {
            waitCounter++;
            if (waitCounter >= waitLimit) {
                app.script.InputHandler.resume();
                waitCounter = -1;
            }
        }
    }

    /**
     * Draws all script overlays in a fixed order: area markers, ending, creatures, hit sprite,
     * then dialogs, so later ones cover earlier ones. Several of these steps also resume the VM,
     * so render drives script progress as well as drawing.
     */
    public final void render() {
        if (game.state != 12 && !visible) {
            app.text.GameCanvas.fillScreen(0);
        }
        if (game.state == 1) {
            app.game.creature.Player2 pl = game.player;
            if (sceneData != null && pl != null) {
                app.resource.Resource sysRes = ResourceCache.get(0);
                sysRes.getImage(26);
                ResourceCache.get(1);
                // Rectangles with flag 0 get a marker only while the idle player overlaps them.
                // Any other flag always gets a marker and status icon, plus the same prompt when
                // the player overlaps.
                for (int i = 0; i < sceneData.layer; i++) {
                    app.resource.Resource res = ResourceCache.get(1);
                    if (sceneData.sprites[i].flag == 0) {
                        if (pl.getActionType() == 0
                                && Rect.intersects(sceneData.sprites[i].image, pl.bounds)) {
                            sysRes.getImage(26);
                            // Markers are centred on the rectangle, image.x + width / 2 - scrollX,
                            // and drawn 35 pixels above its top edge.
                            sysRes.drawFrame(sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - app.ui.tiles.GameMap.getScrollY(), 33);
                            app.text.GameCanvas.graphics.setColor(16750080);
                            // Draws tickCount / 2 % 6 glyphs spaced 8 pixels apart, so the row
                            // grows from 0 to 5 glyphs and then starts again.
                            for (int j = 0; j < MainCanvas.tickCount / 2 % 6; j++) {
                                app.text.GameCanvas.graphics.drawString("\u3002", sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - 20 + (j << 3) - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - 30 - app.ui.tiles.GameMap.getScrollY(), 36);
                            }
                            res.getImage(19);
                            // The source x switches between 0 and 19 every two ticks, which
                            // alternates two 19x16 frames of image 19.
                            app.render.ImageDrawer.drawAnchored(res.currentImage, sceneData.sprites[i].image.x + 8 + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - 27 - app.ui.tiles.GameMap.getScrollY(), MainCanvas.tickCount / 2 % 2 * 19, 0, 19, 16, 20);
                            res.getImage(22);
                            res.drawFrame(sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX() + 8 + 5, sceneData.sprites[i].image.y - 35 - 30 - app.ui.tiles.GameMap.getScrollY() + MainCanvas.tickCount / 2 % 2, 20);
                        }
                    } else {
                        sysRes.getImage(26);
                        sysRes.drawFrame(sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - app.ui.tiles.GameMap.getScrollY(), 33);
                        // The icon is 27 before the first mission level. After that it is 28 when
                        // Mission.completed is 1 and 29 otherwise.
                        if (Mission.level < 1) {
                            sysRes.getImage(27);
                        } else {
                            sysRes.getImage(Mission.completed == 1 ? 28 : 29);
                        }
                        sysRes.drawFrame(sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - 20 + MainCanvas.bobOffset() - app.ui.tiles.GameMap.getScrollY(), 33);
                        if (Rect.intersects(sceneData.sprites[i].image, pl.bounds) && pl.getActionType() == 0) {
                            res.getImage(19);
                            app.render.ImageDrawer.drawAnchored(res.currentImage, sceneData.sprites[i].image.x + 8 + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX(), sceneData.sprites[i].image.y - 35 - 27 - app.ui.tiles.GameMap.getScrollY(), MainCanvas.tickCount / 2 % 2 * 19, 0, 19, 16, 20);
                            res.getImage(22);
                            res.drawFrame(sceneData.sprites[i].image.x + sceneData.sprites[i].image.width / 2 - app.ui.tiles.GameMap.getScrollX() + 8 + 5, sceneData.sprites[i].image.y - 35 - 30 - app.ui.tiles.GameMap.getScrollY() + MainCanvas.tickCount / 2 % 2, 20);
                        }
                    }
                }
            }
        }
        // endCounter rises once per rendered frame. After 20 frames the ending image slides up
        // from y 340 by 14 pixels per frame, giving 340, 326, 312, 298 and 284, then stays at 270,
        // or at 260 for the text fallback.
        if (isEnding()) {
            app.resource.Resource headRes = ResourceCache.get(6);
            headRes.getCachedImage(-3, (byte) -1);
            if (headRes.currentImage != null) {
                headRes.drawFrameClip(120, 110, 3, MainCanvas.tickCount / 2 % 2 == 1 ? 0 : 2);
            }
            headRes.getImage(8);
            headRes.drawFrame(120, 110, 3);
            endCounter++;
            if (endCounter >= 20) {
                app.resource.Resource endRes = ResourceCache.get(0);
                endRes.getImage(25);
                // When resource 0 has no image 25, a shadowed text is drawn in its place on the
                // same slide path.
                if (endRes.currentImage == null) {
                    String endText = "\u5267\u7ec8";
                    int endY = endCounter - 20;
                    int yPos = endY < 5 ? 340 - endY * 70 / 5 : 260;
                    app.text.TextPanel.drawShadowedText(endText, 16512451, 5715467, 120, yPos, 17);
                } else {
                    int endY = endCounter - 20;
                    int yPos = endY < 5 ? 340 - endY * 70 / 5 : 270;
                    endRes.drawFrame(120, yPos, 3);
                }
                // After 25 frames a blinking prompt appears. Once previousKey differs from
                // 268435455, the engine is set to level 3 and the VM is resumed.
                if (endCounter > 25) {
                    if (MainCanvas.tickCount / 2 % 2 == 1) {
                        app.text.TextPanel.drawShadowedText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 16711680, 16777215, 120, 315, 33);
                    }
                    if (app.text.GameCanvas.previousKey != 268435455) {
                        GameScene.engine.setLevel(3);
                        app.script.InputHandler.resume();
                    }
                }
            }
        }
        // Creatures are drawn with the scroll minus the map's view origin as offset, or with no
        // offset while the scene is hidden. A finished sprite with a nonzero action is reset to
        // action 0.
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    if (visible) {
                        objects[i].draw(app.ui.tiles.GameMap.getScrollX() - game.world.map.getViewX(), app.ui.tiles.GameMap.getScrollY() - game.world.map.getViewY(), true);
                    } else {
                        objects[i].draw(0, 0, true);
                    }
                    if (objects[i].getSprite().isFinished() && objects[i].getActionType() != 0) {
                        objects[i].setActionType(0);
                    }
                }
            }
        }
        // The overlay advances one frame per render only while the VM waits. On its last frame it
        // resumes the VM and clears itself, so it plays once.
        if (app.game.creature.BattleRole.hitSprite != null && app.script.InputHandler.isWaiting()) {
            app.game.creature.BattleRole.hitSprite.draw(app.game.creature.BattleRole.overlayX + 120 - 120, app.game.creature.BattleRole.overlayY, 20, 0, -1);
            if (app.game.creature.BattleRole.hitSprite.isFinished()) {
                app.script.InputHandler.resume();
                app.game.creature.BattleRole.hitSprite = null;
            } else {
                app.game.creature.BattleRole.hitSprite.advance();
            }
        }
        // State 12 shows a boxed dialog while the VM waits, closing after 10 frames. Only when
        // battleRunning is set does it resume the VM; otherwise the VM stays waiting after the box
        // closes.
        if (game.state == 12) {
            if (dialogActive && app.script.InputHandler.isWaiting()) {
                app.resource.Resource menuRes = ResourceCache.get(0);
                // A local height, separate from the field used by the bottom bar: 21 pixels per
                // line with a 44 minimum. For example 1 line gives 44 and 3 lines give 63.
                int dialogHeight = dialogText.getLineCount() * 21;
                if (dialogHeight < 44) dialogHeight = 44;
                menuRes.getImage(1);
                app.text.MenuDialog.drawFrame(app.text.GameCanvas.graphics, menuRes.currentImage, 16777215, 100, 60, 220, 120, dialogHeight);
                menuRes.getImage(0);
                // The arrow sits two thirds down the box; with a height of 63 it is at 220 + 42 +
                // 2 = 264.
                int arrowBaseY = 220 + (dialogHeight << 1) / 3 + 2;
                if (!dialogWide) {
                    menuRes.drawFrame(62, arrowBaseY, 40);
                } else {
                    menuRes.drawFrameClip(178, arrowBaseY, 36, 2);
                }
                app.text.GameCanvas.graphics.setColor(7218185);
                for (int li = 0; li < dialogText.getLineCount(); li++) {
                    app.text.TextPanel.drawString(dialogText.getLine(li), 63, 223 + li * 18, 20);
                }
                dialogTimer++;
                if (dialogTimer >= 10) {
                    if (battleRunning) {
                        app.script.InputHandler.resume();
                    }
                    dialogActive = false;
                }
            }
        } else if (dialogActive) {
            int barY;
            if (dialogTimer < 3) {
                barY = 320 - dialogTimer * 18;
            } else {
                barY = 264;
            }
            MainScreen.drawBox(0, barY, 240, 128);
            ResourceCache.get(9);
            app.text.GameCanvas.graphics.setColor(7283977);
            for (int li = 0; li < 2; li++) {
                if (dialogOffset + li < dialogText.getLineCount()) {
                    app.text.TextPanel.drawString(dialogText.getLine(dialogOffset + li), 120 - dialogHeight / 2 + 5, barY + 20 + li * 18, 20);
                }
            }
            dialogTimer++;
            // Keys are ignored for the first 8 frames. After that, a 53 or -5 press moves on two
            // lines, or on the last page resumes the VM and closes the dialog. With 5 lines the
            // offsets are 0, 2 and 4, and at 4 the check 6 >= 5 ends it.
            if (dialogTimer >= 8) {
                switch (app.text.GameCanvas.previousKey) {
                    case -5:
                    case 53: {
                        boolean done = dialogOffset + 2 >= dialogText.getLineCount();
                        if (!done) {
                            dialogOffset += 2;
                        } else {
                            app.script.InputHandler.resume();
                            dialogActive = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the shared dialog that render draws. Text is wrapped to width 120 for the state 12
     * box or 210 for the bottom bar. Resetting the timer restarts the slide-in and the key delay,
     * and the offset always starts at the first line.
     */
    public final void showDialog(int dialogId, boolean wide, String text) {
        this.dialogWide = wide;
        this.dialogId = dialogId;
        this.dialogOffset = 0;
        if (dialogText == null) {
            dialogText = new app.text.TextPanel();
        }
        dialogText.setText(text);
        if (game.state == 12) {
            dialogText.wrapToWidth(120);
        } else {
            dialogText.wrapToWidth(210);
            dialogHeight = 240;
        }
        dialogActive = true;
        dialogTimer = 0;
    }

    public static boolean isDialogActive() {
        return dialogActive;
    }

    /**
     * Fills the shared sceneData from frame areaId of the "scene" resource, and only while
     * GameScene.mapId is 0. The existing arrays are replaced, so the last loaded area is the one
     * that update, render and checkAreaTrigger scan. A read error is printed and leaves sceneData
     * with whatever was read up to that point.
     */
    public static void loadArea(int areaId) {
        if (GameScene.mapId != 0) return;
        if (sceneFile == null) {
            sceneFile = app.resource.Resource.loadResource("scene", 0);
        }
        if (sceneData == null) {
            sceneData = new app.model.MapData();
        }
        try {
            app.model.MapData md = sceneData;
            DataInputStream s = sceneFile.openFrameStream(areaId);
            try {
                s.readShort();
                s.readShort();
                md.count = s.readByte();
                md.codes = new short[md.count];
                md.grid = new short[md.count][];
                // Each row starts with a byte count p1 followed by p1 shorts: the first goes to
                // codes[i] and the rest to grid[i]. Counts are read with readByte, so they are
                // signed.
                for (int i = 0; i < md.count; i++) {
                    int p1 = s.readByte();
                    md.grid[i] = new short[p1 - 1];
                    for (int j = 0; j < p1; j++) {
                        if (j == 0) {
                            md.codes[i] = s.readShort();
                        } else {
                            md.grid[i][j - 1] = s.readShort();
                        }
                    }
                }
                s.readByte();
                md.kind = s.readByte();
                md.entries = new app.model.Cell[md.kind];
                for (int i = 0; i < md.kind; i++) {
                    md.entries[i] = new app.model.Cell();
                    s.readByte();
                    md.entries[i].value = s.readByte();
                    // the cell payload is skipped
                    switch (md.entries[i].value) {
                        case 0: {
                            s.readShort();
                            s.readByte();
                            s.readByte();
                            break;
                        }
                        case 1: {
                            s.readShort();
                            s.readByte();
                            s.readShort();
                            s.readShort();
                            break;
                        }
                        case 2: {
                            s.readShort();
                            break;
                        }
                        case 3: {
                            s.readShort();
                            break;
                        }
                    }
                }
                md.layer = s.readByte();
                md.sprites = new app.model.SpriteInfo[md.layer];
                for (int i = 0; i < md.layer; i++) {
                    md.sprites[i] = new app.model.SpriteInfo();
                    md.sprites[i].kind = s.readByte();
                    md.sprites[i].y = s.readByte();
                    md.sprites[i].height = s.readByte();
                    md.sprites[i].x = s.readByte();
                    md.sprites[i].width = s.readByte();
                    md.sprites[i].flag = s.readByte();
                    // Sprite bytes are tile coordinates with inclusive ends, scaled by 20 pixels.
                    // For example x=2, width=4, y=1, height=1 gives Rect(40, 20, 60, 20).
                    md.sprites[i].image = new Rect(md.sprites[i].x * 20, md.sprites[i].y * 20, (md.sprites[i].width - md.sprites[i].x + 1) * 20, (md.sprites[i].height - md.sprites[i].y + 1) * 20);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the script of the first rectangle with flag 2 and returns true, then refuses further
     * triggers while areaTriggered stays set. It returns false when no such rectangle exists or no
     * area is loaded.
     */
    public static boolean checkAreaTrigger() {
        if (areaTriggered) return false;
        if (sceneData == null) return false;
        for (int i = 0; i < sceneData.layer; i++) {
            System.out.println("run  " + sceneData.sprites[i].flag + "  " + "area_" + sceneData.sprites[i].kind + "()");
            if (sceneData.sprites[i].flag == 2) {
                String functionName = "area_" + sceneData.sprites[i].kind + "()";
                app.script.InputHandler.runScript(functionName);
                areaTriggered = true;
                return true;
            }
        }
        return false;
    }
}
