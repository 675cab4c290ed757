// Stand-in for mphys BinIndex: the loaded rigid bodies by key (no spatial bins here).
package com.simsilica.mphys;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BinIndex<K, S> {

    private final Map<K, RigidBody<K, S>> bodies = new LinkedHashMap<>();

    /** Returns the loaded body for the key or null. */
    public RigidBody<K, S> getRigidBody( K id ) {
        return bodies.get(id);
    }

    public Collection<RigidBody<K, S>> getRigidBodies() {
        return Collections.unmodifiableCollection(bodies.values());
    }

    void add( RigidBody<K, S> body ) {
        bodies.put(body.id, body);
    }

    RigidBody<K, S> remove( K id ) {
        return bodies.remove(id);
    }
}
