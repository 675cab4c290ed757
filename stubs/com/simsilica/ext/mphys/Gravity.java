// Stand-in for ext.mphys Gravity: a per-entity gravity that replaces the world's default.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

public class Gravity implements EntityComponent {

    private Vec3d gravity;

    private Gravity() {
    }

    public Gravity( Vec3d gravity ) {
        this.gravity = gravity;
    }

    public Vec3d getGravity() {
        return gravity;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("gravity", gravity).toString();
    }
}
