// Stand-in for com.simsilica.mathd.trans.PositionTransition3d: one frame of a recorded path.
// It moves from the previous frame's end state (at the previous end time) to its own position
// and rotation (at its time): position linearly, rotation by slerp. Without a previous frame it
// is constant.
package com.simsilica.mathd.trans;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class PositionTransition3d {

    private long startTime;
    private long endTime;
    private Vec3d startPos;
    private Vec3d endPos;
    private Quatd startRot;
    private Quatd endRot;
    private boolean visible;

    public PositionTransition3d( long time, Vec3d pos, Quatd rot, boolean visible ) {
        this.startTime = this.endTime = time;
        this.startPos = this.endPos = pos;
        this.startRot = this.endRot = rot;
        this.visible = visible;
    }

    /** Starts this transition where the previous one ended. */
    public void setPreviousTransition( PositionTransition3d prev ) {
        this.startTime = prev.endTime;
        this.startPos = prev.endPos;
        this.startRot = prev.endRot;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean containsTime( long t ) {
        return t >= startTime && t <= endTime;
    }

    /** Fraction of the way from start to end at t; clamped to 0..1 when asked, else extrapolated. */
    private double fraction( long t, boolean clamp ) {
        if( endTime == startTime ) {
            return 1;
        }
        double f = (double)(t - startTime) / (endTime - startTime);
        return clamp ? Math.max(0, Math.min(1, f)) : f;
    }

    public Vec3d getPosition( long t, boolean clamp ) {
        double f = fraction(t, clamp);
        return endPos.subtract(startPos).multLocal(f).addLocal(startPos);
    }

    public Quatd getRotation( long t, boolean clamp ) {
        return startRot.slerp(endRot, fraction(t, clamp));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("startTime", startTime).add("endTime", endTime)
                .add("startPos", startPos).add("endPos", endPos)
                .add("startRot", startRot).add("endRot", endRot).toString();
    }
}
