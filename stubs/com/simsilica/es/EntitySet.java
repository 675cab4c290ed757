// Stand-in for a live entity query: the entities having all watched types (and passing the filter),
// brought up to date by applyChanges() with the added/changed/removed entities since the last call.
package com.simsilica.es;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class EntitySet extends AbstractSet<Entity> {
    private final ObservableEntityData ed;
    private final ComponentFilter filter;
    private final Class[] types;
    private final Map<EntityId, DefaultEntity> entities = new LinkedHashMap<>();
    private final Set<EntityId> dirty = ConcurrentHashMap.newKeySet();
    private final Set<Entity> added = new LinkedHashSet<>();
    private final Set<Entity> changed = new LinkedHashSet<>();
    private final Set<Entity> removed = new LinkedHashSet<>();
    private final EntityComponentListener listener = this::componentChange;

    public EntitySet( ObservableEntityData ed, ComponentFilter filter, Class... types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types.clone();
        // Listen first so nothing changing during the initial load is missed
        ed.addEntityComponentListener(listener);
        for( EntityId id : ed.findEntities(filter, types) ) {
            refresh(id);
        }
        added.clear();
    }

    private void componentChange( EntityChange change ) {
        Class type = change.getComponentType();
        boolean watched = filter != null && filter.getComponentType() == type;
        for( Class t : types ) {
            watched |= t == type;
        }
        if( watched ) {
            dirty.add(change.getEntityId());
        }
    }

    /** Applies the changes seen since the last call; true when the set or an entity in it changed. */
    public boolean applyChanges() {
        added.clear();
        changed.clear();
        removed.clear();
        for( Iterator<EntityId> it = dirty.iterator(); it.hasNext(); ) {
            EntityId id = it.next();
            it.remove();
            refresh(id);
        }
        return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }

    // Reads the entity's current components and adds, updates or removes it
    private void refresh( EntityId id ) {
        EntityComponent[] values = new EntityComponent[types.length];
        boolean matches = true;
        for( int i = 0; i < types.length && matches; i++ ) {
            values[i] = ed.getComponent(id, types[i]);
            matches = values[i] != null;
        }
        if( matches && filter != null ) {
            EntityComponent c = ed.getComponent(id, filter.getComponentType());
            matches = c != null && filter.evaluate(c);
        }
        DefaultEntity e = entities.get(id);
        if( !matches ) {
            if( e != null ) {
                entities.remove(id);
                removed.add(e);
            }
        } else if( e == null ) {
            e = new DefaultEntity(id, types, values);
            entities.put(id, e);
            added.add(e);
        } else if( e.setComponents(values) ) {
            changed.add(e);
        }
    }

    public Set<Entity> getAddedEntities() {
        return added;
    }

    public Set<Entity> getChangedEntities() {
        return changed;
    }

    public Set<Entity> getRemovedEntities() {
        return removed;
    }

    public Entity getEntity( EntityId id ) {
        return entities.get(id);
    }

    /** Stops listening for changes. */
    public void release() {
        ed.removeEntityComponentListener(listener);
        dirty.clear();
    }

    @Override
    public Iterator<Entity> iterator() {
        return Collections.<Entity>unmodifiableCollection(entities.values()).iterator();
    }

    @Override
    public int size() {
        return entities.size();
    }
}
