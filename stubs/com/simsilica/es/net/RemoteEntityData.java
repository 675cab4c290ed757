// Stand-in for the entity data's RMI face: what a client may ask of the server's entity data.
// Component types travel as class names; filters travel as themselves (FieldFilter/AndFilter
// are jME-serializable).
package com.simsilica.es.net;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Set;

public interface RemoteEntityData {
    int getStringId( String s, boolean create );

    String getString( int id );

    /** The component of the named type as this connection may see it, null when absent or hidden. */
    EntityComponent getComponent( EntityId id, String type );

    /** Some visible entity having all types whose filter-type component passes filter (null = any). */
    EntityId findEntity( ComponentFilter filter, List<String> types );

    Set<EntityId> findEntities( ComponentFilter filter, List<String> types );
}
