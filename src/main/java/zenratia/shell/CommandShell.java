/*
 * Holds named commands and variables for a console, splits a command line into a command name and
 * argument text, and runs the matching command against this shell. Shells chain through a parent:
 * command lookups, variable reads and the command listing fall back to the parent. A child copies
 * the parent's variables when it is created, so the child's puts don't change the parent, and get
 * still checks the parent for keys the child lacks. Output goes to a line consumer, which defaults
 * to System.out, and is also offered as a Writer.
 */
package zenratia.shell;

import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    private CommandShell parent;
    /**
     * A TreeMap keeps command names sorted, so getCommands and the help listing come out
     * alphabetically.
     */
    private Map<String, ShellCommand> commands = new TreeMap<>();
    private Map<String, Object> variables;
    private Consumer<String> output;
    private Writer writer;

    public CommandShell() {
        this(null, null, null);
    }

    public CommandShell( Consumer<String> output ) {
        this(null, null, output);
    }

    public CommandShell( CommandShell parent, Map<String, Object> variables, Consumer<String> output ) {
        this.parent = parent;
        // A supplied map is used directly, not copied, and the parent's entries are then merged
        // into it, overwriting any keys the two share.
        this.variables = variables == null ? new HashMap<>() : variables;
        setOutput(output);

        // Copy all of the variables from the parent.
        // This allows for a child scope that is independent from the parent.  
        if( parent != null ) {
            this.variables.putAll(parent.getVariables());
        }
    } 

    public Object put( String key, Object value ) {
        return variables.put(key, value);
    }

    public Object get( String key ) {
        Object result = variables.get(key);
        // A key mapped to null here counts as absent and is looked up in the parent.
        if( result == null && parent != null ) {
            result = parent.get(key);
        }
        return result;
    }

    public <T> T get( String key, T defaultValue ) {
        // The cast is unchecked, so a stored value of another type only fails where the caller
        // uses it as T.
        T result = (T)get(key);
        return result == null ? defaultValue : result;
    }
    
    public void setVariables( Map<String, Object> variables ) {
        this.variables = variables;
    }
    
    public Map<String, Object> getVariables() {
        return variables;
    }

    public Map<String,ShellCommand> getCommands() {
        if( parent != null ) {
            // Builds a fresh sorted copy in which this shell's commands override parent commands
            // of the same name; the copy is read-only.
            Map<String, ShellCommand> results = new TreeMap<>(parent.getCommands()); 
            results.putAll(commands);
            return Collections.unmodifiableMap(results);
        }
        return Collections.unmodifiableMap(commands);
    }

    public void addCommand( String name, ShellCommand command ) {
        // Only this shell's own map is checked, so a child may shadow a parent command that has
        // the same name.
        if( commands.containsKey(name) ) {
            throw new IllegalArgumentException("Command already exists for:" + name);            
        }
        commands.put(name, command);
    }

    public ShellCommand getCommand( String name ) {
        ShellCommand result = commands.get(name);
        if( result == null && parent != null ) {
            result = parent.getCommand(name);
        }
        return result;
    }

    public Object execute( String commandAndArgs ) {
        // For "say hello there" the split is 3, giving "say" and "hello there". A line with no
        // space, or one whose first character is a space (split 0), is run whole with null args.
        // For "ls " the args are the empty string.
        int split = commandAndArgs.indexOf(' ');
        if( split > 0 ) {
            String cmd = commandAndArgs.substring(0, split);
            String args = commandAndArgs.substring(split+1);
            return execute(cmd, args);
        }
        return execute(commandAndArgs, null);  
    }

    public Object execute( String command, String args ) {
        ShellCommand cmd = getCommand(command);
        if( cmd == null ) {
            throw new IllegalArgumentException("Command not found:" + command);
        }
        return cmd.execute(this, args);           
    }

    /**
     *  Sends the specified text to this shell's output.
     */
    public void echo( String msg ) {
        output.accept(msg);
    }

    public final void setOutput( Consumer<String> output ) {
        // Constructors call this, so output is never null afterwards; null selects DefaultOutput.
        this.output = output == null ? new DefaultOutput() : output;
        // The writer is rebuilt so that it wraps the consumer just set.
        this.writer = new ShellWriter(this.output);
    }
    
    public Consumer<String> getOutput() {
        if( output == null && parent != null ) {
            return parent.getOutput();
        }
        return output;
    } 

    /**
     *  Returns a Writer that wraps around the output method.
     */
    public Writer getWriter() {
        if( output == null && parent != null ) {
            return parent.getWriter();
        }
        return writer;
    }

    private static class DefaultOutput implements Consumer<String> {
       public void accept( String line ) {
            System.out.println(line);
        }  
    }
}
