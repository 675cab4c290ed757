// Stand-in for entity data that keeps some component types on disk across restarts.
package com.simsilica.es;

public interface PersistentEntityData extends EntityData {
    /** Makes components of this type persistent even though it does not implement PersistentComponent. */
    void markPersistentType( Class<? extends EntityComponent> type );
}
