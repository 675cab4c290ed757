package zenratia.shell;

/**
 *  Interface for dynamic console commands that take
 *  string arguments and optionally produce a string
 *  result.
 *
 */ 
public interface ShellCommand {

    /**
     *  Executes the command with the specified arguments and returns
     *  the result.  This can be a simple command or it can execute
     *  groovy code, for example.  Execution is in the same thread
     *  as the caller so any lengthy execution should run in a seperate
     *  thread.
     */
    public Object execute( CommandShell shell, String args );

    /**
     *  Returns an abbreviated help for this command usually
     *  just args and a short description.
     */
    public String getSummary();
    
    /**
     *  Returns an array of the lines of help text for
     *  this command.  The first line is usually
     *  the same 'summary'.
     */
    public String[] getHelp();
}
