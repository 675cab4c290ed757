/*
 * Exercises ShellService and CommandShell on their own. There is one global shell whose variables
 * and commands the child shells inherit, the children are kept one per EntityId key, and output
 * goes either to a given consumer or to the console. The second test runs a CommandSystem under a
 * GameLoop to show where commands run: a command issued from another thread is handed to the
 * loop's thread, and one issued on that thread runs at once.
 */
package zenratia.shell;

import com.simsilica.es.EntityId;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zenratia.GameConstants;
import zenratia.cmd.CommandSystem;
import zenratia.cmd.Context;

import static org.junit.jupiter.api.Assertions.*;

public class ShellTest {

    /**
     * A command that returns its argument text, or null when it is called with none.
     */
    private static ShellCommand say() {
        return new AbstractShellCommand("<text> - returns the text.") {
            public Object execute( CommandShell shell, String args ) {
                return args;
            }
        };
    }

    @Test
    public void childScopesAndOneShellPerKey() throws Exception {
        ShellService<EntityId> shells = new ShellService<>();
        CommandShell global = shells.getGlobalShell();
        // Commands added to the global shell are visible from every child, so help lists both the
        // global and the child commands.
        global.addCommand("help", new Help());
        global.put("world", "Default");
        EntityId alice = new EntityId(1);
        List<String> out = new ArrayList<>();
        // Every line the child writes, including help's listing, goes to out.
        CommandShell a = shells.createChildShell(alice, out::add);

        // The child starts with a copy: its changes stay local, later globals show through
        a.put("avatar", alice);
        a.put("world", "Mine");
        global.put("motd", "hi");
        assertEquals("Mine", a.get("world"));
        assertEquals("Default", global.get("world"));
        assertEquals("hi", a.get("motd"));
        assertNull(global.get("avatar"));
        // A missing variable gives back the passed default.
        assertEquals(7, a.get("missing", 7));

        a.addCommand("say", say());
        assertNull(global.getCommand("say"));
        assertEquals("hello there", a.execute("say hello there"));
        assertNull(a.execute("say"));
        a.execute("help");
        // help prints one line per command, its name followed by its summary; here the global help
        // comes before the child's say.
        assertEquals(Arrays.asList("help " + new Help().getSummary(), "say <text> - returns the text."), out);
        // Adding the same name twice and running an unknown command both throw.
        assertThrows(IllegalArgumentException.class, () -> a.addCommand("say", say()));
        assertThrows(IllegalArgumentException.class, () -> a.execute("nope x"));

        // A key maps to one shell, and creating a second shell for it throws until removeShell
        // drops the first.
        assertSame(a, shells.getShell(new EntityId(1)));
        assertThrows(IllegalArgumentException.class, () -> shells.createChildShell(new EntityId(1)));
        EntityId bob = new EntityId(2);
        CommandShell b = shells.createChildShell(bob, out::add);
        // Variables put into one child are not seen by another.
        assertNull(b.get("avatar"));
        assertSame(b, shells.getShell(bob));
        assertSame(a, shells.removeShell(alice));
        assertNull(shells.getShell(alice));
        // After removal the key can get a new shell.
        assertNotSame(a, shells.createChildShell(alice, out::add));

        // A shell made without an output writes to the console
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // No output consumer is given, so the writer prints to System.out, which is captured
            // here.
            shells.createChildShell(new EntityId(3)).getWriter().write("to the console\n");
        } finally {
            System.setOut(console);
        }
        assertEquals("to the console", printed.toString().trim());
    }

    @Test
    public void commandFromAnotherThreadRunsOnTheGameThread() throws Exception {
        GameSystemManager systems = new GameSystemManager();
        CommandSystem<String, Integer> cmds = new CommandSystem<>();
        // Registered so that the loop steps it. The handler records its arguments and the name of
        // the thread it ran on.
        systems.register(CommandSystem.class, cmds);
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        cmds.registerCommand("jump", (context, cmd, target, args) ->
                ran.add(context.getSource() + " " + cmd + " " + target + " " + Arrays.toString(args)
                        + " " + Thread.currentThread().getName()));
        Context<String> me = new Context<>("me");
        GameLoop loop = new GameLoop(systems, GameConstants.STEP_NANOS);
        loop.start();
        try {
            cmds.execute(me, "jump", 5, "high");
            // Called from the test thread, the command ran on the loop thread named GameLoop, with
            // target 5 and args [high].
            assertEquals("me jump 5 [high] GameLoop", ran.poll(10, TimeUnit.SECONDS));

            // On the game thread it runs at once; an unknown name is only logged
            Future<String> now = systems.enqueue(() -> {
                cmds.execute(me, "fly", 1);
                cmds.execute(me, "jump", 6);
                // No wait is needed, because the command already ran inside this task.
                return ran.poll();
            });
            assertEquals("me jump 6 [] GameLoop", now.get(10, TimeUnit.SECONDS));
        } finally {
            loop.stop();
        }
    }
}
