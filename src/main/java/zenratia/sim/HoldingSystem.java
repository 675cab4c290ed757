/*
 * Keeps an entity's held item attached to it: an EntityContainer tracks entities with a Holding
 * component and calls Holder.update() on add or change and release() on removal. When the Holding
 * value changes, the previous target's AttachedTo is removed. The new target then gets an
 * AttachedTo to the holder's "hand.right" point, with a handle offset and rotation taken from its
 * object type and scaled by its ShapeInfo scale. AttachmentSystem turns that component into the
 * actual physical attachment.
 */
package zenratia.sim;

import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Objects;

import zenratia.es.AttachedTo;
import zenratia.es.ContainedIn;
import zenratia.es.Holding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Object interactions involving holding other objects.
 *
 *  Each entity with a Holding attaches its target to its own "hand.right" slot.
 *
 */
public class HoldingSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(HoldingSystem.class);
 
    private EntityData ed;
    private ObjectTypeRegistry<Activator, EntityId> objectTypes;
    
    private HolderContainer holders;
 
    protected void initialize() {
        this.ed = getSystem(EntityData.class, true);
        // Looked up without the required flag, unlike EntityData.
        this.objectTypes = getSystem(ObjectTypeRegistry.class);
        this.holders = new HolderContainer(ed);
    }
 
    protected void terminate() {
    }
    
    public void start() {
        holders.start();
    }
 
    public void update( SimTime time ) {
        holders.update();
    } 

    public void stop() {
        holders.stop();
    }

    private class Holder {    
        private Entity entity;
        private Holding holding;
        
        public Holder( Entity entity ) {
            this.entity = entity;
        }
        
        /**
         * Holding values are compared with equals; an unchanged value does nothing, and a changed
         * one always detaches the old target before looking at the new one.
         */
        public void update() {
            Holding newValue = entity.get(Holding.class);
            if( Objects.equals(holding, newValue) ) {
                return;
            }
            cleanup();
            this.holding = newValue;
            if( holding == null || holding.getTarget() == null ) {
                return;
            }
            
            // Else it is holding something...
            
            // Lookup the offsets based in the type in the registries...
            EntityId actor = entity.getId();
            ObjectType<Activator, EntityId> type = objectTypes.getType(holding.getTarget());
            Vec3d handlePos;
            Quatd handleRot;
            
            // Targets with no registered type are held at a zero offset with no rotation.
            if( type == null ) {
                handlePos = new Vec3d();
                handleRot = new Quatd();
            } else {
                handlePos = type.getTypeVar("handleLocation", new Vec3d());
                handleRot = type.getTypeVar("handleRotation", new Quatd());
            }
            // A quarter turn about the y axis (fromAngles takes x, y, z angles) is composed with
            // the type's handle rotation.
            Quatd rot = new Quatd().fromAngles(0, Math.PI/2, 0);
            ShapeInfo shape = ed.getComponent(holding.getTarget(), ShapeInfo.class);
            double itemScale = 1;
            if( shape != null ) {            
                itemScale = shape.getScale();
            }
            rot = rot.mult(handleRot);
            // The handle point is negated and scaled so that it lands on the hand. For example, a
            // handleLocation of (0,0.2,0) at scale 2 becomes (0,-0.4,0), which a pure y-axis
            // rotation leaves unchanged.
            handlePos = handlePos.mult(-itemScale);
            // Rotates handlePos in place, storing the result back into the same vector.
            rot.mult(handlePos, handlePos);
            
            // Attach the held entity to the actor's right hand slot 
            ed.setComponents(holding.getTarget(), new EntityComponent[] { AttachedTo.create(actor, "hand.right", handlePos, rot, ed) });                
        }

        // Detaches the currently held item, if any.
        protected void cleanup() {
            log.info("Cleaning up holder for:" + entity.getId() + " holding:" + holding);
            if( holding == null || holding.getTarget() == null ) {
                return;
            }
            EntityId target = holding.getTarget();
            
            // Removing AttachedTo lets AttachmentSystem release the target's part and zone entry.
            ed.removeComponent(target, AttachedTo.class);
            
            // A detached target with no ContainedIn only triggers a warning; nothing else is done
            // for it here.
            ContainedIn  in = ed.getComponent(target, ContainedIn.class);
            if( in == null ) {
                log.warn("Detached entity has no container and will disappear:" + target);
            }
        }

        /**
         * Called when the entity loses its Holding component, so the held target is detached.
         */
        public void release() {
            cleanup();
        }
    }
    
    /**
     * Tracks every entity with a Holding; addObject applies the initial Holding right away through
     * updateObject.
     */
    private class HolderContainer extends EntityContainer<Holder> {
    
        public HolderContainer( EntityData ed ) {
            super(ed, Holding.class);
        }
        
        protected Holder addObject( Entity entity ) {
            log.info("addObject(" + entity + ")");
            Holder holder = new Holder(entity);
            updateObject(holder, entity);            
            return holder;
        }
        
        protected void updateObject( Holder holder, Entity entity ) {
            log.info("updateObject(" + entity + ")");
            holder.update();
        }

        protected void removeObject( Holder holder, Entity entity ) {
            log.info("removeObject(" + entity + ")");
            holder.release();
        }
    }
}
