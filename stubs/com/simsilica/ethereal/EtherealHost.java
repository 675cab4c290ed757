// Stand-in for the ethereal (network state) host, plain: records each hosted connection's object
// id and position in a NetworkStateListener, which hears the ZoneManager's frames when one is
// given. No state stream is sent.
package com.simsilica.ethereal;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtherealHost extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(EtherealHost.class);

    private static final String ATTRIBUTE = NetworkStateListener.class.getName();
    public static final double DEFAULT_RADIUS = 128;

    private final ZoneManager zones;
    private final double radius;

    public EtherealHost() {
        this(null, DEFAULT_RADIUS);
    }

    /** zones may be null; radius is how far from its object a connection sees objects. */
    public EtherealHost( ZoneManager zones, double radius ) {
        super(false);
        this.zones = zones;
        this.radius = radius;
    }

    public ZoneManager getZones() {
        return zones;
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        if( getStateListener(conn) != null ) {
            return;
        }
        NetworkStateListener l = new NetworkStateListener(conn, radius);
        conn.setAttribute(ATTRIBUTE, l);
        if( zones != null ) {
            zones.addStateListener(l);
        }
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        NetworkStateListener l = getStateListener(conn);
        if( l != null ) {
            log.debug("stopHostingOnConnection(" + conn + ")");
            conn.setAttribute(ATTRIBUTE, null);
            if( zones != null ) {
                zones.removeStateListener(l);
            }
        }
    }

    public void setConnectionObject( HostedConnection conn, long id, Vec3d position ) {
        NetworkStateListener l = getStateListener(conn);
        if( l == null ) {
            throw new IllegalStateException("Connection is not hosted:" + conn);
        }
        l.setSelf(id, position);
    }

    /** Null when the connection is not hosted. */
    public NetworkStateListener getStateListener( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE);
    }
}
