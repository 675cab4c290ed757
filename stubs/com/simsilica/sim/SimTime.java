// Stand-in for the sim library's SimTime: the game loop's clock, advanced one fixed step per update.
package com.simsilica.sim;

import com.google.common.base.MoreObjects;

public class SimTime {

    private long frame;
    private long time;
    private double tpf;

    /** Advances the clock by one step of the given nanoseconds. */
    public void update( long stepNanos ) {
        // Unlike the library, this stub adds a step length.
        frame++;
        time += stepNanos;
        tpf = stepNanos / 1000000000.0;
    }

    /** Sets the current time, for example a persisted sim time restored at startup. */
    public void setCurrentTime( long nanos ) {
        this.time = nanos;
    }

    public long getFrame() {
        return frame;
    }

    /** The current frame time in nanoseconds. */
    public long getTime() {
        return time;
    }

    /** The step length in seconds. */
    public double getTpf() {
        return tpf;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("frame", frame).add("time", time).add("tpf", tpf).toString();
    }
}
