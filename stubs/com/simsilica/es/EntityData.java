// Stand-in for the entity store: entities are ids, components are kept per type.
package com.simsilica.es;

import java.util.Set;

public interface EntityData {
    StringIndex getStrings();

    EntityId createEntity();

    /** Removes every component of the entity. */
    void removeEntity( EntityId id );

    void setComponent( EntityId id, EntityComponent component );

    /** Sets each non-null component. */
    void setComponents( EntityId id, EntityComponent... components );

    /** The component of that type, null when absent. */
    <T extends EntityComponent> T getComponent( EntityId id, Class<T> type );

    /** Returns true when the entity had such a component. */
    boolean removeComponent( EntityId id, Class type );

    /** Some entity having all types whose filter-type component passes filter (null = any); null when none. */
    EntityId findEntity( ComponentFilter filter, Class... types );

    /** Every entity having all types whose filter-type component passes filter (null = any). */
    Set<EntityId> findEntities( ComponentFilter filter, Class... types );

    /** A live set of the entities having all types; see EntitySet.applyChanges(). */
    EntitySet getEntities( Class... types );

    EntitySet getEntities( ComponentFilter filter, Class... types );

    /** Releases resources; persistent stores save here. */
    void close();
}
