/*
 * Gives an entity a name by holding the name's id in the EntityData string table instead of the
 * string itself. create maps a name to an id, adding the name when it is absent, and getName maps
 * the id back. Equality and hashing use only that id, so two names compare equal exactly when
 * their ids match.
 */
package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Saves the world entity's name.
 *
 */
public class ObjectName implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectName.class);

    private int nameId;

    public ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    public static ObjectName create( String name, EntityData ed ) {
        int id = ed.getStrings().getStringId(name, false);
        if( id < 0 ) {
            // Then it wasn't found so get the 'real' id... which will create
            // an entry for it.
            id = ed.getStrings().getStringId(name, true);
        } 
        return new ObjectName(id);
    }

    public int getNameId() {
        return nameId;
    }

    public String getName( EntityData ed ) {
        // An id of -1 stands for no name and returns null. The no-argument constructor leaves 0,
        // which is looked up like any other id.
        if( nameId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(nameId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ObjectName other = (ObjectName)o;
        return other.nameId == nameId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameId);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * Without an EntityData only the id can be shown, under the nameId key; with one, the resolved
     * text appears under the name key instead.
     */
    public String toString( EntityData ed ) {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        if( ed == null ) {
            helper.add("nameId", nameId);
        } else {
            helper.add("name", getName(ed));
        }
        return helper.toString();
    } 
}
