/*
 * Shell command that passes its argument text unchanged to the consumer given in the constructor,
 * which sends it as chat; with no argument text the consumer receives null, and the command
 * returns null.
 */
package zenratia.shell;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sends chat to the world.
 *
 */ 
public class Say extends AbstractShellCommand {

    static Logger log = LoggerFactory.getLogger(Say.class);

    private Consumer<String> consumer;

    public Say( Consumer<String> consumer ) {
        super( "<text> - Sends the specified text to the chat.",
               "",
               "Example:",
               "say Hello, everybody!" );
        this.consumer = consumer;
    }

    @Override    
    public Object execute( CommandShell shell, String args ) {
        consumer.accept(args);
        return null;
    }
}
