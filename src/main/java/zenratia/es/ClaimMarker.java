package zenratia.es;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Marks an entity as something that is linked to
 *  a particular claim, perhaps modifying the
 *  claim's permissions.  The type is a user oriented
 *  type name.  The entity will also have a specific
 *  component associated with it for whatever functionality
 *  it actually provides.
 *
 */
public class ClaimMarker implements EntityComponent, PersistentComponent {

    static Logger log = LoggerFactory.getLogger(ClaimMarker.class);

    private EntityId claim;
    private int typeId;

    /**
     * The no-argument constructor is private, so reflection has to be used to create an empty
     * instance.
     */
    private ClaimMarker() {
    }

    public ClaimMarker( EntityId claim, int typeId ) {
        this.claim = claim;
        this.typeId = typeId;
    }

    /**
     * Reuses an existing string id when there is one and adds the name to the table only when
     * missing.
     */
    public static ClaimMarker create( EntityId claim, String typeName, EntityData ed ) {
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            id = ed.getStrings().getStringId(typeName, true);
        }
        return new ClaimMarker(claim, id);
    }

    public EntityId getClaim() {
        return claim;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName( EntityData ed ) {
        // -1 means no type; any other id is resolved through the string table.
        if( typeId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(typeId);
    }
 
    @Override
    public String toString() {
        return toString(null);
    }
    
    public String toString( EntityData ed ) {
        // Without EntityData the numeric type id is shown in place of the name.
        String s = (ed == null ? String.valueOf(typeId) : getTypeName(ed));

        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("claim", claim)
                .add("typeId", s)
                .toString();
    }
}
