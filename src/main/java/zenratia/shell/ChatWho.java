/*
 * Shell command that ignores its arguments, writes a header line and then each player name from
 * the chat client service, indented four spaces, to the calling shell's output, and returns null.
 */
package zenratia.shell;

import com.simsilica.net.client.ChatClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks the chat server for the list of online players.
 *
 */ 
public class ChatWho extends AbstractShellCommand {

    static Logger log = LoggerFactory.getLogger(ChatWho.class);

    private ChatClientService chat;

    public ChatWho( ChatClientService chat ) {
        super( "Lists the logged in player characters" );
        this.chat = chat;
    }

    @Override    
    public Object execute( CommandShell shell, String args ) {
        shell.getOutput().accept("Online characters:");
        for( String name : chat.getPlayerNames() ) {
            shell.getOutput().accept("    " + name); 
        }
        return null;
    }    
}
