// Stand-in for com.simsilica.fractal.Sampler: a 3D scalar field. Implementations give a stable
// toString that describes their configuration, since world fractal hashes are built from it.
package com.simsilica.fractal;

@FunctionalInterface
public interface Sampler {
    public double getSample( double x, double y, double z );
}
