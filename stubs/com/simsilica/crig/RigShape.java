// Stand-in for crig RigShape: a shape driven by animation.  AnimPump sets the current
// action, phase and weight; update() poses the rig's attachment points from them.
package com.simsilica.crig;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.LinkedHashMap;
import java.util.Map;

public class RigShape extends MBlockShape {

    private final RigType type;
    protected final Map<String, AttachmentPoint> points = new LinkedHashMap<>();
    private String action;
    private double phase;
    private double weight;

    public RigShape( Group root, RigType type ) {
        super(root);
        this.type = type;
    }

    public RigType getRigType() {
        return type;
    }

    /** Sets the pose that the next update() applies. */
    public void setPose( String action, double phase, double weight ) {
        this.action = action;
        this.phase = phase;
        this.weight = weight;
    }

    public String getAction() {
        return action;
    }

    public double getPhase() {
        return phase;
    }

    /** Applies the current pose to the attachment points. */
    public void update() {
        for( AttachmentPoint p : points.values() ) {
            p.pose(phase, weight);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("type", type.getName()).add("action", action).add("phase", phase)
                .add("points", points.keySet()).toString();
    }
}
