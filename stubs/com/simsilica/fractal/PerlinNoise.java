// Stand-in for com.simsilica.fractal.PerlinNoise: seeded 3D gradient noise (Perlin's improved
// noise with a permutation shuffled from the seed), output in -1..1.
package com.simsilica.fractal;

import java.util.Random;

public class PerlinNoise extends AbstractSampler {

    private final long seed;
    private final int[] perm = new int[512];

    public PerlinNoise( long seed ) {
        super(-1, 1);
        this.seed = seed;
        int[] p = new int[256];
        for( int i = 0; i < 256; i++ ) {
            p[i] = i;
        }
        Random rand = new Random(seed);
        for( int i = 255; i > 0; i-- ) {
            int j = rand.nextInt(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for( int i = 0; i < 512; i++ ) {
            perm[i] = p[i & 255];
        }
    }

    public long getSeed() {
        return seed;
    }

    private static double fade( double t ) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp( double t, double a, double b ) {
        return a + t * (b - a);
    }

    /** Dot product of (x,y,z) with one of 12 edge gradients picked by the hash. */
    private static double grad( int hash, double x, double y, double z ) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        int X = (int)(long)fx & 255, Y = (int)(long)fy & 255, Z = (int)(long)fz & 255;
        x -= fx;
        y -= fy;
        z -= fz;
        double u = fade(x), v = fade(y), w = fade(z);
        int a = perm[X] + Y, aa = perm[a] + Z, ab = perm[a + 1] + Z;
        int b = perm[X + 1] + Y, ba = perm[b] + Z, bb = perm[b + 1] + Z;
        double r = lerp(w, lerp(v, lerp(u, grad(perm[aa], x, y, z), grad(perm[ba], x - 1, y, z)),
                                   lerp(u, grad(perm[ab], x, y - 1, z), grad(perm[bb], x - 1, y - 1, z))),
                           lerp(v, lerp(u, grad(perm[aa + 1], x, y, z - 1), grad(perm[ba + 1], x - 1, y, z - 1)),
                                   lerp(u, grad(perm[ab + 1], x, y - 1, z - 1), grad(perm[bb + 1], x - 1, y - 1, z - 1))));
        return Math.max(-1, Math.min(1, r));
    }

    @Override
    public String toString() {
        return "PerlinNoise[seed=" + seed + "]";
    }
}
