package zenratia.sim;

import com.simsilica.crig.RigShape;
import com.simsilica.crig.sim.AnimPump;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractControlDriver;
import com.simsilica.mphys.Contact;
import com.simsilica.mphys.RigidBody;

import zenratia.GameConstants;
import zenratia.es.MovementInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDriver extends AbstractControlDriver<EntityId,MBlockShape> {

    static Logger log = LoggerFactory.getLogger(PlayerDriver.class);

    private EntityData ed;
    private EntityId player;
 
    private Vec3d vTemp = new Vec3d();

    /**
     * runSpeed is lower than walkSpeed, but running input already has a magnitude above 1, so the
     * result is still larger.
     */
    private double walkSpeed = 3.5;
    private double runSpeed = 3.25;
    /**
     * Scaled by 10 in update, so the velocity error becomes a force of 2000 times the difference.
     */
    private double groundImpulse = 200.0;
    private Vec3d desiredVelocity = new Vec3d();
    private Vec3d forward = new Vec3d();
    private Vec3d sideways = new Vec3d();
    private Quatd facing = new Quatd();
    private Quatd flatFacing = new Quatd();
    private Vec3d flatDir = new Vec3d();
    private boolean jump;
    private boolean running;
    private Vec3d walkVelocity = new Vec3d();
    private double averageWalkSpeed = 0;

    // If the world ever has something that isn't quite aligned with
    // the vertical but can itself still support the player then
    // this threshold would have to go somewhere else.  Probably onto
    // the body itself, just like the box forces.  For now, this is
    // fine.
    private double upThreshold = 0.7;
     
    // If the ground normal doesn't point up at least this much then
    // jumping depends on autoclimb being enabled.
    private double verticalThreshold = 0.42;
    
    private double jumpForce = 9.0;
    private boolean shortJumps = true;
    private boolean autoBounce = true;
    private int groundContactCount = 0;
    private Vec3d groundVelocity = new Vec3d();
    private EntityId groundEntity;
    private boolean canJump = false;
    private boolean isJumping = false;
    private boolean autoclimbEnabled = true;
    /**
     * Gravity's y is negative, so negating it cancels gravity, and 4 more gives net upward
     * acceleration while climbing.
     */
    private double climbForce = 4.0 + -GameConstants.DEFAULT_GRAVITY.y;
    private double highestSideContact = 0;
    private boolean autoclimb = false;
    private boolean isClimbing = false;
    private Vec3d force = new Vec3d();
    private double[] angles = new double[3];
    
    private boolean noGravity = false;

    private boolean enabled = true;

    private RigShape rigShape;
    private AnimPump animPump;
    
    public PlayerDriver( EntityData ed, EntityId player ) {
        this.ed = ed;
        this.player = player; 
    }
 
    public void setEnabled( boolean b ) {
        this.enabled = b;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public void initialize( RigidBody<EntityId,MBlockShape> body ) {
        super.initialize(body);
        
        log.info("initialize(" + body + ")");
        
        if( noGravity ) {
            // Prevent gravity for the time being
            body.setLinearAcceleration(new Vec3d(0, 0, 0));
        }
        
        // Linear damping is set on every initialize, whether or not gravity is kept.
        body.setLinearDamping(0.2);
        
        if( body.shape instanceof RigShape ) {
        
            // Drive the rig's animations through an AnimPump
            this.rigShape = (RigShape)body.shape;
            // The rig is updated once after setting Idle so the pose is valid before the first
            // physics step.
            animPump = new AnimPump(rigShape, null);
            animPump.setCurrentAction("Idle", 1);
            rigShape.update();
            
            log.info("rig shape:" + rigShape);
        }
    }    

    public void applyMovementInput( MovementInput input ) {
        if( log.isTraceEnabled() ) {
            log.trace("applyInput(" + input + ")");
        }
 
        // Move magnitudes above 1 on any axis mean running; each axis keeps its own magnitude
        // after it is flattened.
        jump = input.isJumping();
        // Up, strafe, forward
        Vec3d move = input.getMove();
        double up = move.y;
        
        // Figure out whether we are running or not
        running = false;
        
        forward.set(0, 0, move.z);
        if( Math.abs(move.z) > 0.001 ) {
            // The move is turned into world space, then y is zeroed and the vector rescaled, so
            // looking up or down never slows walking.
            input.getFacing().mult(forward, forward);            
            forward.y = 0;
            forward.normalizeLocal().multLocal(Math.abs(move.z));
            if( Math.abs(move.z) > 1 ) {
                running = true;
            }
        }
        
        sideways.set(move.x, 0, 0);
        if( Math.abs(move.x) > 0.001 ) {
            input.getFacing().mult(sideways, sideways);            
            sideways.y = 0;
            sideways.normalizeLocal().multLocal(Math.abs(move.x));
            if( Math.abs(move.x) > 1 ) {
                running = true;
            }
        }
        
        if( Math.abs(move.y) > 1 ) {
            running = true;
        }
        
        if( running ) {
            forward.multLocal(runSpeed);
            sideways.multLocal(runSpeed);
            up *= runSpeed;
        } else {
            forward.multLocal(walkSpeed);
            sideways.multLocal(walkSpeed);
            up *= walkSpeed;
        } 
       
        desiredVelocity.set(forward).addLocal(sideways);
        desiredVelocity.y += up;
        
        facing.set(input.getFacing());
 
        // Play with cobbling facing together      
        Vec3d dir = input.getFacing().mult(Vec3d.UNIT_Z);
        if( forward.lengthSq() > 0 || sideways.lengthSq() > 0 ) {
            Vec3d flatMove = forward.add(sideways).normalizeLocal();
            // When backing up, the flipped direction keeps the body facing forward instead of
            // turning round to face the way it walks.
            if( forward.dot(dir) < 0 ) {
                // We're moving backwards
                flatMove = flatMove.mult(-1); 
            }
            dir = flatMove;
        }
 
        // Yaw from x and z, so facing +Z gives 0 and facing +X gives pi/2.
        double flatRads = Math.atan2( dir.x, dir.z );
        if( Double.isNaN(flatRads) || Double.isInfinite(flatRads) ) {
            flatRads = 0;
        }
        
        flatFacing.fromAngles(0, flatRads, 0);
        flatDir = flatFacing.mult(Vec3d.UNIT_Z, flatDir);
    }

    public void newContact( Contact<EntityId,MBlockShape> contact ) {
        double upness = Vec3d.UNIT_Y.dot(contact.contactNormal);
        // Contacts whose normal has a y below 0.7 count as walls, for example anything steeper
        // than about 45 degrees.
        if( upness < upThreshold ) {
            // This contact is for a wall so we drop its friction
            // and may need to intervene and autoclimb.
            contact.friction = 0;
        
            // Figure out if we're moving toward the contact normal
            double dot = desiredVelocity.dot(contact.contactNormal);
            // A negative dot means the desired motion pushes into the wall.
            if( dot < 0 ) {
                // Then we are probably going to run into the wall and
                // if it's the highest one then autoclimb is a possibility.
                double yRelative = contact.contactPoint.y - getBody().position.y;
                highestSideContact = Math.max(yRelative, highestSideContact);
                autoclimb = autoclimbEnabled;
            }
            return;
        }

        // Ground handling only runs when this player is body1; in other cases the contact has no
        // effect on jumping or ground velocity.
        if( contact.body1 == getBody() ) { 
            // ok... pretty sure we're on the ground.
            
            // Again, if we end up allowing swimming, flying or some other 
            // non-standard movement, this may need some more work.
            if( upness > verticalThreshold ) {
                canJump = true;
            } else {
                // It's some kind of ledge or what not... quite possible.
                canJump = autoclimbEnabled;
            } 
 
            // Add the contact velocity, if any
            if( contact.body2 instanceof RigidBody ) {
                groundVelocity.addLocal(((RigidBody)contact.body2).getLinearVelocity()); 
                groundContactCount++;
                groundEntity = contact.body2.id;
            } 
        }      
    }
    
    /**
     * Contacts build up sums during the physics step, so this must run before they are used in
     * update.
     */
    protected void calculateCollisionData() { 
        // Average the ground velocities.
        if( groundContactCount > 0 ) {
            groundVelocity.multLocal(1.0 / groundContactCount);
            if( log.isDebugEnabled() ) {
                log.debug("walk: groundVelocity:" + groundVelocity);
            }
        }
    }   
     
    /**
     * This runs at the end of update so the next step's contacts build up from zero.
     */
    protected void invalidateCollisionData() {
        // Clear everything that was set so we
        // can re-accumulate the next frame.
        groundEntity = null;
        groundContactCount = 0;
        groundVelocity.set(0, 0, 0);
        canJump = false;
        highestSideContact = 0;
        autoclimb = false;
        isClimbing = false;
    }

    /**
     *  Kills any rotation that comes from contact with the ground.
     */
    protected void killVerticalRotation( RigidBody<EntityId,MBlockShape> body ) {
        // Somehow this is needed to keep the capsule shape from
        // rocking over too much.  Either the restitution and/or
        // the damping are off.  All of these physics bits need a lot of
        // tuning.
        body.orientation.toAngles(angles);
        // Only yaw is kept; pitch and roll are zeroed so the body stays upright.
        if( angles[0] != 0 || angles[2] != 0 ) {
            angles[0] = 0;
            angles[2] = 0;
            body.orientation.fromAngles(angles);
        }
        Vec3d rot = body.getRotationalVelocity();
        if( rot.x != 0 || rot.z != 0 ) {
            rot.x = 0;
            rot.z = 0;
            body.setRotationalVelocity(rot);
        }
    }
    
    
    private long nextSpawnUpdateTime = 0;
    private long updateInterval = 5000000000L; // 5 seconds in nanoseconds
    
    public void update( long frameTime, double step ) {
    
        if( !enabled ) {
            return;
        }
        
        RigidBody<EntityId,MBlockShape> body = getBody();
        
        if( log.isTraceEnabled() ) {
            log.trace("update(" + step + ")  temperature:" + body.getTemperature());
        }
        
        calculateCollisionData();
        killVerticalRotation(body);
        // The input facing overrides any physics yaw every step.
        body.orientation.set(flatFacing);
        
        Vec3d velocity = body.getLinearVelocity();
        // Vertical speed relative to the ground, so standing on a moving platform does not count
        // as jumping or falling.
        double verticalVelocity = velocity.y - groundVelocity.y;
 
        if( desiredVelocity.lengthSq() > 0 ) { 
            // This is a proportional force toward the desired velocity relative to the ground, not
            // a fixed push.
            force.set(desiredVelocity).subtractLocal(velocity);
            force.addLocal(groundVelocity); // move relative to the ground
            if( desiredVelocity.y == 0 ) {
                // Can drop when stopped but not rise
                force.y = 0;
            }
            force.multLocal( groundImpulse * 10 );
                         
            // Climbing only happens when every wall contact was at or below the body origin, for
            // example a step-height ledge.
            if( !isJumping && autoclimb && highestSideContact <= 0 ) {         
                // Then add a bit of climbing force
                double mass = 1.0 / body.getInverseMass();      
                force.y += climbForce * mass;  
                isClimbing = true;
            }
 
            body.addForce(force); 
        } else if( noGravity ) {
            // Otherwise we can just stop
            body.getLinearVelocity().set(0, 0, 0);
        }
        
        if( jump ) {
            if( (isClimbing || canJump) && !isJumping ) {
                // Set the jump velocity directly rather than applying
                // a force over several steps.
                if( log.isDebugEnabled() ) {
                    log.debug("walk: -------------------JUMP!   velocity.y:" + velocity.y);
                }
                // This changes the velocity vector returned by getLinearVelocity in place,
                // relative to the ground's vertical speed.
                velocity.y = groundVelocity.y;
                velocity.y += jumpForce;                                          
                isJumping = true;
            }
        } else if( shortJumps && isJumping && verticalVelocity > 0 ) {
            if( log.isDebugEnabled() ) {
                log.debug("walk: ---------------KILL JUMP!");
            }
            velocity.y = Math.min(velocity.y, groundVelocity.y + 2);
            isJumping = false;
        } else {
            isJumping = false;
        }
        
        if( isJumping && log.isDebugEnabled() ) {
            log.debug("walk:  y velocity:" + verticalVelocity);
        }     
        
        // A jump ends once the body stops rising, so another jump needs fresh ground contact.
        if( autoBounce && isJumping && verticalVelocity <= 0 ) {
            isJumping = false;
            if( log.isDebugEnabled() ) {
                log.debug("walk: ---------------Jump done, faling.");
            }
        }
 
        // It's a tiny bit out of place to be using a control to manage
        // character animations but it's possible we may reach for 
        // more control/feedback anyway.  So for the time being it's
        // easier to make physics stuff available wherever they need
        // to be... until they litter the whole codebase.

        // If there's an AnimPump then let's drive some animation if needed.
        if( animPump != null && step > 0 ) {
            String action = "Idle";
            double animSpeed = 1;
            double effectiveSpeed;
            if( Math.abs(verticalVelocity) > 0.01 ) {    
            
                // The walking speed would pretty much be zero at this point
                // and we need to stay in action until at
                // least some heuristic says that we've stopped jumping.
                // ... but is on the ground, then we could stop.  Or if
                // the action is different then stop.  Etc...  it may be
                // that we just have to let our prey land.
                effectiveSpeed = 0;
            } else {
                // Else we are walking... try to figure out by how much
                // relative to the ground.
                walkVelocity.set(velocity);
                walkVelocity.subtractLocal(groundVelocity);
                walkVelocity.y = 0;
                effectiveSpeed = walkVelocity.length();
                if( walkVelocity.dot(flatDir) < 0 ) {
                    effectiveSpeed = -effectiveSpeed;
                }
            } 
            
            // The first nonzero speed is taken whole, so animation starts without a half-speed
            // ramp.
            if( effectiveSpeed != 0 && averageWalkSpeed == 0 ) {
                averageWalkSpeed = effectiveSpeed;
            } else {        
                // Smooth it out a tiny bit
                averageWalkSpeed = (averageWalkSpeed + effectiveSpeed) / 2;                
            }
            
            double moveThreshold = Math.abs(averageWalkSpeed);
            if( moveThreshold < 0.001 ) {
                // We feel flush to just say we're standing there
            } else if( moveThreshold < 1.8 ) {
                action = "Walk";
                // Walk playback rate is 4.5 times the speed, for example 1.0 m/s plays at 4.5.
                animSpeed = averageWalkSpeed / 2 * 9;
            } else {
                action = "Jog";
                animSpeed = averageWalkSpeed;
            }
            
            if( action != null ) {
                animPump.setCurrentAction(action, animSpeed);
                animPump.update(step);
                rigShape.update();
            }
        }
        
        // Easier to just wake it up every frame even if nothing is running...
        // otherwise the physics doesn't get cranked.
        body.wakeUp(true);
        
        // This must come after all uses of contact data in this step.
        invalidateCollisionData();
        
        // Update the spawn position every few seconds
        // This keeps things in a reasonable state even if the
        // server goes down.
        if( frameTime > nextSpawnUpdateTime ) {
            nextSpawnUpdateTime = frameTime + updateInterval;
            
            // spawn position should probably always
            // the world position
            Vec3d wPos = body.shape.getWorldShapeOrigin(body);
            
            ed.setComponent(player, new SpawnPosition(GameConstants.PHYSICS_GRID, wPos, body.orientation));
        } 
    }
}
