// Stand-in for one connection's view of the server entity data: answers that connection's RMI
// calls, hiding the components its registered ComponentVisibility rules reject.
package com.simsilica.es.server;

import com.jme3.network.HostedConnection;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.net.RemoteEntityData;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostedEntityData implements RemoteEntityData {

    private final EntityData ed;
    private final HostedConnection conn;
    private final Map<Class, ComponentVisibility> visibility = new ConcurrentHashMap<>();

    public HostedEntityData( EntityData ed, HostedConnection conn ) {
        this.ed = ed;
        this.conn = conn;
    }

    public HostedConnection getConnection() {
        return conn;
    }

    /** Replaces any earlier rule for the same component type. */
    public void registerComponentVisibility( ComponentVisibility v ) {
        visibility.put(v.getComponentType(), v);
    }

    public void unregisterComponentVisibility( ComponentVisibility v ) {
        visibility.remove(v.getComponentType(), v);
    }

    @Override
    public int getStringId( String s, boolean create ) {
        return ed.getStrings().getStringId(s, create);
    }

    @Override
    public String getString( int id ) {
        return ed.getStrings().getString(id);
    }

    @Override
    public EntityComponent getComponent( EntityId id, String type ) {
        return getVisible(id, toType(type));
    }

    @Override
    public EntityId findEntity( ComponentFilter filter, List<String> types ) {
        Iterator<EntityId> it = findEntities(filter, types).iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Set<EntityId> findEntities( ComponentFilter filter, List<String> types ) {
        Class[] classes = new Class[types.size()];
        for( int i = 0; i < classes.length; i++ ) {
            classes[i] = toType(types.get(i));
        }
        Set<EntityId> result = new LinkedHashSet<>();
        for( EntityId id : ed.findEntities(filter, classes) ) {
            if( isVisible(id, classes) && (filter == null || isVisible(id, filter.getComponentType())) ) {
                result.add(id);
            }
        }
        return result;
    }

    protected boolean isVisible( EntityId id, Class... types ) {
        for( Class type : types ) {
            if( visibility.containsKey(type) && getVisible(id, type) == null ) {
                return false;
            }
        }
        return true;
    }

    protected EntityComponent getVisible( EntityId id, Class<? extends EntityComponent> type ) {
        EntityComponent c = ed.getComponent(id, type);
        ComponentVisibility v = visibility.get(type);
        if( c == null || v == null || v.isVisible(id, c) ) {
            return c;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends EntityComponent> toType( String name ) {
        try {
            Class type = Class.forName(name, false, HostedEntityData.class.getClassLoader());
            if( !EntityComponent.class.isAssignableFrom(type) ) {
                throw new IllegalArgumentException("Not a component type:" + name);
            }
            return type;
        } catch( ClassNotFoundException e ) {
            throw new IllegalArgumentException("Unknown component type:" + name, e);
        }
    }
}
