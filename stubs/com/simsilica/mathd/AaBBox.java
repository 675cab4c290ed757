// Stand-in for com.simsilica.mathd.AaBBox: an axis-aligned bounding box given by its min and max corners.
package com.simsilica.mathd;

import com.google.common.base.MoreObjects;

public class AaBBox {

    private Vec3d min;
    private Vec3d max;

    public AaBBox( Vec3d min, Vec3d max ) {
        this.min = min.clone();
        this.max = max.clone();
    }

    public Vec3d getMin() {
        return min;
    }

    public Vec3d getMax() {
        return max;
    }

    public Vec3d getCenter() {
        return min.add(max).multLocal(0.5);
    }

    /** Half the size on each axis. */
    public Vec3d getExtents() {
        return max.subtract(min).multLocal(0.5);
    }

    public boolean contains( Vec3d p ) {
        return p.x >= min.x && p.y >= min.y && p.z >= min.z
            && p.x <= max.x && p.y <= max.y && p.z <= max.z;
    }

    public boolean intersects( AaBBox b ) {
        return b.max.x >= min.x && b.max.y >= min.y && b.max.z >= min.z
            && b.min.x <= max.x && b.min.y <= max.y && b.min.z <= max.z;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("min", min).add("max", max).toString();
    }
}
