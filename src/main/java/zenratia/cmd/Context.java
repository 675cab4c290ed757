package zenratia.cmd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A context for running commands.  May include references to the
 *  command source and other information for context specific commands.
 *
 */
public class Context<S> {

    static Logger log = LoggerFactory.getLogger(Context.class);

    /**
     * Set only at construction; commands read the source through getSource().
     */
    private S source;

    public Context( S source ) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
