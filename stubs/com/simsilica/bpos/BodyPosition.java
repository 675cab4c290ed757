// Stand-in for the body position component: a small ring of the latest frames (time, parent,
// position and rotation relative to the parent, visible) of an object; the getters read the
// newest frame. Fields stay simple so jME's FieldSerializer can send it.
package com.simsilica.bpos;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class BodyPosition implements EntityComponent {

    private long[] times;
    private EntityId[] parents;
    private Vec3d[] positions;
    private Quatd[] rotations;
    private boolean[] visible;
    private int count;

    protected BodyPosition() {
    }

    public BodyPosition( int historySize ) {
        if( historySize < 1 ) {
            throw new IllegalArgumentException("History size must be at least 1:" + historySize);
        }
        this.times = new long[historySize];
        this.parents = new EntityId[historySize];
        this.positions = new Vec3d[historySize];
        this.rotations = new Quatd[historySize];
        this.visible = new boolean[historySize];
    }

    public synchronized void addFrame( long frameTime, EntityId parent, Vec3d pos, Quatd rot, boolean visible ) {
        int i = count % times.length;
        times[i] = frameTime;
        parents[i] = parent;
        positions[i] = pos.clone();
        rotations[i] = rot.clone();
        this.visible[i] = visible;
        count++;
    }

    private int last() {
        return count == 0 ? -1 : (count - 1) % times.length;
    }

    public int getFrameCount() {
        return Math.min(count, times.length);
    }

    public synchronized long getLastTime() {
        return count == 0 ? 0 : times[last()];
    }

    public synchronized EntityId getLastParentId() {
        return count == 0 ? null : parents[last()];
    }

    public synchronized Vec3d getLastLocation() {
        return count == 0 ? null : positions[last()].clone();
    }

    public synchronized Quatd getLastOrientation() {
        return count == 0 ? null : rotations[last()].clone();
    }

    public synchronized boolean isLastVisible() {
        return count > 0 && visible[last()];
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("frames", getFrameCount()).add("parent", getLastParentId())
                .add("location", getLastLocation()).add("orientation", getLastOrientation()).toString();
    }
}
