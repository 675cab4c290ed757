// Stand-in for ext.mphys ObjectStatusListener: hears when an entity's body is created
// (loaded) and removed (unloaded), on the game thread.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityId;
import com.simsilica.mphys.RigidBody;

public interface ObjectStatusListener<S> {

    public void objectLoaded( EntityId id, RigidBody<EntityId, S> body );

    public void objectUnloaded( EntityId id, RigidBody<EntityId, S> body );
}
