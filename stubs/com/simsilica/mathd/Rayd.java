// Stand-in for com.simsilica.mathd.Rayd: a ray from an origin along a direction (used for picks).
package com.simsilica.mathd;

import com.google.common.base.MoreObjects;

public class Rayd {

    private Vec3d origin;
    private Vec3d direction;

    public Rayd( Vec3d origin, Vec3d direction ) {
        this.origin = origin.clone();
        this.direction = direction.clone();
    }

    public Vec3d getOrigin() {
        return origin;
    }

    public Vec3d getDirection() {
        return direction;
    }

    /** The point at origin + direction * t. */
    public Vec3d getPoint( double t ) {
        return direction.mult(t).addLocal(origin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("origin", origin).add("direction", direction).toString();
    }
}
