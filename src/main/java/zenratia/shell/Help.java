/*
 * Shell command that, given no argument, lists each visible command name with its summary, or else
 * prints the full help of the named command, with the name placed before its first help line.
 */
package zenratia.shell;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Returns help information about the registered
 *  commands.
 *
 */ 
public class Help extends AbstractShellCommand {

    static Logger log = LoggerFactory.getLogger(Help.class);

    public Help() {
        super( "[command] - shows the help for all commands or a specific command.",
               "If 'command' is not specified then the summary of all commands is",
               "displayed.  Otherwise the full help for the specific command is shown." );
    }

    @Override    
    public Object execute( CommandShell shell, String args ) {
        if( args == null ) {
            // getCommands includes the parent's commands, sorted by name.
            for( Map.Entry<String, ShellCommand> e : shell.getCommands().entrySet() ) {
                shell.getOutput().accept( e.getKey() + " " + e.getValue().getSummary() );
            }               
        } else {                
            // The argument text is used as the exact command name, so any extra words or spaces
            // are part of the lookup.
            ShellCommand cmd = shell.getCommand(args);
            String[] help = cmd.getHelp();
            for( int i = 0; i < help.length; i++ ) {
                // For "help say" the output begins "say <text> - Sends the specified text to the
                // chat.", and the remaining lines follow unchanged.
                if( i == 0 ) {
                    shell.getOutput().accept( args + " " + help[0] );
                } else {
                    shell.getOutput().accept( help[i] );
                }
            } 
        }                    
        return null;
    }
}
