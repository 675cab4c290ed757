// Stand-in for the entity-to-object container: keeps one T per entity of an EntitySet, calling
// addObject/updateObject/removeObject as entities appear, change and go.
package com.simsilica.es;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EntityContainer<T> {
    private final EntityData ed;
    private final Class[] types;
    private final Map<EntityId, T> objects = new ConcurrentHashMap<>();
    private EntitySet entities;
    private volatile T[] array;

    protected EntityContainer( EntityData ed, Class... types ) {
        this.ed = ed;
        this.types = types;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    /** Starts watching and adds the entities that already match. */
    public void start() {
        entities = ed.getEntities(types);
        for( Entity e : entities ) {
            add(e);
        }
        array = null;
    }

    /** Applies the entity changes; returns true when something changed. */
    public boolean update() {
        if( entities == null || !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            add(e);
        }
        for( Entity e : entities.getChangedEntities() ) {
            T object = objects.get(e.getId());
            if( object != null ) {
                updateObject(object, e);
            }
        }
        array = null;
        return true;
    }

    private void add( Entity e ) {
        T object = addObject(e);
        if( object != null ) {
            objects.put(e.getId(), object);
        }
    }

    /** Removes every object and releases the entity set. */
    public void stop() {
        if( entities == null ) {
            return;
        }
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        objects.clear();
        entities.release();
        entities = null;
        array = null;
    }

    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    /** The current objects in a real T[] (T read from the subclass's generic superclass). */
    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        T[] result = array;
        if( result == null ) {
            Collection<T> values = objects.values();
            result = values.toArray((T[])Array.newInstance(elementType(), values.size()));
            array = result;
        }
        return result;
    }

    private Class<?> elementType() {
        for( Class<?> c = getClass(); c != null && c != EntityContainer.class; c = c.getSuperclass() ) {
            Type t = c.getGenericSuperclass();
            if( t instanceof ParameterizedType && ((ParameterizedType)t).getRawType() == EntityContainer.class ) {
                Type arg = ((ParameterizedType)t).getActualTypeArguments()[0];
                if( arg instanceof ParameterizedType ) {
                    arg = ((ParameterizedType)arg).getRawType();
                }
                return arg instanceof Class ? (Class<?>)arg : Object.class;
            }
        }
        return Object.class;
    }
}
