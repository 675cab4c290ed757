/*
 * Grafts the shape of each entity with an AttachedTo onto its parent's rigid body and publishes
 * the attachment's local transform to the zone manager and to its BodyPosition. Component changes
 * from the entity listener are queued and only applied in update(), where they create, update or
 * release AttachmentEntry records. These records are indexed by child id in activeAttachments and
 * by parent id in childIndex. Body status callbacks add entries when a parent body loads and
 * release them when it unloads. The zone listener's endUpdate then flushes the pending one-shot
 * updates (toUpdate), the per-frame character-rig attachments (dynamicAttachments) and the pending
 * removals (toRemove), in that order.
 */
package zenratia.sim;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.CharacterRig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.ethereal.zone.ZoneManager;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ObjectStatusAdapter;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.net.ZoneNetworkListener;
import com.simsilica.ext.mphys.net.ZoneNetworkSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.es.AttachedTo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages creation, destruction, and updates of bodies attached
 *  to other bodies.
 *  <p>TODO: this could probably be expanded and combined with the 
 *  HoldingSystem to produce something more universal, like a 
 *  skinning system.  (Or what I'd call a skinning system.)</p>
 *
 *  Attachment state changes only inside update(), entity listener callbacks and body/zone
 *  listener callbacks; no method here locks anything.
 *
 */
public class AttachmentSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(AttachmentSystem.class);
     
    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    /**
     * Parent bodies are looked up in this space's bin index by entity id.
     */
    private PhysicsSpace<EntityId, MBlockShape> space;
    private ShapeFactory<MBlockShape> shapeFactory;
    
    private EntityChangeObserver entityListener = new EntityChangeObserver();
    private BodyStatusObserver bodyListener = new BodyStatusObserver();   
    /**
     * Holds filtered AttachedTo and ShapeInfo changes until update() drains them, so the entity
     * listener itself never touches an entry.
     */
    private ConcurrentLinkedQueue<EntityChange> changes = new ConcurrentLinkedQueue<EntityChange>();

    /**
     * Keyed by the attached (child) entity id; each child has at most one entry.
     */
    private Map<EntityId, AttachmentEntry> activeAttachments = new HashMap<EntityId, AttachmentEntry>();
    /**
     * Keyed by parent body id, with set values so an entry is never listed twice; objectUnloaded
     * uses it to release every child of a parent at once.
     */
    private Multimap<EntityId, AttachmentEntry> childIndex = MultimapBuilder.hashKeys().hashSetValues().build();
 
    private ZoneManager zones;
    private ZoneNetworkObserver zoneObserver = new ZoneNetworkObserver();
    /**
     * Entries whose transform must be sent once at the next zone endUpdate; it is cleared after
     * each flush.
     */
    private Set<AttachmentEntry> toUpdate = new HashSet<AttachmentEntry>();
    /**
     * Attachment ids to drop from the zone manager at the next endUpdate, after any final frames
     * in toUpdate have been sent.
     */
    private Set<EntityId> toRemove = new HashSet<EntityId>(); 
    
    // Separate attachments to dynamic crig bodies because we need to 
    // update ZoneManager at some point even if the crigs aren't changing
    // states because they are moving but not flipping between MOVING and 
    // SLEEPING.
    private List<AttachmentEntry> dynamicAttachments = new ArrayList<AttachmentEntry>(); 
    
    /**
     * Every lookup except the listener registration on the last line is required; the zone and
     * body status listeners are registered here and removed in terminate().
     */
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
        physics = getSystem(MPhysSystem.class, true);
        shapeFactory = getSystem(ShapeFactory.class, true);
        zones = getSystem(ZoneNetworkSystem.class, true).getZones();
        getSystem(ZoneNetworkSystem.class, true).addZoneNetworkListener(zoneObserver);
        this.space = physics.getPhysicsSpace();
        getSystem(MPhysSystem.class).getBinEntityManager().addObjectStatusListener(bodyListener);
    }
 
    protected void terminate() {
        getSystem(MPhysSystem.class).getBinEntityManager().removeObjectStatusListener(bodyListener);
        getSystem(ZoneNetworkSystem.class, true).removeZoneNetworkListener(zoneObserver);
    }
    
    /**
     * The entity listener is only active between start() and stop(); the cast fails with a
     * ClassCastException if the EntityData is not observable.
     */
    public void start() {
        ((ObservableEntityData)ed).addEntityComponentListener(this.entityListener);
    } 
 
    /**
     * Changes are applied in arrival order, so a removal followed by a re-add of the same entity
     * lands in that sequence.
     */
    public void update( SimTime time ) {
        EntityChange change = null;
        while( (change = changes.poll()) != null ) {
            if( change.getComponentType() == AttachedTo.class ) {
                AttachedTo att = (AttachedTo)change.getComponent();
                // A null component means AttachedTo was removed from the entity.
                if( att == null ) {                
                    removeAttachment(change.getEntityId());
                } else {                
                    updateAttachment(change.getEntityId(), att);
                }
            } else if( change.getComponentType() == ShapeInfo.class ) {
                ShapeInfo info = (ShapeInfo)change.getComponent();
                // A removed ShapeInfo (null) takes the part out of the parent's Group.
                updateShape(change.getEntityId(), info);
            }
        }
        // Dynamic entries follow an animated rig point, so their offset is recomputed every frame
        // even when no component changed.
        if( !dynamicAttachments.isEmpty() ) {
            for( AttachmentEntry att : dynamicAttachments ) {
                att.resetPosition();
            }
        }
    }
 
    public void stop() {
        ((ObservableEntityData)ed).removeEntityComponentListener(this.entityListener);
    }
 
    /**
     * A new attachment needs its parent body already present in the bin index; otherwise it is
     * skipped with a warning, and objectLoaded creates it once the parent body loads.
     */
    protected void updateAttachment( EntityId attachment, AttachedTo to ) {
        AttachmentEntry entry = activeAttachments.get(attachment);
        if( entry == null ) {
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(to.getParent());
            if( body != null ) {
                addAttachment(body, attachment, to);
            } else {
                log.warn("updateAttachment() No body for ID:" + to.getParent());
            }
        } else {
            entry.update(to);
        }
    }
 
    /**
     * Shape changes for entities without an entry are ignored; addAttachment reads the current
     * ShapeInfo itself when the entry is created.
     */
    protected void updateShape( EntityId attachment, ShapeInfo shape ) {
        AttachmentEntry entry = activeAttachments.get(attachment);
        if( entry != null ) {
            entry.updateShape(shape);
        }
    }
    
    /**
     * Unknown ids are a no-op; the entry leaves both indexes before release() queues its final
     * frame and zone removal.
     */
    protected void removeAttachment( EntityId attachment ) {
        AttachmentEntry entry = activeAttachments.remove(attachment);
        if( entry == null ) {
            return;
        }
        childIndex.remove(entry.parent, entry);
        log.info("Remove " + attachment + " from:" + entry.parent);
        entry.release();
    }

    /**
     * Used by objectLoaded, which only has the id, so the AttachedTo is read from entity data.
     */
    protected void addAttachment( RigidBody<EntityId, MBlockShape> body, EntityId attachmentId ) {
        AttachedTo to = ed.getComponent(attachmentId, AttachedTo.class);
        if( to == null ) {
            log.warn("No AttachedTo component found in addAttachment()");
            return;
        }
        addAttachment( body, attachmentId, to );
    }
     
    protected void addAttachment( RigidBody<EntityId, MBlockShape> body, EntityId attachmentId, AttachedTo to ) {
        log.info("addAttachment(" + attachmentId + ") to:" + body.id);
        AttachmentEntry entry = new AttachmentEntry(body, attachmentId, to); 
        // If this id was released earlier in the same frame, its pending zone removal is cancelled
        // so the new entry is not dropped at endUpdate.
        toRemove.remove(attachmentId);
        activeAttachments.put(attachmentId, entry);
        childIndex.put(body.id, entry);
        
        // Resolves the attachment point and offset first, so the shape added below is placed at
        // the right pose.
        entry.update(to);
            
        ShapeInfo shape = ed.getComponent(attachmentId, ShapeInfo.class);
        if( shape != null ) {            
            entry.updateShape(shape);
        }
    }
 
    /**
     * Only queues changes; all other component types are ignored.
     */
    private class EntityChangeObserver implements EntityComponentListener {
        public void componentChange( EntityChange change ) {
            Class type = change.getComponentType();
            if( type != AttachedTo.class && type != ShapeInfo.class ) {
                return;
            }
            changes.add(change);
        }
    }
    
    private class BodyStatusObserver extends ObjectStatusAdapter<MBlockShape> {
 
        @Override
        public void objectLoaded( EntityId entity, RigidBody<EntityId, MBlockShape> body ) {
            log.info("objectLoaded(" + entity + ")");
            // Matches AttachedTo components whose parent field is the loaded entity; findEntities
            // also requires ShapeInfo, so shapeless attachments are not picked up here.
            ComponentFilter<AttachedTo> filter = Filters.fieldEquals(AttachedTo.class, "parent", entity);
            
            for( EntityId attachmentId : ed.findEntities(filter, AttachedTo.class, ShapeInfo.class) ) {
                // Make sure the body is the same body we were referring
                // to for future remove references
                // Because we are guaranteed to be queued up on the update loop
                // before the attachments get processed, it is fine to do this here
                // inline.
                log.info(" found attachment:" + attachmentId);
                addAttachment(body, attachmentId);
            }
        }
        
        @Override
        public void objectUnloaded( EntityId entity, RigidBody<EntityId, MBlockShape> body ) {
            log.info("objectUnloaded(" + entity + ")");            
            // removeAll empties this parent's slot and returns its entries; each one is then
            // dropped from activeAttachments and released.
            for( AttachmentEntry entry : childIndex.removeAll(entity) ) {
                log.info(" removing:" + entry.attachment);
                activeAttachments.remove(entry.attachment);
                entry.release();
            }
        }
    }
    
    /**
     * Per-attachment state: the parent body, the current AttachedTo, the grafted Part and the
     * computed local offset and rotation.
     */
    private class AttachmentEntry {
        EntityId parent;
        EntityId attachment;
        AttachedTo attachedTo;
        int attachmentId;
        String attachmentName;
        ShapeInfo shapeInfo;
        Part part;
        RigidBody<EntityId, MBlockShape> body;
        BodyPosition pos;
        /**
         * Set to false by release() so that the last BodyPosition frame marks the attachment
         * hidden.
         */
        boolean visible = true;
        
        AttachmentPoint attachmentPoint;
        
        /**
         * These are reused and mutated in place, and they are the same objects handed to the zone
         * manager and BodyPosition each flush.
         */
        Vec3d offset = new Vec3d();
        Quatd rotation = new Quatd();
        
        public AttachmentEntry( RigidBody<EntityId, MBlockShape> body, EntityId attachment, AttachedTo to ) {
            this.parent = body.id;
            this.body = body;
            this.attachment = attachment;
            this.attachedTo = to;
            this.attachmentId = to.getAttachmentId();
            this.attachmentName = to.getAttachmentName(ed);
            // Reuses an existing BodyPosition, or creates one and stores it on the attachment
            // entity.
            this.pos = ed.getComponent(attachment, BodyPosition.class);
            if( pos == null ) {
                pos = new BodyPosition(3);
                ed.setComponent(attachment, pos);
            }
        }
        
        /**
         *  Called when the attachment is removed or its parent body is 
         *  unloaded from the physics world.  
         */ 
        public void release() {
            // Removes the part from the parent's Group before the entry is forgotten.
            updateShape(null);
            if( attachmentPoint != null ) {
                AttachmentSystem.this.dynamicAttachments.remove(this);                
                this.attachmentPoint = null;
            }
                        
            // Both queues are flushed in the same endUpdate, with toUpdate first, so one invisible
            // frame goes out before the zone removal.
            toRemove.add(attachment);
            toUpdate.add(this);
            this.visible = false;
            //one more update to say it's not visible
            
            // Make sure we don't keep any body positions around...
            log.info("Removing BodyPosition for:" + attachment);
            // The component is only removed if this BodyPosition has recorded a parent id.
            if( pos.getLastParentId() != null ) {
                ed.removeComponent(attachment, BodyPosition.class);
            }
        } 
        
        /**
         * With a rig point, the AttachedTo offset is rotated into the point's frame and then added
         * to it. For example, a point at (0,1,0) with identity rotation and an offset of (0,0,0.5)
         * gives (0,1,0.5), and the rotations compose as pointRot*attachedRot. Without a rig point,
         * the AttachedTo values are used as they are.
         */
        protected void resetPosition() {
            if( attachmentPoint != null ) {
                offset.set(attachmentPoint.getTranslation());
                rotation.set(attachmentPoint.getRotation());
                Vec3d v = rotation.mult(attachedTo.getOffset()); 
                rotation.multLocal(attachedTo.getRotation());
                offset.addLocal(v);
            } else {
                offset.set(attachedTo.getOffset());
                rotation.set(attachedTo.getRotation());
            }
            if( part != null ) {
                part.setLocalPosition(offset);
                part.setLocalOrientation(rotation);                
            }
        }
        
        /**
         * A named point is only looked up when the parent shape is a CharacterRig;
         * dynamicAttachments changes only on null/non-null transitions, so an entry is never added
         * twice.
         */
        protected void resetAttachment() {
            AttachmentPoint old = attachmentPoint;
            if( attachmentName != null && body.shape instanceof CharacterRig ) {
                CharacterRig crig = (CharacterRig)body.shape;
                this.attachmentPoint = crig.getAttachmentPoint(attachmentName);  
                log.info("Found attachment point:" + attachmentPoint);              
            }
            if( old != null && attachmentPoint == null ) {
                dynamicAttachments.remove(this);
            } else if( old == null && attachmentPoint != null ) {
                dynamicAttachments.add(this);
            }
            resetPosition();
            // Static placements need an explicit one-shot publish, while dynamic ones are sent
            // every frame by endUpdate.
            if( attachmentPoint == null ) {
                toUpdate.add(this); // if we're dynamic, we'll get it
                                    // in the normal course of things.
            }
        }        
        
        public void update( AttachedTo to ) {
            log.info("update attachment:" + to);
            // An AttachedTo naming a different parent is ignored, and the entry keeps its previous
            // AttachedTo and pose.
            if( !Objects.equals(parent, to.getParent()) ) {
                // TODO: needs to support changing parent
                log.warn("Changing parents not yet supported:" + to + "  from:" + parent);
                return;               
            }            
            this.attachedTo = to;
            
            // Reset
            resetAttachment();            
        }
        
        public void updateShape( ShapeInfo shapeInfo ) {
            // Equal ShapeInfo is a no-op; null means the part is removed and not replaced.
            if( Objects.equals(shapeInfo, this.shapeInfo) ) {
                return;
            }
            log.info("update shape:" + shapeInfo);
            this.shapeInfo = shapeInfo;  
            
            log.info("Cog before:" + body.shape.getMass().getCog());
            // The old part must leave the Group before the new one is added, or both would stay in
            // the parent's shape.
            if( part != null && body.shape.getPart() instanceof Group ) {
                // Remove from the body if it was previously added
                ((Group)body.shape.getPart()).removeChild(part);
                log.info("Cog after remove:" + body.shape.getMass().getCog());  
            }
            
            if( shapeInfo == null ) {
                part = null;
                return;
            }
            
            // For now, we create a mass with 1 gram.  It will be ignored
            // and the newly created body will just recalculate mass/cog anyway.
            MBlockShape shape = shapeFactory.createShape(shapeInfo, new Mass(0.001));
            this.part = shape.getPart();
            log.info("created part:" + part);
            
            // The attachments part may need to be a child
            if( !(body.shape.getPart() instanceof Group) ) {
                // Need to morph it
                log.info("creating holder");
                Group group = new Group("holder");
                group.addChild(body.shape.getPart());
                MBlockShape newShape = new MBlockShape(group);                
                body.morph(newShape); 
            }           
            
            ((Group)body.shape.getPart()).addChild(part);
            // Re-resolves the attachment point and sets the new part's local position and
            // orientation.
            if( this.attachedTo != null ) {
                // Reset
                resetAttachment();
            }
            log.info("Cog after:" + body.shape.getMass().getCog());
        }
    }
    
    private class ZoneNetworkObserver implements ZoneNetworkListener {
        /**
         * Set in beginUpdate and stamped on every BodyPosition frame written in endUpdate.
         */
        private long frameTime;
        
        public void beginUpdate( long frameTime ) {
            this.frameTime = frameTime;
        }
        
        public void endUpdate() {      
            for( AttachmentEntry entry : toUpdate ) {
                if( entry.body == null ) {
                    continue;
                }
                // An attachment is reported active while its parent body is not sleepy, and it
                // uses the parent's world bounds.
                boolean active = !entry.body.isSleepy();                                
                zones.updateEntity(entry.parent.getId(), 
                                   entry.attachment.getId(), active, entry.offset, entry.rotation, 
                                   entry.body.getWorldBounds());
                entry.pos.addFrame(frameTime, entry.parent, entry.offset, entry.rotation, entry.visible);
            }
            toUpdate.clear();
            if( !dynamicAttachments.isEmpty() ) {
                for( AttachmentEntry entry : dynamicAttachments ) {
                    if( entry.body == null ) {
                        continue;
                    }
                    boolean active = !entry.body.isSleepy();                                
                    zones.updateEntity(entry.parent.getId(), 
                                       entry.attachment.getId(), active, entry.offset, entry.rotation, 
                                       entry.body.getWorldBounds());
                    entry.pos.addFrame(frameTime, entry.parent, entry.offset, entry.rotation, entry.visible);
                }
            }
            // Removals run after both update loops, so a released entry's invisible frame is
            // written before it leaves the zones.
            for( EntityId id : toRemove ) {
                log.info("zones remove:" + id);
                zones.remove(id.getId());
            }
            toRemove.clear();
        }
    }
}
