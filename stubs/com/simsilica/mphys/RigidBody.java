// Stand-in for mphys RigidBody: a dynamic body's state (pose, velocities, forces, mass,
// damping, control driver, sleep state) that PhysicsSpace steps.  position is the shape's
// origin in world space.
package com.simsilica.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.AaBBox;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockShape;

public class RigidBody<K, S> extends AbstractBody<K, S> {

    /** Below this temperature a body is sleepy; it sleeps after SLEEP_STEPS sleepy steps. */
    public static final double SLEEP_TEMPERATURE = 0.01;
    public static final int SLEEP_STEPS = 60;

    public S shape;
    public final Vec3d position = new Vec3d();
    public final Quatd orientation = new Quatd();

    private final Vec3d linearVelocity = new Vec3d();
    private final Vec3d rotationalVelocity = new Vec3d();
    private final Vec3d forces = new Vec3d();
    private final Vec3d linearAcceleration = new Vec3d();
    private double linearDamping = 0.05;
    private double angularDamping = 0.5;
    private double inverseMass;
    private ControlDriver<K, S> driver;
    private boolean awake = true;
    private double temperature = 1;
    private int sleepySteps;

    public RigidBody( K id, S shape, double mass, Vec3d gravity ) {
        super(id);
        this.shape = shape;
        setMass(mass);
        linearAcceleration.set(gravity);
    }

    public void setMass( double mass ) {
        this.inverseMass = mass > 0 ? 1.0 / mass : 0;
    }

    public double getInverseMass() {
        return inverseMass;
    }

    /** Replaces the body's shape. */
    public void morph( S newShape ) {
        this.shape = newShape;
        wakeUp(true);
    }

    public void setControlDriver( ControlDriver<K, S> driver ) {
        if( this.driver == driver ) {
            return;
        }
        if( this.driver != null ) {
            this.driver.terminate(this);
        }
        this.driver = driver;
        if( driver != null ) {
            driver.initialize(this);
        }
    }

    public ControlDriver<K, S> getControlDriver() {
        return driver;
    }

    public void wakeUp() {
        wakeUp(true);
    }

    /** Wakes the body; resetTemperature also restarts its countdown to sleep. */
    public void wakeUp( boolean resetTemperature ) {
        awake = true;
        if( resetTemperature ) {
            temperature = 1;
            sleepySteps = 0;
        }
    }

    public boolean isAwake() {
        return awake;
    }

    public boolean isSleepy() {
        return !awake || temperature < SLEEP_TEMPERATURE;
    }

    /** A smoothed measure of motion (squared speeds); low values let the body sleep. */
    public double getTemperature() {
        return temperature;
    }

    /** Called by the space after each step. */
    void updateTemperature() {
        double t = linearVelocity.x * linearVelocity.x + linearVelocity.y * linearVelocity.y
                 + linearVelocity.z * linearVelocity.z + rotationalVelocity.x * rotationalVelocity.x
                 + rotationalVelocity.y * rotationalVelocity.y + rotationalVelocity.z * rotationalVelocity.z;
        temperature = temperature * 0.8 + t * 0.2;
        if( temperature < SLEEP_TEMPERATURE && driver == null ) {
            if( ++sleepySteps >= SLEEP_STEPS ) {
                awake = false;
                linearVelocity.set(0, 0, 0);
                rotationalVelocity.set(0, 0, 0);
            }
        } else {
            sleepySteps = 0;
        }
    }

    /** The live velocity vector. */
    public Vec3d getLinearVelocity() {
        return linearVelocity;
    }

    public void setLinearVelocity( Vec3d v ) {
        linearVelocity.set(v);
        awake = true;
    }

    public Vec3d getRotationalVelocity() {
        return rotationalVelocity;
    }

    public void setRotationalVelocity( Vec3d v ) {
        rotationalVelocity.set(v);
    }

    /** The live force accumulator, cleared after every step. */
    public Vec3d getForces() {
        return forces;
    }

    public void addForce( Vec3d f ) {
        forces.x += f.x;
        forces.y += f.y;
        forces.z += f.z;
        awake = true;
    }

    /** Constant acceleration such as gravity; zero means none. */
    public Vec3d getLinearAcceleration() {
        return linearAcceleration;
    }

    public void setLinearAcceleration( Vec3d a ) {
        linearAcceleration.set(a);
    }

    public double getLinearDamping() {
        return linearDamping;
    }

    /** Fraction of the velocity lost per second. */
    public void setLinearDamping( double d ) {
        this.linearDamping = d;
    }

    public void setAngularDamping( double d ) {
        this.angularDamping = d;
    }

    public double getAngularDamping() {
        return angularDamping;
    }

    /** The world axis-aligned bounds of the shape at the body's pose. */
    public AaBBox getWorldBounds() {
        if( shape instanceof MBlockShape ) {
            return ((MBlockShape)shape).getWorldBounds(position, orientation);
        }
        return new AaBBox(position.clone(), position.clone());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id).add("position", position).add("orientation", orientation)
                .add("velocity", linearVelocity).add("awake", awake).add("shape", shape).toString();
    }
}
