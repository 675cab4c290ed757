/*
 * Persistent entity component holding one long seed, set only by the constructor; the no-argument
 * constructor leaves it at zero, and toString prints the class name and value.
 */
package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldSeed implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(WorldSeed.class);
    private long seed;

    public WorldSeed() {
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + seed + "]";
    }
}
