// Stand-in for the zone manager: keeps each object's latest parent/position/rotation/bounds/
// active state, counts begin/endUpdate frames and, at each endUpdate, hands that frame's
// updates and removals to its NetworkStateListeners. No zone grid, no state stream.
package com.simsilica.ethereal.zone;

import com.google.common.base.MoreObjects;
import com.simsilica.ethereal.NetworkStateListener;
import com.simsilica.mathd.AaBBox;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZoneManager {

    private final Map<Long, Entry> entries = new ConcurrentHashMap<>();
    private final Map<Long, Entry> updated = new LinkedHashMap<>();
    private final Set<Long> removed = new LinkedHashSet<>();
    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private long frameTime;
    private long frameCount;

    public void addStateListener( NetworkStateListener l ) {
        listeners.add(l);
    }

    public void removeStateListener( NetworkStateListener l ) {
        listeners.remove(l);
    }

    public synchronized void beginUpdate( long time ) {
        this.frameTime = time;
    }

    /** Records the object's state; pos/rot are relative to the parent (0 or less = none). */
    public synchronized void updateEntity( long parent, long id, boolean active, Vec3d pos, Quatd rot, AaBBox bounds ) {
        Entry e = new Entry(parent, id, active, pos.clone(), rot.clone(), bounds);
        entries.put(id, e);
        updated.put(id, e);
        removed.remove(id);
    }

    public synchronized void remove( long id ) {
        entries.remove(id);
        updated.remove(id);
        removed.add(id);
    }

    /** Ends the frame: counts it and tells the listeners what changed in it. */
    public synchronized void endUpdate() {
        frameCount++;
        // Listeners hear each frame here, on the thread that calls endUpdate and while the monitor
        // is held. In SimEthereal a separate StateCollector thread collects frames and delivers
        // them to the listeners.
        for( NetworkStateListener l : listeners ) {
            l.beginFrame(frameTime);
            for( Entry e : updated.values() ) {
                l.objectUpdated(e.parent, e.id, e.active, e.pos, e.rot, e.bounds);
            }
            for( Long id : removed ) {
                l.objectRemoved(id);
            }
            l.endFrame();
        }
        updated.clear();
        removed.clear();
    }

    public long getFrameTime() {
        return frameTime;
    }

    public long getFrameCount() {
        return frameCount;
    }

    /** The latest state of the object, null when unknown or removed. */
    public Entry getEntry( long id ) {
        return entries.get(id);
    }

    public List<Entry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    public static class Entry {
        public final long parent;
        public final long id;
        public final boolean active;
        public final Vec3d pos;
        public final Quatd rot;
        public final AaBBox bounds;

        Entry( long parent, long id, boolean active, Vec3d pos, Quatd rot, AaBBox bounds ) {
            this.parent = parent;
            this.id = id;
            this.active = active;
            this.pos = pos;
            this.rot = rot;
            this.bounds = bounds;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("id", id).add("parent", parent)
                    .add("active", active).add("pos", pos).add("rot", rot).toString();
        }
    }
}
