// Stand-in for ext.mphys ObjectStatusAdapter: an ObjectStatusListener that does nothing
// unless overridden.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityId;
import com.simsilica.mphys.RigidBody;

public class ObjectStatusAdapter<S> implements ObjectStatusListener<S> {

    @Override
    public void objectLoaded( EntityId id, RigidBody<EntityId, S> body ) {
    }

    @Override
    public void objectUnloaded( EntityId id, RigidBody<EntityId, S> body ) {
    }
}
