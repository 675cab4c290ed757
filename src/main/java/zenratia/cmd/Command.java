package zenratia.cmd;

/**
 *  A named command that can be executed against a target
 *  within some context.
 *
 */
public interface Command<S, T> {

    /**
     * cmd is the name the command was registered under, so one implementation can serve several
     * names.
     */
    public void execute( Context<S> context, String cmd, T target, Object... args );

}
