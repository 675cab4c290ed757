// Stand-in for ext.mphys SpawnPosition: where an entity's body is created (persistent
// component), with the id of its cell in the given grid.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class SpawnPosition implements EntityComponent, PersistentComponent {

    private long binId;
    private Vec3d location;
    private Quatd orientation;

    private SpawnPosition() {
    }

    public SpawnPosition( Grid grid, Vec3d location ) {
        this(grid, location, new Quatd());
    }

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this.binId = grid.worldToId(location);
        this.location = location.clone();
        this.orientation = orientation.clone();
    }

    public long getBinId() {
        return binId;
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("binId", binId).add("location", location).add("orientation", orientation).toString();
    }
}
