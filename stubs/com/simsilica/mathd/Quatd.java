// Stand-in for com.simsilica.mathd.Quatd: a double quaternion for rotations (Hamilton product,
// vector rotation, Euler angles with yaw about +Y, slerp). Public non-final fields and a no-arg
// constructor (identity) so jME's serializer can fill it.
package com.simsilica.mathd;

import java.util.Objects;

public class Quatd implements Cloneable {

    public double x;
    public double y;
    public double z;
    public double w = 1;

    public Quatd() {
    }

    public Quatd( double x, double y, double z, double w ) {
        set(x, y, z, w);
    }

    public Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    public Quatd fromAngleAxis( double angle, Vec3d axis ) {
        double len = axis.length();
        if( len == 0 ) {
            return set(0, 0, 0, 1);
        }
        double s = Math.sin(angle * 0.5) / len;
        return set(axis.x * s, axis.y * s, axis.z * s, Math.cos(angle * 0.5));
    }

    /**
     *  Sets this from Euler angles in radians about x (pitch), y (yaw) and z (roll).
     *  The rotation is yaw * roll * pitch: pitch is applied first, yaw last.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        Quatd qx = new Quatd().fromAngleAxis(xAngle, Vec3d.UNIT_X);
        Quatd qy = new Quatd().fromAngleAxis(yAngle, Vec3d.UNIT_Y);
        Quatd qz = new Quatd().fromAngleAxis(zAngle, Vec3d.UNIT_Z);
        return set(qy.mult(qz).multLocal(qx));
    }

    public Quatd fromAngles( double[] angles ) {
        return fromAngles(angles[0], angles[1], angles[2]);
    }

    /**
     *  The inverse of fromAngles(): fills store (or a new array) with [x, y, z] angles,
     *  index 1 being the yaw about +Y.
     */
    public double[] toAngles( double[] store ) {
        if( store == null ) {
            store = new double[3];
        }
        double n = x * x + y * y + z * z + w * w;
        double s = n == 0 ? 0 : 2 / n;
        double m00 = 1 - s * (y * y + z * z), m02 = s * (x * z + y * w);
        double m10 = s * (x * y + z * w), m11 = 1 - s * (x * x + z * z), m12 = s * (y * z - x * w);
        double m20 = s * (x * z - y * w), m22 = 1 - s * (x * x + y * y);
        store[2] = Math.asin(Math.max(-1, Math.min(1, m10)));
        if( Math.abs(m10) < 0.999999 ) {
            store[0] = Math.atan2(-m12, m11);
            store[1] = Math.atan2(-m20, m00);
        } else {
            // Gimbal lock: pitch and yaw share an axis, so put it all in yaw
            store[0] = 0;
            store[1] = Math.atan2(m02, m22);
        }
        return store;
    }

    /** Returns this * q: q's rotation is applied first, then this one. */
    public Quatd mult( Quatd q ) {
        return clone().multLocal(q);
    }

    public Quatd multLocal( Quatd q ) {
        return set(w * q.x + x * q.w + y * q.z - z * q.y,
                   w * q.y - x * q.z + y * q.w + z * q.x,
                   w * q.z + x * q.y - y * q.x + z * q.w,
                   w * q.w - x * q.x - y * q.y - z * q.z);
    }

    /** Returns v rotated by this quaternion as a new vector. */
    public Vec3d mult( Vec3d v ) {
        return mult(v, new Vec3d());
    }

    /** Rotates v into store (which may be v itself) and returns store. */
    public Vec3d mult( Vec3d v, Vec3d store ) {
        if( store == null ) {
            store = new Vec3d();
        }
        // v' = v + 2w(u x v) + 2u x (u x v)
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return store.set(v.x + w * tx + (y * tz - z * ty),
                         v.y + w * ty + (z * tx - x * tz),
                         v.z + w * tz + (x * ty - y * tx));
    }

    public double dot( Quatd q ) {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }

    public Quatd normalizeLocal() {
        double n = Math.sqrt(dot(this));
        return n == 0 ? set(0, 0, 0, 1) : set(x / n, y / n, z / n, w / n);
    }

    public Quatd inverse() {
        double n = dot(this);
        return n == 0 ? new Quatd() : new Quatd(-x / n, -y / n, -z / n, w / n);
    }

    /** Spherical interpolation from this (t = 0) to q (t = 1), along the shorter arc. */
    public Quatd slerp( Quatd q, double t ) {
        double d = dot(q);
        double sign = d < 0 ? -1 : 1;
        d *= sign;
        double a = 1 - t, b = t * sign;
        if( d < 0.9995 ) {
            double theta = Math.acos(d);
            double sin = Math.sin(theta);
            a = Math.sin((1 - t) * theta) / sin;
            b = Math.sin(t * theta) / sin * sign;
        }
        return new Quatd(a * x + b * q.x, a * y + b * q.y, a * z + b * q.z, a * w + b * q.w).normalizeLocal();
    }

    @Override
    public Quatd clone() {
        return new Quatd(x, y, z, w);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Quatd) ) {
            return false;
        }
        Quatd q = (Quatd)o;
        return Double.compare(x, q.x) == 0 && Double.compare(y, q.y) == 0
            && Double.compare(z, q.z) == 0 && Double.compare(w, q.w) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, w);
    }

    @Override
    public String toString() {
        return "Quatd[" + x + ", " + y + ", " + z + ", " + w + "]";
    }
}
