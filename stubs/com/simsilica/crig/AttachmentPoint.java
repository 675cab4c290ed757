// Stand-in for crig AttachmentPoint: a named point of a character rig whose current pose
// (relative to the rig's origin) follows the animation: it swings along Z with the phase.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class AttachmentPoint {

    private final String name;
    private final Vec3d base;
    private final Quatd baseRotation;
    private final double swing;
    private final Vec3d translation = new Vec3d();
    private final Quatd rotation = new Quatd();

    public AttachmentPoint( String name, Vec3d base, Quatd baseRotation, double swing ) {
        this.name = name;
        this.base = base.clone();
        this.baseRotation = baseRotation.clone();
        this.swing = swing;
        pose(0, 0);
    }

    public String getName() {
        return name;
    }

    /** Poses the point for the animation phase (in cycles) and swing weight. */
    public void pose( double phase, double weight ) {
        double s = Math.sin(phase * 2 * Math.PI) * swing * weight;
        translation.set(base.x, base.y + Math.abs(s) * 0.25, base.z + s);
        rotation.set(new Quatd().fromAngles(-s, 0, 0).mult(baseRotation));
    }

    public Vec3d getTranslation() {
        return translation;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name).add("translation", translation).add("rotation", rotation).toString();
    }
}
