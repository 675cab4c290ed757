// Stand-in for a connection's network state listener: told of every zone frame, it records the
// latest positions of the objects near the connection's own object (its avatar, things attached
// to it, and objects within the view radius). No state is streamed to the client.
package com.simsilica.ethereal;

import com.google.common.base.MoreObjects;
import com.jme3.network.HostedConnection;
import com.simsilica.mathd.AaBBox;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkStateListener {

    private final HostedConnection conn;
    private final double radius;
    private volatile long self = -1;
    private volatile Vec3d selfPos;
    private volatile long frameTime;
    private final Map<Long, Vec3d> positions = new ConcurrentHashMap<>();

    public NetworkStateListener( HostedConnection conn, double radius ) {
        this.conn = conn;
        this.radius = radius;
    }

    public HostedConnection getConnection() {
        return conn;
    }

    public void setSelf( long id, Vec3d pos ) {
        this.self = id;
        this.selfPos = pos == null ? null : pos.clone();
    }

    public long getSelf() {
        return self;
    }

    public Vec3d getSelfPosition() {
        return selfPos;
    }

    public void beginFrame( long time ) {
        this.frameTime = time;
    }

    /** pos/rot are relative to the parent; bounds (may be null) are the world bounds of the body. */
    public void objectUpdated( long parent, long id, boolean active, Vec3d pos, Quatd rot, AaBBox bounds ) {
        Vec3d world = bounds != null ? bounds.getCenter() : parent > 0 ? null : pos;
        if( id == self || parent == self ) {
            if( world != null ) {
                selfPos = world;
            }
            positions.put(id, pos);
        } else if( world != null && selfPos != null && world.subtract(selfPos).length() <= radius ) {
            positions.put(id, pos);
        } else {
            positions.remove(id);
        }
    }

    public void objectRemoved( long id ) {
        positions.remove(id);
    }

    public void endFrame() {
    }

    public long getFrameTime() {
        return frameTime;
    }

    public boolean isKnown( long id ) {
        return id == self || positions.containsKey(id);
    }

    /** The latest position told for the object (relative to its parent), null when not known. */
    public Vec3d getPosition( long id ) {
        return positions.get(id);
    }

    public Set<Long> getKnownObjects() {
        return positions.keySet();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("conn", conn).add("self", self)
                .add("known", positions.size()).toString();
    }
}
