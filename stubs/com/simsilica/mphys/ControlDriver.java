// Stand-in for mphys ControlDriver: game code that steers one rigid body every physics step.
package com.simsilica.mphys;

public interface ControlDriver<K, S> {

    /** Called when the driver is set on a body. */
    public void initialize( RigidBody<K, S> body );

    /** Called when the driver is removed from its body. */
    public void terminate( RigidBody<K, S> body );

    /** Called for each contact of the step, before update(). */
    public void newContact( Contact<K, S> contact );

    /** Called once per step before the body is integrated; frameTime in nanoseconds. */
    public void update( long frameTime, double step );
}
