/*
 * Points at what something is focused on, either an entity or a block type, told apart by a type
 * byte that shares one long id field. The static factories fill both fields and the is/get methods
 * read them back. equals and hashCode compare type and id together, so entity 5 and block type 5
 * stay distinct.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectFocus implements EntityComponent {

    static Logger log = LoggerFactory.getLogger(ObjectFocus.class);

    public static final byte TYPE_ENTITY = 0;
    public static final byte TYPE_BLOCK = 1;
    
    private byte type;
    private long id;

    private ObjectFocus() {
    }
    
    public ObjectFocus( byte type, long id ) {
        this.type = type;
        this.id = id;
    }

    public static ObjectFocus entity( EntityId target ) {
        return new ObjectFocus(TYPE_ENTITY, target.getId());
    }
    
    /**
     * The int block type widens to long without change; for example, 7 stays 7.
     */
    public static ObjectFocus blockType( int blockType ) {
        return new ObjectFocus(TYPE_BLOCK, blockType);
    }
    
    public int getType() {
        return type;
    }
    
    public long getId() {
        return id;
    }
    
    public boolean isEntity() {
        return TYPE_ENTITY == type;
    }
    
    public boolean isBlockType() {
        return TYPE_BLOCK == type;
    }
    
    /**
     * For a block focus this returns null rather than building an id from the block type.
     */
    public EntityId getEntityId() {
        return isEntity() ? new EntityId(id) : null;
    }

    @Override
    public int hashCode() { 
        return Objects.hash(type, id);
    }
    
    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ObjectFocus other = (ObjectFocus)o;
        if( other.type != type ) {
            return false;
        }
        if( other.id != id ) {
            return false;
        }
        return true;        
    }

    @Override
    public String toString() {
        switch( type ) {
            case TYPE_ENTITY:
                return getClass().getSimpleName() + "[" + new EntityId(id) + "]";
            case TYPE_BLOCK:
                return getClass().getSimpleName() + "[blockType:" + id + "]";
        }   
        // Reached only when type matches neither constant, such as a focus built with type 2
        // through the public constructor.
        return getClass().getSimpleName() + "[type:" + type + ", id:" + id + "]";
    } 
}
