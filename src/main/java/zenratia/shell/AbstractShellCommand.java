/*
 * Base class for shell commands that stores the help lines and a one-line summary; the constructor
 * passes the help through setHelp, which takes the summary from the first help line.
 */
package zenratia.shell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShellCommand implements ShellCommand {

    static Logger log = LoggerFactory.getLogger(AbstractShellCommand.class);

    private String summary; 
    private String[] help;
    
    protected AbstractShellCommand( String... help ) {
        setHelp(help);
    }

    protected void setSummary( String summary ) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    protected final void setHelp( String... help ) {
        this.help = help;
        // An empty help array gives the summary "Unknown"; a later setSummary call replaces
        // whichever summary was derived here.
        if( help.length > 0 ) {
            this.summary = help[0];
        } else {
            this.summary = "Unknown";
        }
    }

    public String[] getHelp() {
        return help;
    }

}
