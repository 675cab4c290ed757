/*
 * Tags an entity with a type held as an id in the EntityData string table. create finds or adds
 * the type name's id, and getTypeName resolves it back. equals and hashCode depend on the id
 * alone, so one type name used across several entities yields equal components.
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
 *  Holds information about the type of an object.
 *
 */
public class ObjectTypeInfo implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ObjectTypeInfo.class);

    private int typeId;

    public ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        // A negative id from the lookup without adding means not found. Only then is the name
        // added, so an existing name keeps its id.
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            // Then it wasn't found so get the 'real' id... which will create
            // an entry for it.
            id = ed.getStrings().getStringId(typeName, true);
        } 
        return new ObjectTypeInfo(id);
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ObjectTypeInfo other = (ObjectTypeInfo)o;
        return other.typeId == typeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * Both branches print under the typeId key: the number when ed is null, otherwise the resolved
     * name, which is null for an id of -1.
     */
    public String toString( EntityData ed ) {
        String s = ed == null ? String.valueOf(typeId) : getTypeName(ed);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("typeId", s)
                .toString();
    } 
}
