// Stand-in for mphys Contact: one contact found during a physics step, handed to the
// control driver of body1 before its update.  body2 is null for the static world.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;

public class Contact<K, S> {

    public RigidBody<K, S> body1;
    public AbstractBody<K, S> body2;
    /** Points away from the other object, toward body1. */
    public Vec3d contactNormal;
    public Vec3d contactPoint;
    public double penetration;
    public double friction = 1;
    public double restitution;

    public Contact( RigidBody<K, S> body1, AbstractBody<K, S> body2, Vec3d contactPoint,
                    Vec3d contactNormal, double penetration ) {
        this.body1 = body1;
        this.body2 = body2;
        this.contactPoint = contactPoint;
        this.contactNormal = contactNormal;
        this.penetration = penetration;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("body1", body1 == null ? null : body1.id)
                .add("body2", body2 == null ? null : body2.id)
                .add("point", contactPoint).add("normal", contactNormal)
                .add("penetration", penetration).toString();
    }
}
