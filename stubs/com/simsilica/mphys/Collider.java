// Stand-in helper for mphys: what a PhysicsSpace asks of the static world (its contacts and
// the correction of a body that moved into it).
package com.simsilica.mphys;

import com.simsilica.mathd.Vec3d;

import java.util.List;

public interface Collider {

    /** Adds the contacts the body has with the world at its current pose. */
    public <K, S> void findContacts( RigidBody<K, S> body, List<Contact<K, S>> store );

    /**
     * Moves the body back out of the world after it moved from the previous position; returns
     * true when the body rests on the ground.
     */
    public <K, S> boolean resolve( RigidBody<K, S> body, Vec3d previous );
}
