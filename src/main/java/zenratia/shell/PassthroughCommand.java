package zenratia.shell;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Adds a local command to a shell that simply passes
 *  the command and its arguments on to the game
 *  session's shell.
 *
 */ 
public class PassthroughCommand extends AbstractShellCommand {

    static Logger log = LoggerFactory.getLogger(PassthroughCommand.class);

    private GameSession session;
    private String cmd;

    public PassthroughCommand( GameSession session, String cmd, String... help ) {
        super(help);
        this.session = session;
        this.cmd = cmd;
    }

    @Override    
    public Object execute( CommandShell shell, String args ) {
        // Args are appended after a single space. For example, cmd "who" with args "all" sends
        // "who all". The local shell is not used.
        if( args == null ) {
            session.executeShell(cmd);
        } else {
            session.executeShell(cmd + " " + args);
        }
        return null;        
    }
}
