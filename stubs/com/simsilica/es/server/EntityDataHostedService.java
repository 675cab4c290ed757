// Stand-in for the entity data hosted service: shares a HostedEntityData (the server's entity
// data, filtered per connection) with every connection over jME RMI.
package com.simsilica.es.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.net.RemoteEntityData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDataHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(EntityDataHostedService.class);

    private static final String ATTRIBUTE = HostedEntityData.class.getName();

    private final EntityData ed;
    private RmiHostedService rmiService;

    public EntityDataHostedService( EntityData ed ) {
        super(true);
        this.ed = ed;
    }

    public EntityData getEntityData() {
        return ed;
    }

    /** Null when the connection is not hosted. */
    public HostedEntityData getHostedEntityData( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE);
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException(getClass().getSimpleName() + " requires an RMI service.");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        HostedEntityData hed = new HostedEntityData(ed, conn);
        conn.setAttribute(ATTRIBUTE, hed);
        rmiService.getRmiRegistry(conn).share(hed, RemoteEntityData.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
        // Only the attribute is cleared here: the HostedEntityData stays shared in the
        // connection's RMI registry and is never closed, unlike Zay-ES, whose service closes it
        // when hosting on a connection stops.
        conn.setAttribute(ATTRIBUTE, null);
    }
}
