// Stand-in for ext.mphys Impulse: a one-time velocity change applied to the entity's body,
// after which MPhysSystem removes the component.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

public class Impulse implements EntityComponent {

    private Vec3d linearVelocity;
    private Vec3d angularVelocity;

    private Impulse() {
    }

    public Impulse( Vec3d linearVelocity, Vec3d angularVelocity ) {
        this.linearVelocity = linearVelocity;
        this.angularVelocity = angularVelocity;
    }

    public Vec3d getLinearVelocity() {
        return linearVelocity;
    }

    public Vec3d getAngularVelocity() {
        return angularVelocity;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("linear", linearVelocity).add("angular", angularVelocity).toString();
    }
}
