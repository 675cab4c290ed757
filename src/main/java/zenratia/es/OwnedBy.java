/*
 * Entity component that holds a single owner id and is marked persistent. The id is set once
 * through the constructor and only read afterwards.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Names the entity (a player, or the world) that owns this entity.
 */
public class OwnedBy implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(OwnedBy.class);

    private EntityId owner;

    /**
     *  For serialization only.
     */
    private OwnedBy() {
    }

    /**
     * A null owner is stored as given and printed unchanged by toString.
     */
    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("owner", owner)
                .toString();
    }
}
