// Stand-in for com.simsilica.mathd.Vec3d: a mutable double 3D vector with the usual
// vector math. Public non-final fields and a no-arg constructor so jME's serializer and Gson
// can fill it.
package com.simsilica.mathd;

import java.util.Objects;

public class Vec3d implements Cloneable {

    public static final Vec3d UNIT_X = new Vec3d(1, 0, 0);
    public static final Vec3d UNIT_Y = new Vec3d(0, 1, 0);
    public static final Vec3d UNIT_Z = new Vec3d(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vec3d() {
    }

    public Vec3d( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3d( Vec3d v ) {
        this(v.x, v.y, v.z);
    }

    public double get( int i ) {
        switch( i ) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            default: throw new IndexOutOfBoundsException("Index:" + i);
        }
    }

    public Vec3d set( int i, double v ) {
        switch( i ) {
            case 0: x = v; break;
            case 1: y = v; break;
            case 2: z = v; break;
            default: throw new IndexOutOfBoundsException("Index:" + i);
        }
        return this;
    }

    public Vec3d set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3d set( Vec3d v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3d add( Vec3d v ) {
        return new Vec3d(x + v.x, y + v.y, z + v.z);
    }

    public Vec3d add( Vec3i v ) {
        return new Vec3d(x + v.x, y + v.y, z + v.z);
    }

    public Vec3d add( double x, double y, double z ) {
        return new Vec3d(this.x + x, this.y + y, this.z + z);
    }

    public Vec3d addLocal( Vec3d v ) {
        return addLocal(v.x, v.y, v.z);
    }

    public Vec3d addLocal( double x, double y, double z ) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Vec3d subtract( Vec3d v ) {
        return new Vec3d(x - v.x, y - v.y, z - v.z);
    }

    public Vec3d subtract( double x, double y, double z ) {
        return new Vec3d(this.x - x, this.y - y, this.z - z);
    }

    public Vec3d subtractLocal( Vec3d v ) {
        return subtractLocal(v.x, v.y, v.z);
    }

    public Vec3d subtractLocal( double x, double y, double z ) {
        return addLocal(-x, -y, -z);
    }

    public Vec3d mult( double s ) {
        return new Vec3d(x * s, y * s, z * s);
    }

    /** Component-wise product. */
    public Vec3d mult( Vec3d v ) {
        return new Vec3d(x * v.x, y * v.y, z * v.z);
    }

    public Vec3d multLocal( double s ) {
        x *= s;
        y *= s;
        z *= s;
        return this;
    }

    public Vec3d negate() {
        return new Vec3d(-x, -y, -z);
    }

    public double dot( Vec3d v ) {
        return dot(v.x, v.y, v.z);
    }

    public double dot( double x, double y, double z ) {
        return this.x * x + this.y * y + this.z * z;
    }

    public Vec3d cross( Vec3d v ) {
        return new Vec3d(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double lengthSq() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSq());
    }

    public double distanceSq( double x, double y, double z ) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceSq( Vec3d v ) {
        return distanceSq(v.x, v.y, v.z);
    }

    public double distance( Vec3d v ) {
        return Math.sqrt(distanceSq(v));
    }

    /** Returns a unit-length copy; a zero vector stays zero. */
    public Vec3d normalize() {
        return clone().normalizeLocal();
    }

    public Vec3d normalizeLocal() {
        double len = length();
        if( len != 0 ) {
            multLocal(1 / len);
        }
        return this;
    }

    /** Per-component floor, so 2.7 becomes 2 and -0.5 becomes -1. */
    public Vec3i floor() {
        return new Vec3i((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
    }

    @Override
    public Vec3d clone() {
        return new Vec3d(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3d) ) {
            return false;
        }
        Vec3d v = (Vec3d)o;
        return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0 && Double.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "Vec3d[" + x + ", " + y + ", " + z + "]";
    }
}
