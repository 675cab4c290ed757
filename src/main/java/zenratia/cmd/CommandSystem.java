package zenratia.cmd;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a collection of Commands.
 *
 */
public class CommandSystem<S,T> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(CommandSystem.class);

    private Thread gameThread;
    private Map<String, Command<S,T>> commands = new HashMap<>();

    public CommandSystem() {
    }

    /**
     *  Registers a command with the specified types.
     */
    public void registerCommand( String name, Command<S,T> cmd, Class... argTypes ) {
        // Registering an existing name replaces the earlier command. argTypes is accepted but not
        // kept.
        commands.put(name, cmd);
    }

    /**
     * This is the live key set, so it changes with later registrations.
     */
    public Set<String> getCommandNames() {
        return commands.keySet();
    }

    /**
     *  Executes the specified command with the specified args now if
     *  we are on the right thread context, otherwise later.
     */
    public void execute( Context<S> context, String cmd, T target, Object... args ) {
        // Until start() has run, gameThread is null, so every call is queued.
        if( gameThread != Thread.currentThread() ) {
            executeLater(context, cmd, target, args);
            return;
        }
        executeNow(context, cmd, target, args);
    }

    /**
     *  Always executes the command on the game Executor in the game
     *  system manager.
     */
    public void executeLater(Context<S> context, String cmd, T target, Object... args) {
        Callable<Void> callable = () -> {
            executeNow(context, cmd, target, args);
            return null;
        };
        getManager().enqueue(callable);
    }

    /**
     * An unknown name makes commands.get() return null; the resulting NullPointerException is
     * caught and logged like any other command failure.
     */
    protected void executeNow( Context<S> context, String cmd, T target, Object... args ) {
        try {
            Command<S,T> command = commands.get(cmd);
            command.execute(context, cmd, target, args);
        } catch( RuntimeException e ) {
            log.error("Error running command:" + cmd, e);
        }
    }


    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }

    @Override 
    public void start() {
        // Remembers the thread that started the system as the one where commands may run at once.
        this.gameThread = Thread.currentThread();
    }

    @Override    
    public void update( SimTime tpf ) {
    }

    @Override 
    public void stop() {
    }

}
