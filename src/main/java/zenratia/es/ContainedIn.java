/*
 * Records where an entity sits: a root entity, a container entity and an x/y slot within that
 * container, kept as a persistent component. sameContainer compares only the root and the
 * container, while equals also requires the same slot. hashCode uses all four fields, which keeps
 * it consistent with equals.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainedIn implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ContainedIn.class);

    private EntityId root;
    private EntityId container;
    /**
     * Slot coordinates are kept as signed bytes, so any value outside -128..127 wraps when stored;
     * for example, 200 is read back as -56.
     */
    private byte x, y;

    public ContainedIn() {
    }

    public ContainedIn( EntityId root, EntityId container, int x, int y ) {
        this.root = root;
        this.container = container;
        this.x = (byte)x;
        this.y = (byte)y;
    }

    public EntityId getRoot() {
        return root;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * The ids themselves are compared null-safely, but check must not be null because its fields
     * are read directly. Two items in different slots of one container return true here.
     */
    public boolean sameContainer( ContainedIn check ) {

        if( !Objects.equals(root, check.root) ) {
            return false;
        }
        if( !Objects.equals(container, check.container) ) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ContainedIn other = (ContainedIn)o;
        if( !sameContainer(other) ) {
            return false;
        }
        if( other.x != x ) {
            return false;
        }
        if( other.y != y ) {
            return false;
        }
        return true;        
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, container, x, y);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("root", root)
                .add("container", container)
                .add("x", x)
                .add("y", y)
                .toString();
    } 
}
