package app.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.text.MenuDialog;
import game.MainScreen;
import game.Mission;

/**
 * 脚本虚拟机：运行一个脚本的具名函数，把每条命令交给 CommandHandler（ScriptRunner）。
 *
 * Data: frame idx of the container "scriptdata" holds script idx (the frame idx of "scripttxt" holds its
 * strings). Big-endian, as DataInputStream reads it:
 *
 *   u8  functionCount
 *   functionCount x {
 *       UTF name                 DataOutputStream.writeUTF: u16 byte length + (modified) UTF-8;
 *                                the name as the game calls it: "scene_00()" .. "scene_20()", "area_K()"
 *       u16 commandCount
 *       commandCount x {
 *           u8  id               command id
 *           u8  operandCount     0..6
 *           s16 operand[operandCount]
 *       }
 *   }
 *
 * A command's operands go to params[1..operandCount] (params[0] = id, the rest 0); readParam gives each
 * as the int written. A string operand is a line index into the script's own scripttxt frame.
 * runScript(name) starts a function at its first command; an unknown name starts nothing. Each tick()
 * runs commands until one suspends or the function ends. Ids 0..116 go to CommandHandler.execute; these
 * suspend the script until resume() (or, for 11 and 44, until the dialog is done):
 *   11 confirm box: done when chosen; the VM keeps the answer, closes the box
 *   15 wait  44 message box: done when closed  49 50 delay  55 ending  67 dialog  71 overlay animation
 *   72 battle  73 battle move  115 wait for the map load
 * The VM's own commands (not handed over):
 *   120 var value target : if the variable var is not value, go on at command index target
 *   121 target           : go on at command index target (commandCount = end the function)
 * Variables: 0 answer of the script's last confirm box (1 yes, 0 no), 1 Mission.level,
 *   2 Mission.completed, 3 MainScreen.battleResult (1 won).
 */
public final class InputHandler {

    /**
     * params[0] holds the command id and 1..6 its operands. Slots past the operand count are
     * zeroed for each command.
     */
    public static int[] params = new int[7];

    private static CommandHandler handler;
    private static Hashtable functions = new Hashtable();
    private static short[][] code;
    private static int pc;
    private static boolean running = false;
    private static boolean waiting = false;
    private static int waitCmd;
    private static int answer;

    public InputHandler(CommandHandler h) {
        // The handler is static, so the most recently built instance's handler receives every
        // command.
        handler = h;
    }

    public static void loadData(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            short[][] cmds = new short[in.readUnsignedShort()][];
            for (int j = 0; j < cmds.length; j++) {
                int id = in.readUnsignedByte();
                // Array length is 1 + operandCount, with the id in slot 0.
                cmds[j] = new short[1 + in.readUnsignedByte()];
                cmds[j][0] = (short) id;
                for (int k = 1; k < cmds[j].length; k++) {
                    // Operands are signed 16-bit values, -32768..32767.
                    cmds[j][k] = in.readShort();
                }
            }
            table.put(name, cmds);
        }
        // The table is swapped in only after the whole stream is read. A read that throws leaves
        // the previous functions in place.
        functions = table;
    }

    public static void runScript(String name) {
        short[][] f = (short[][]) functions.get(name);
        if (f == null) {
            System.out.println(" no script function " + name);
            return;
        }
        code = f;
        // Starting a function drops any function in progress and any pending wait.
        pc = 0;
        running = true;
        waiting = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /** 脚本已挂起，等待游戏调用 resume() */
    public static boolean isWaiting() {
        return waiting;
    }

    public static void resume() {
        waiting = false;
    }

    public static int readParam(int raw) {
        return raw;
    }

    public final void tick() {
        // When the confirm box is chosen, keep the answer as variable 0, close the box and clear
        // its result so the next box starts empty.
        if (waiting && waitCmd == 11 && (MenuDialog.isConfirmed() || MenuDialog.isCancelled())) {
            answer = MenuDialog.isConfirmed() ? 1 : 0;
            MenuDialog.close();
            MenuDialog.clearResults();
            MenuDialog.scriptWaiting = false;
            waiting = false;
        }
        // The message box counts as done once the dialog is no longer active.
        if (waiting && waitCmd == 44 && !MenuDialog.isActive()) {
            MenuDialog.scriptWaiting = false;
            waiting = false;
        }
        // Commands that do not suspend run back to back within one tick.
        while (running && !waiting) {
            if (pc >= code.length) {
                running = false;
                break;
            }
            short[] c = code[pc++];
            if (c[0] == 120) {
                // Jump when variable c[1] differs from c[2], otherwise fall through. A target
                // equal to the command count ends the function at the check above.
                if (value(c[1]) != c[2]) pc = c[3];
                continue;
            }
            if (c[0] == 121) {
                pc = c[1];
                continue;
            }
            for (int k = 0; k < params.length; k++) {
                params[k] = k < c.length ? c[k] : 0;
            }
            waitCmd = c[0];
            // The wait flag is set before execute, so a handler that calls resume() during execute
            // cancels the wait at once.
            waiting = suspends(c[0]);
            handler.execute(c[0]);
        }
    }

    private static boolean suspends(int id) {
        switch (id) {
            case 11:
            case 15:
            case 44:
            case 49:
            case 50:
            case 55:
            case 67:
            case 71:
            case 72:
            case 73:
            case 115:
                return true;
            default:
                return false;
        }
    }

    private static int value(int var) {
        switch (var) {
            case 0:
                return answer;
            case 1:
                return Mission.level;
            case 2:
                return Mission.completed;
            case 3:
                return MainScreen.battleResult;
            default:
                // An unknown variable number throws out of tick.
                throw new IllegalArgumentException("script variable " + var);
        }
    }
}
