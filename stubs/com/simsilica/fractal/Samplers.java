// Stand-in for com.simsilica.fractal.Samplers: static sampler combinators. Each result's
// toString names the operation and its inputs, so configurations hash stably.
package com.simsilica.fractal;

import com.simsilica.mathd.Vec3d;

public class Samplers {

    private Samplers() {
    }

    /** A sampler that evaluates f and describes itself as name[parts...]. */
    private static Sampler op( String name, Sampler f, Object... parts ) {
        return new Sampler() {
            @Override
            public double getSample( double x, double y, double z ) {
                return f.getSample(x, y, z);
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(name).append('[');
                for( int i = 0; i < parts.length; i++ ) {
                    sb.append(i > 0 ? ", " : "").append(parts[i]);
                }
                return sb.append(']').toString();
            }
        };
    }

    public static Sampler constant( double value ) {
        return op("Constant", (x, y, z) -> value, value);
    }

    /** The position dotted with the axis. */
    public static Sampler dot( Vec3d axis ) {
        double ax = axis.x, ay = axis.y, az = axis.z;
        return op("Dot", (x, y, z) -> x * ax + y * ay + z * az, ax, ay, az);
    }

    public static Sampler sin( Sampler s ) {
        return op("Sin", (x, y, z) -> Math.sin(s.getSample(x, y, z)), s);
    }

    public static Sampler add( Sampler a, Sampler b ) {
        return op("Add", (x, y, z) -> a.getSample(x, y, z) + b.getSample(x, y, z), a, b);
    }

    public static Sampler subtract( Sampler a, Sampler b ) {
        return op("Subtract", (x, y, z) -> a.getSample(x, y, z) - b.getSample(x, y, z), a, b);
    }

    public static Sampler mult( Sampler a, Sampler b ) {
        return op("Mult", (x, y, z) -> a.getSample(x, y, z) * b.getSample(x, y, z), a, b);
    }

    /** Multiplies the values by scale. */
    public static Sampler scale( Sampler s, double scale ) {
        return op("Scale", (x, y, z) -> s.getSample(x, y, z) * scale, s, scale);
    }

    /** Scales the input coordinates before sampling s. */
    public static Sampler resample( Sampler s, double xScale, double yScale, double zScale ) {
        return op("Resample", (x, y, z) -> s.getSample(x * xScale, y * yScale, z * zScale),
                  s, xScale, yScale, zScale);
    }

    public static Sampler clamp( Sampler s, double min, double max ) {
        return op("Clamp", (x, y, z) -> Math.max(min, Math.min(max, s.getSample(x, y, z))), s, min, max);
    }

    /** Folds values back into min..max as if reflected off the bounds (repeatedly when far out). */
    public static Sampler reflect( Sampler s, double min, double max ) {
        double range = max - min;
        return op("Reflect", (x, y, z) -> {
            double v = s.getSample(x, y, z);
            if( range <= 0 ) {
                return min;
            }
            double t = (v - min) % (2 * range);
            if( t < 0 ) {
                t += 2 * range;
            }
            return min + (t > range ? 2 * range - t : t);
        }, s, min, max);
    }
}
