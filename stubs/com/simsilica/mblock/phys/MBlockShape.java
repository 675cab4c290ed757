// Stand-in for mblock.phys MBlockShape: a physics shape made of a root Part (often a Group),
// with its mass properties and bounds computed from the parts.  A body's position is the
// shape's origin.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.AaBBox;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.RigidBody;

public class MBlockShape {

    private final Part root;

    public MBlockShape( Part root ) {
        this.root = root;
    }

    public Part getPart() {
        return root;
    }

    /** Mass and center of gravity from the current parts. */
    public MassProperties getMass() {
        MassProperties result = new MassProperties();
        root.addMass(new Vec3d(), new Quatd(), result);
        return result;
    }

    /** The world position of the shape's origin for the body. */
    public Vec3d getWorldShapeOrigin( RigidBody body ) {
        return body.position.clone();
    }

    /** The shape-space bounds. */
    public AaBBox getBounds() {
        return getWorldBounds(new Vec3d(), new Quatd());
    }

    /** The axis-aligned world bounds of the shape posed at (pos, rot). */
    public AaBBox getWorldBounds( Vec3d pos, Quatd rot ) {
        Vec3d min = new Vec3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Vec3d max = new Vec3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        root.addBounds(pos, rot, min, max);
        if( min.x > max.x ) {
            // No geometry at all
            return new AaBBox(pos.clone(), pos.clone());
        }
        return new AaBBox(min, max);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("root", root).toString();
    }
}
