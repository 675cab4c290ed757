// Stand-in for an entity seen through an EntitySet: its id and its current watched components.
package com.simsilica.es;

public interface Entity {
    EntityId getId();

    /** The component of that type as of the last EntitySet.applyChanges(), null when absent. */
    <T extends EntityComponent> T get( Class<T> type );
}
