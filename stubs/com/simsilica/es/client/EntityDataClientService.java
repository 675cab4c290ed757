// Stand-in for the entity data client service: getEntityData() is a read-only EntityData whose
// string index, getComponent and findEntity/findEntities calls go to the server over jME RMI;
// every other EntityData call throws UnsupportedOperationException.
package com.simsilica.es.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.StringIndex;
import com.simsilica.es.net.RemoteEntityData;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class EntityDataClientService extends AbstractClientService {

    private RmiClientService rmiService;
    private RemoteEntityData delegate;
    private final StringIndex strings = new StringIndex() {
        public int getStringId( String s, boolean create ) {
            return getDelegate().getStringId(s, create);
        }

        public String getString( int id ) {
            return getDelegate().getString(id);
        }
    };
    // A proxy so that only the supported calls need code here.
    private final EntityData ed = (EntityData)Proxy.newProxyInstance(EntityData.class.getClassLoader(),
                                        new Class[] { EntityData.class }, (proxy, m, args) -> invoke(m, args));

    public EntityDataClientService() {
    }

    /** Usable before the connection is up; the remote calls need it. */
    public EntityData getEntityData() {
        return ed;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("EntityDataClientService requires RMI service");
        }
    }

    private Object invoke( Method m, Object[] args ) {
        switch( m.getName() ) {
            case "getStrings":
                return strings;
            case "getComponent":
                return getDelegate().getComponent((EntityId)args[0], ((Class)args[1]).getName());
            case "findEntity":
                return getDelegate().findEntity((ComponentFilter)args[0], names((Class[])args[1]));
            case "findEntities":
                return getDelegate().findEntities((ComponentFilter)args[0], names((Class[])args[1]));
            case "close":
                return null;
            case "toString":
                return "EntityDataClientService.EntityData[" + delegate + "]";
            case "hashCode":
                return System.identityHashCode(ed);
            case "equals":
                return ed == args[0];
            // Every call not handled above throws in this stub, getEntities included, whereas the
            // Zay-ES network client's EntityData also serves getEntities, returning EntitySets
            // kept current from the server, and throws for the calls that would write.
            default:
                throw new UnsupportedOperationException("Not supported on the client:" + m.getName());
        }
    }

    private static List<String> names( Class[] types ) {
        List<String> result = new ArrayList<>();
        for( Class c : types ) {
            result.add(c.getName());
        }
        return result;
    }

    private RemoteEntityData getDelegate() {
        if( delegate == null ) {
            delegate = rmiService == null ? null : rmiService.getRemoteObject(RemoteEntityData.class);
            if( delegate == null ) {
                throw new RuntimeException("No remote entity data found");
            }
        }
        return delegate;
    }
}
