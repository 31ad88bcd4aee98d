package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The script VM's rules: operands, suspend and resume, an unknown function name (the hub, quest and duel tests run its jumps). */
public class ScriptVmTest {

    private final StringBuffer log = new StringBuffer();
    private final InputHandler vm = new InputHandler(new CommandHandler() {
        public void execute(int cmd) {
            log.append(cmd);
            // After the command id, every param past params[0] is logged through readParam; the
            // expected strings show six.
            for (int i = 1; i < InputHandler.params.length; i++) {
                log.append(',').append(InputHandler.readParam(InputHandler.params[i]));
            }
            log.append(' ');
        }
    });

    /** One function "f()" of the given commands {id, operands...}. */
    private static void load(int[][] cmds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading byte is 1 for the single function written below.
        out.writeByte(1);
        out.writeUTF("f()");
        out.writeShort(cmds.length);
        for (int i = 0; i < cmds.length; i++) {
            out.writeByte(cmds[i][0]);
            // The operand count goes out as a byte and each operand as a signed short, so -2 comes
            // back as -2.
            out.writeByte(cmds[i].length - 1);
            for (int j = 1; j < cmds[i].length; j++) {
                out.writeShort(cmds[i][j]);
            }
        }
        InputHandler.loadData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void operandsGoToParamsOneToSixAndMissingOnesReadZero() throws IOException {
        load(new int[][]{{2, 1, -2, 3, 4, 5, 6}, {84, 7}});
        InputHandler.runScript("f()");
        vm.tick();
        // Command 84 had one operand: its other five params read 0, not the -2, 3, 4, 5, 6 left by
        // the command before it.
        assertEquals("2,1,-2,3,4,5,6 84,7,0,0,0,0,0 ", log.toString());
        assertFalse(InputHandler.isRunning());
    }

    @Test
    public void aSuspendingCommandWaitsForResume() throws IOException {
        load(new int[][]{{84}, {15, 5}, {84}});
        InputHandler.runScript("f()");
        // Command 15 suspends: this tick runs 84 and 15, then the script stays running and
        // waiting.
        vm.tick();
        assertTrue(InputHandler.isRunning() && InputHandler.isWaiting());
        // A tick while waiting runs nothing; the log still holds two commands.
        vm.tick();
        assertEquals("84,0,0,0,0,0,0 15,5,0,0,0,0,0 ", log.toString());
        InputHandler.resume();
        // After resume the last 84 runs and the script ends, giving three log entries.
        vm.tick();
        assertFalse(InputHandler.isRunning());
        assertEquals(3, log.toString().split(" ").length);
    }

    @Test
    public void anUnknownFunctionStartsNothing() throws IOException {
        load(new int[][]{{84}});
        // Only f() is loaded, so this name has no entry.
        InputHandler.runScript("area_9()");
        assertFalse(InputHandler.isRunning());
        vm.tick();
        assertEquals("", log.toString());
    }
}
