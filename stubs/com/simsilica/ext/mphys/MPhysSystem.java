// Stand-in for ext.mphys MPhysSystem: the game system that runs the plain physics stand-in.
// Each update it syncs bodies with the entities (BinEntityManager), steps the PhysicsSpace
// against the world's solid cells, and records each moving body's pose in its BodyPosition.
package com.simsilica.ext.mphys;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.mworld.World;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPhysSystem<S> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MPhysSystem.class);

    private final EntityData ed;
    private final PhysicsSpace<EntityId, S> space;
    private final MBlockCollisionSystem collisionSystem;
    private final EntityBodyFactory<S> bodyFactory;
    private final BinEntityManager<S> binEntityManager;
    private boolean publishPositions = true;
    private final Map<EntityId, BodyPosition> positions = new HashMap<>();
    private final PositionPublisher publisher = new PositionPublisher();

    public MPhysSystem( World world, EntityData ed, ShapeFactory<S> shapeFactory, Vec3d gravity ) {
        this.ed = ed;
        this.space = new PhysicsSpace<>(gravity);
        this.collisionSystem = new MBlockCollisionSystem(world);
        space.setCollider(collisionSystem);
        this.bodyFactory = new EntityBodyFactory<>(shapeFactory, gravity);
        this.binEntityManager = new BinEntityManager<>(ed, space, bodyFactory);
    }

    public PhysicsSpace<EntityId, S> getPhysicsSpace() {
        return space;
    }

    public BinEntityManager<S> getBinEntityManager() {
        return binEntityManager;
    }

    public EntityBodyFactory<S> getBodyFactory() {
        return bodyFactory;
    }

    public MBlockCollisionSystem getCollisionSystem() {
        return collisionSystem;
    }

    /** When true (the default) every moving body's pose is added to its entity's BodyPosition. */
    public void setPublishPositions( boolean b ) {
        this.publishPositions = b;
    }

    @Override
    public void start() {
        binEntityManager.addObjectStatusListener(publisher);
        binEntityManager.start();
    }

    @Override
    public void update( SimTime time ) {
        binEntityManager.update();
        space.update(time.getTime(), time.getTpf());
        if( publishPositions ) {
            for( RigidBody<EntityId, S> body : space.getBinIndex().getRigidBodies() ) {
                BodyPosition pos = positions.get(body.id);
                if( pos != null && body.isAwake() ) {
                    pos.addFrame(time.getTime(), null, body.position, body.orientation, true);
                }
            }
        }
    }

    @Override
    public void stop() {
        binEntityManager.stop();
        binEntityManager.removeObjectStatusListener(publisher);
    }

    private class PositionPublisher extends ObjectStatusAdapter<S> {
        @Override
        public void objectLoaded( EntityId id, RigidBody<EntityId, S> body ) {
            if( !publishPositions ) {
                return;
            }
            BodyPosition pos = ed.getComponent(id, BodyPosition.class);
            if( pos == null ) {
                pos = new BodyPosition(12);
                ed.setComponent(id, pos);
            }
            pos.addFrame(getManager().getStepTime().getTime(), null, body.position, body.orientation, true);
            positions.put(id, pos);
        }

        @Override
        public void objectUnloaded( EntityId id, RigidBody<EntityId, S> body ) {
            BodyPosition pos = positions.remove(id);
            if( pos != null ) {
                pos.addFrame(getManager().getStepTime().getTime(), null, body.position, body.orientation, false);
                ed.removeComponent(id, BodyPosition.class);
            }
        }
    }
}
