/*
 * Persistent entity component holding one long age, set only by the constructor; the no-argument
 * constructor leaves it at zero, and toString prints the class name and value.
 */
package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldAge implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(WorldAge.class);
    private long age;

    public WorldAge() {
    }

    public WorldAge( long age ) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + age + "]";
    }
}
