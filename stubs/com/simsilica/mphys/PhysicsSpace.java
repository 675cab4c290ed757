// Stand-in for mphys PhysicsSpace: steps its rigid bodies with plain explicit integration:
// world contacts to the control driver, driver update, gravity, forces, damping, velocity
// and rotation integration, then the world pushes the body back out.  Ground friction stops
// grounded bodies that no force pushes sideways.  No body-body collisions.
package com.simsilica.mphys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.List;

public class PhysicsSpace<K, S> {

    private final BinIndex<K, S> binIndex = new BinIndex<>();
    private final Vec3d gravity;
    private Collider collider;
    private final List<Contact<K, S>> contacts = new ArrayList<>();
    private final Vec3d previous = new Vec3d();
    private double friction = 1;

    public PhysicsSpace( Vec3d gravity ) {
        this.gravity = gravity.clone();
    }

    public void setCollider( Collider collider ) {
        this.collider = collider;
    }

    public void setFriction( double friction ) {
        this.friction = friction;
    }

    public Collider getCollider() {
        return collider;
    }

    public Vec3d getGravity() {
        return gravity;
    }

    public BinIndex<K, S> getBinIndex() {
        return binIndex;
    }

    public void addBody( RigidBody<K, S> body ) {
        binIndex.add(body);
    }

    public RigidBody<K, S> removeBody( K id ) {
        RigidBody<K, S> body = binIndex.remove(id);
        if( body != null ) {
            body.setControlDriver(null);
        }
        return body;
    }

    /** Advances every awake or driven body by step seconds. */
    public void update( long frameTime, double step ) {
        for( RigidBody<K, S> body : new ArrayList<>(binIndex.getRigidBodies()) ) {
            ControlDriver<K, S> driver = body.getControlDriver();
            if( !body.isAwake() && driver == null ) {
                continue;
            }
            if( collider != null && driver != null ) {
                contacts.clear();
                collider.findContacts(body, contacts);
                for( Contact<K, S> c : contacts ) {
                    driver.newContact(c);
                }
            }
            if( driver != null ) {
                driver.update(frameTime, step);
            }
            Vec3d f = body.getForces();
            boolean pushed = f.x != 0 || f.z != 0;
            integrate(body, step);
            if( collider != null && collider.resolve(body, previous) && !pushed ) {
                applyFriction(body, step);
            }
            body.updateTemperature();
        }
    }

    /** Slows the sideways sliding by friction * |gravity| per second, down to a stop. */
    protected void applyFriction( RigidBody<K, S> body, double step ) {
        Vec3d v = body.getLinearVelocity();
        double speed = Math.sqrt(v.x * v.x + v.z * v.z);
        double decel = friction * Math.abs(body.getLinearAcceleration().y) * step;
        double scale = speed <= decel ? 0 : (speed - decel) / speed;
        v.x *= scale;
        v.z *= scale;
    }

    protected void integrate( RigidBody<K, S> body, double step ) {
        Vec3d v = body.getLinearVelocity();
        Vec3d a = body.getLinearAcceleration();
        Vec3d f = body.getForces();
        double im = body.getInverseMass();
        v.x += (a.x + f.x * im) * step;
        v.y += (a.y + f.y * im) * step;
        v.z += (a.z + f.z * im) * step;
        double damp = Math.pow(Math.max(0, 1 - body.getLinearDamping()), step);
        v.x *= damp;
        v.y *= damp;
        v.z *= damp;
        f.set(0, 0, 0);

        previous.set(body.position);
        body.position.x += v.x * step;
        body.position.y += v.y * step;
        body.position.z += v.z * step;

        Vec3d w = body.getRotationalVelocity();
        double speed = Math.sqrt(w.x * w.x + w.y * w.y + w.z * w.z);
        if( speed > 1e-9 ) {
            Vec3d axis = new Vec3d(w.x / speed, w.y / speed, w.z / speed);
            Quatd delta = new Quatd().fromAngleAxis(speed * step, axis);
            body.orientation.set(delta.mult(body.orientation));
            double wdamp = Math.pow(Math.max(0, 1 - body.getAngularDamping()), step);
            w.x *= wdamp;
            w.y *= wdamp;
            w.z *= wdamp;
        }
    }
}
