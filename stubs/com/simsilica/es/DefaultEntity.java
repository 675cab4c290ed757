// Stand-in helper: the Entity kept by an EntitySet, holding the watched components' current values.
package com.simsilica.es;

import com.google.common.base.MoreObjects;
import java.util.Arrays;

public class DefaultEntity implements Entity {
    private final EntityId id;
    private final Class[] types;
    private EntityComponent[] components;

    public DefaultEntity( EntityId id, Class[] types, EntityComponent[] components ) {
        this.id = id;
        this.types = types;
        this.components = components;
    }

    @Override
    public EntityId getId() {
        return id;
    }

    @Override
    public <T extends EntityComponent> T get( Class<T> type ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] == type ) {
                return type.cast(components[i]);
            }
        }
        return null;
    }

    /** Replaces the values; returns true when any of them is a different object. */
    boolean setComponents( EntityComponent[] values ) {
        boolean changed = false;
        for( int i = 0; i < values.length; i++ ) {
            changed |= values[i] != components[i];
        }
        components = values;
        return changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("components", Arrays.asList(components)).toString();
    }
}
