/*
 * Declares a class whose only member is a static logger.
 */
package zenratia.es.vars;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVars {

    static Logger log = LoggerFactory.getLogger(LocalVars.class);
}
