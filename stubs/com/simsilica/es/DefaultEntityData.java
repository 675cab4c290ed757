// Stand-in for the in-memory entity store: thread-safe maps per component type, increasing ids,
// filtered queries, live EntitySets, component listeners and a string index.
package com.simsilica.es;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultEntityData implements ObservableEntityData {
    protected final Map<Class, Map<EntityId, EntityComponent>> components = new ConcurrentHashMap<>();
    protected final AtomicLong nextId = new AtomicLong(1);
    protected final Strings strings = new Strings();
    private final List<EntityComponentListener> listeners = new CopyOnWriteArrayList<>();

    /** Called after every change: type is the changed component type, null for ids and strings. */
    protected void changed( Class type ) {
    }

    protected Map<EntityId, EntityComponent> map( Class type ) {
        return components.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    @Override
    public EntityId createEntity() {
        EntityId result = new EntityId(nextId.getAndIncrement());
        changed(null);
        return result;
    }

    @Override
    public void removeEntity( EntityId id ) {
        for( Class type : components.keySet() ) {
            removeComponent(id, type);
        }
    }

    @Override
    public void setComponent( EntityId id, EntityComponent component ) {
        Class type = component.getClass();
        map(type).put(id, component);
        fire(new EntityChange(id, type, component));
    }

    @Override
    public void setComponents( EntityId id, EntityComponent... list ) {
        for( EntityComponent c : list ) {
            if( c != null ) {
                setComponent(id, c);
            }
        }
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId id, Class<T> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : type.cast(map.get(id));
    }

    @Override
    public boolean removeComponent( EntityId id, Class type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        if( map == null || map.remove(id) == null ) {
            return false;
        }
        fire(new EntityChange(id, type, null));
        return true;
    }

    private void fire( EntityChange change ) {
        changed(change.getComponentType());
        for( EntityComponentListener l : listeners ) {
            l.componentChange(change);
        }
    }

    @Override
    public EntityId findEntity( ComponentFilter filter, Class... types ) {
        Iterator<EntityId> it = find(filter, types, true).iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Set<EntityId> findEntities( ComponentFilter filter, Class... types ) {
        return find(filter, types, false);
    }

    private Set<EntityId> find( ComponentFilter filter, Class[] types, boolean first ) {
        Set<EntityId> result = new LinkedHashSet<>();
        Class lead = filter != null ? filter.getComponentType() : types.length > 0 ? types[0] : null;
        Map<EntityId, EntityComponent> candidates = lead == null ? null : components.get(lead);
        if( candidates == null ) {
            return result;
        }
        for( Map.Entry<EntityId, EntityComponent> e : candidates.entrySet() ) {
            if( filter != null && !filter.evaluate(e.getValue()) ) {
                continue;
            }
            boolean all = true;
            for( Class t : types ) {
                all &= getComponent(e.getKey(), t) != null;
            }
            if( all ) {
                result.add(e.getKey());
                if( first ) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public EntitySet getEntities( Class... types ) {
        return new EntitySet(this, null, types);
    }

    @Override
    public EntitySet getEntities( ComponentFilter filter, Class... types ) {
        return new EntitySet(this, filter, types);
    }

    @Override
    public void addEntityComponentListener( EntityComponentListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeEntityComponentListener( EntityComponentListener l ) {
        listeners.remove(l);
    }

    @Override
    public void close() {
        listeners.clear();
    }

    /** The string table: ids are list positions. */
    protected class Strings implements StringIndex {
        protected final List<String> list = new ArrayList<>();
        protected final Map<String, Integer> ids = new HashMap<>();

        @Override
        public synchronized int getStringId( String s, boolean create ) {
            Integer id = ids.get(s);
            if( id == null && create ) {
                id = list.size();
                list.add(s);
                ids.put(s, id);
                changed(null);
            }
            return id == null ? -1 : id;
        }

        @Override
        public synchronized String getString( int id ) {
            return id >= 0 && id < list.size() ? list.get(id) : null;
        }
    }
}
