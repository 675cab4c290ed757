/*
 * ES component that records which blueprint entity a milieu source was created from; equality,
 * hash and string form depend on that single id.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Indicates that this milieu source came from a
 *  blueprint identified by blueprintId.
 *
 */
public class BlueprintSource implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(BlueprintSource.class);

    /**
     * Null when built with the no-argument constructor; equals and hashCode handle that through
     * Objects.
     */
    private EntityId blueprintId;

    public BlueprintSource() {
    }

    public BlueprintSource( EntityId blueprintId ) {
        this.blueprintId = blueprintId;
    }

    public EntityId getBlueprintId() {
        return blueprintId;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) return true;
        if( o == null || o.getClass() != getClass() ) return false;
        BlueprintSource other = (BlueprintSource)o;
        if( !Objects.equals(this.blueprintId, other.blueprintId) ) return false;
        return true;
    }
 
    @Override   
    public int hashCode() {
        return Objects.hash(blueprintId);
    }
 
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[blueprintId:" + blueprintId + "]";
    }
}
