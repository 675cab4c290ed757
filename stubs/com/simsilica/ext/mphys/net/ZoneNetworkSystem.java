// Stand-in for the zone network system: owns a ZoneManager and, every update, runs one zone
// frame: beginUpdate on the zones and each listener, then endUpdate on each listener and the zones.
package com.simsilica.ext.mphys.net;

import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoneNetworkSystem extends AbstractGameSystem {

    private final ZoneManager zones;
    private final List<ZoneNetworkListener> listeners = new CopyOnWriteArrayList<>();

    public ZoneNetworkSystem() {
        this(new ZoneManager());
    }

    public ZoneNetworkSystem( ZoneManager zones ) {
        this.zones = zones;
    }

    public ZoneManager getZones() {
        return zones;
    }

    public void addZoneNetworkListener( ZoneNetworkListener l ) {
        listeners.add(l);
    }

    public void removeZoneNetworkListener( ZoneNetworkListener l ) {
        listeners.remove(l);
    }

    @Override
    public void update( SimTime time ) {
        long frameTime = time.getTime();
        zones.beginUpdate(frameTime);
        for( ZoneNetworkListener l : listeners ) {
            l.beginUpdate(frameTime);
        }
        for( ZoneNetworkListener l : listeners ) {
            l.endUpdate();
        }
        zones.endUpdate();
    }
}
