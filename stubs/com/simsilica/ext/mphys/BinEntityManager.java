// Stand-in for ext.mphys BinEntityManager: keeps a body in the space for every entity with
// SpawnPosition, ShapeInfo and Mass (all loaded, no bins), follows shape and mass changes,
// per-entity Gravity and one-time Impulses, and tells the ObjectStatusListeners.
package com.simsilica.ext.mphys;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinEntityManager<S> {

    static Logger log = LoggerFactory.getLogger(BinEntityManager.class);

    private final EntityData ed;
    private final PhysicsSpace<EntityId, S> space;
    private final EntityBodyFactory<S> factory;
    private final List<ObjectStatusListener<S>> listeners = new CopyOnWriteArrayList<>();
    private final Map<EntityId, Entity> loaded = new HashMap<>();
    private EntitySet bodies;
    private EntitySet gravities;
    private EntitySet impulses;
    private boolean initialLoad;

    public BinEntityManager( EntityData ed, PhysicsSpace<EntityId, S> space, EntityBodyFactory<S> factory ) {
        this.ed = ed;
        this.space = space;
        this.factory = factory;
    }

    public void addObjectStatusListener( ObjectStatusListener<S> l ) {
        listeners.add(l);
    }

    public void removeObjectStatusListener( ObjectStatusListener<S> l ) {
        listeners.remove(l);
    }

    public void start() {
        bodies = ed.getEntities(SpawnPosition.class, ShapeInfo.class, Mass.class);
        gravities = ed.getEntities(Gravity.class);
        impulses = ed.getEntities(Impulse.class);
        initialLoad = true;
    }

    /** Creates, changes and removes bodies for the entity changes since the last call. */
    public void update() {
        if( initialLoad ) {
            // Bodies for entities that existed at start are made on the first update, once
            // every system has started.
            initialLoad = false;
            for( Entity e : bodies ) {
                load(e);
            }
        }
        if( bodies.applyChanges() ) {
            for( Entity e : bodies.getRemovedEntities() ) {
                unload(e.getId());
            }
            for( Entity e : bodies.getAddedEntities() ) {
                load(e);
            }
            for( Entity e : bodies.getChangedEntities() ) {
                change(e);
            }
        }
        gravities.applyChanges();
        for( Entity e : gravities.getAddedEntities() ) {
            applyGravity(e.getId(), e.get(Gravity.class));
        }
        for( Entity e : gravities.getChangedEntities() ) {
            applyGravity(e.getId(), e.get(Gravity.class));
        }
        for( Entity e : gravities.getRemovedEntities() ) {
            applyGravity(e.getId(), null);
        }
        impulses.applyChanges();
        for( Entity e : impulses.getAddedEntities() ) {
            applyImpulse(e.getId(), e.get(Impulse.class));
        }
        for( Entity e : impulses.getChangedEntities() ) {
            applyImpulse(e.getId(), e.get(Impulse.class));
        }
    }

    public void stop() {
        for( EntityId id : loaded.keySet().toArray(new EntityId[0]) ) {
            unload(id);
        }
        bodies.release();
        gravities.release();
        impulses.release();
    }

    protected void load( Entity e ) {
        if( loaded.containsKey(e.getId()) ) {
            return;
        }
        RigidBody<EntityId, S> body;
        try {
            body = factory.createBody(e.getId(), e.get(SpawnPosition.class), e.get(ShapeInfo.class), e.get(Mass.class));
        } catch( RuntimeException ex ) {
            log.error("Error creating body for:" + e, ex);
            return;
        }
        loaded.put(e.getId(), e);
        space.addBody(body);
        Gravity g = ed.getComponent(e.getId(), Gravity.class);
        if( g != null ) {
            applyGravity(e.getId(), g);
        }
        factory.initialize(body);
        log.info("objectLoaded(" + e.getId() + ") at:" + body.position);
        for( ObjectStatusListener<S> l : listeners ) {
            l.objectLoaded(e.getId(), body);
        }
        applyImpulse(e.getId(), ed.getComponent(e.getId(), Impulse.class));
    }

    protected void change( Entity e ) {
        RigidBody<EntityId, S> body = space.getBinIndex().getRigidBody(e.getId());
        if( body == null ) {
            return;
        }
        Mass mass = e.get(Mass.class);
        body.setMass(mass.getMass());
        ShapeInfo info = e.get(ShapeInfo.class);
        Entity old = loaded.put(e.getId(), e);
        // A new SpawnPosition does not move a live body; only a new shape changes it.
        if( old != null && !info.equals(old.get(ShapeInfo.class)) ) {
            body.morph(factory.createShape(info, mass));
        }
    }

    protected void unload( EntityId id ) {
        loaded.remove(id);
        RigidBody<EntityId, S> body = space.removeBody(id);
        if( body == null ) {
            return;
        }
        log.info("objectUnloaded(" + id + ")");
        for( ObjectStatusListener<S> l : listeners ) {
            l.objectUnloaded(id, body);
        }
    }

    protected void applyGravity( EntityId id, Gravity g ) {
        RigidBody<EntityId, S> body = space.getBinIndex().getRigidBody(id);
        if( body != null ) {
            body.setLinearAcceleration(g != null ? g.getGravity() : space.getGravity());
        }
    }

    protected void applyImpulse( EntityId id, Impulse impulse ) {
        RigidBody<EntityId, S> body = space.getBinIndex().getRigidBody(id);
        if( body == null || impulse == null ) {
            return;
        }
        if( impulse.getLinearVelocity() != null ) {
            body.getLinearVelocity().addLocal(impulse.getLinearVelocity());
        }
        if( impulse.getAngularVelocity() != null ) {
            body.getRotationalVelocity().addLocal(impulse.getAngularVelocity());
        }
        body.wakeUp(true);
        ed.removeComponent(id, Impulse.class);
    }
}
