/*
 * Links an entity to a held target plus a manipulator type, which is kept as an id in the
 * EntityData string table rather than as text. create turns a name into that id,
 * getManipulatorTypeName turns the id back into the name, and toString(EntityData) shows either
 * the raw id or the looked-up name.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Holding implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(Holding.class);

    private EntityId target;
    private int manipulatorType;
    
    public Holding() {
    }
    
    public Holding( EntityId target, int manipulatorType ) {
        this.target = target;
        this.manipulatorType = manipulatorType;
    }
    
    /**
     * Asks for the id without adding first. A negative result is taken as not found, and the
     * second call with true registers the name, so repeated calls with one name reuse one id.
     */
    public static Holding create( EntityId target, String manipulatorTypeName, EntityData ed ) {
        int id = ed.getStrings().getStringId(manipulatorTypeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(manipulatorTypeName, true);
        }
        return new Holding(target, id);        
    }

    public EntityId getTarget() {
        return target;
    }
    
    public int getManipulatorType() {
        return manipulatorType;
    }
    
    public String getManipulatorTypeName( EntityData ed ) {
        // An id of -1 is treated as no type and yields null. A default-constructed Holding holds 0
        // here, and that 0 is passed on to the lookup.
        if( manipulatorType == -1 ) {
            return null;
        }
        return ed.getStrings().getString(manipulatorType);
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        Holding other = (Holding)o;
        if( !Objects.equals(target, other.target) ) {
            return false;
        }
        if( other.manipulatorType != manipulatorType ) {
            return false;
        }
        return true;        
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, manipulatorType);
    }
    
    @Override
    public String toString() {
        return toString(null);
    } 
    
    /**
     * With a null ed, which is what toString() passes, the raw id is printed instead of a name.
     */
    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(manipulatorType) : getManipulatorTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("target", target)
                .add("manipulatorType", s)
                .toString();
    } 
}
