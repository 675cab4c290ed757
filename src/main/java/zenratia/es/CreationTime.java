/*
 * Persistent component holding one double timestamp; toString prints it to two decimals, so
 * 3.14159 shows as CreationTime[3.14].
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreationTime implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(CreationTime.class);

    private double time;

    /**
     * The no-argument form leaves time at 0.0.
     */
    public CreationTime() {
    }

    public CreationTime( double time ) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + String.format("%.02f", time) + "]";
    }
}
