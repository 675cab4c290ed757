// Stand-in for mblock.phys MassProperties: total mass and center of gravity of a shape,
// summed from its parts (unit density).
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

public class MassProperties {

    private double mass;
    private final Vec3d weighted = new Vec3d();

    /** Adds a point mass at the given shape-space location. */
    public void add( double m, Vec3d at ) {
        mass += m;
        weighted.x += at.x * m;
        weighted.y += at.y * m;
        weighted.z += at.z * m;
    }

    public double getMass() {
        return mass;
    }

    /** The center of gravity in shape space. */
    public Vec3d getCog() {
        if( mass <= 0 ) {
            return new Vec3d();
        }
        return new Vec3d(weighted.x / mass, weighted.y / mass, weighted.z / mass);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("mass", mass).add("cog", getCog()).toString();
    }
}
