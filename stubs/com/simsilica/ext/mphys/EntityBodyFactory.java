// Stand-in for ext.mphys EntityBodyFactory: makes the rigid body for an entity from its
// SpawnPosition, ShapeInfo and Mass, and runs the dynamic initializers on each new body.
package com.simsilica.ext.mphys;

import com.google.common.base.Function;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mphys.RigidBody;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityBodyFactory<S> {

    static Logger log = LoggerFactory.getLogger(EntityBodyFactory.class);

    private final ShapeFactory<S> shapeFactory;
    private final Vec3d gravity;
    private final List<Function<RigidBody<EntityId, S>, Void>> initializers = new CopyOnWriteArrayList<>();

    public EntityBodyFactory( ShapeFactory<S> shapeFactory, Vec3d gravity ) {
        this.shapeFactory = shapeFactory;
        this.gravity = gravity;
    }

    public ShapeFactory<S> getShapeFactory() {
        return shapeFactory;
    }

    public void addDynamicInitializer( Function<RigidBody<EntityId, S>, Void> initializer ) {
        initializers.add(initializer);
    }

    public void removeDynamicInitializer( Function<RigidBody<EntityId, S>, Void> initializer ) {
        initializers.remove(initializer);
    }

    public S createShape( ShapeInfo info, Mass mass ) {
        S shape = shapeFactory.createShape(info, mass);
        if( shape == null ) {
            throw new IllegalArgumentException("No shape created for:" + info);
        }
        return shape;
    }

    /** Creates the body at its spawn position; the caller adds it to the space and initializes it. */
    public RigidBody<EntityId, S> createBody( EntityId id, SpawnPosition pos, ShapeInfo info, Mass mass ) {
        RigidBody<EntityId, S> body = new RigidBody<>(id, createShape(info, mass), mass.getMass(), gravity);
        body.position.set(pos.getLocation());
        if( pos.getOrientation() != null ) {
            body.orientation.set(pos.getOrientation());
        }
        return body;
    }

    /** Runs the dynamic initializers on a newly loaded body. */
    public void initialize( RigidBody<EntityId, S> body ) {
        for( Function<RigidBody<EntityId, S>, Void> f : initializers ) {
            f.apply(body);
        }
    }
}
