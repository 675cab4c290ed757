// Stand-in for com.simsilica.fractal.FractalSum: sums octaves of a base sampler, each at twice
// the frequency and half the amplitude of the one before, normalized back to the base's range.
package com.simsilica.fractal;

public class FractalSum implements Sampler {

    private Sampler base;
    private int iterations;

    public FractalSum( Sampler base ) {
        this(base, 4);
    }

    public FractalSum( Sampler base, int iterations ) {
        this.base = base;
        setFrequencyIterations(iterations);
    }

    /** How many octaves are summed, each doubling the frequency of the one before. */
    public void setFrequencyIterations( int iterations ) {
        if( iterations < 1 ) {
            throw new IllegalArgumentException("Iterations must be at least 1:" + iterations);
        }
        this.iterations = iterations;
    }

    public int getFrequencyIterations() {
        return iterations;
    }

    @Override
    public double getSample( double x, double y, double z ) {
        double sum = 0, total = 0, freq = 1, amp = 1;
        for( int i = 0; i < iterations; i++ ) {
            sum += base.getSample(x * freq, y * freq, z * freq) * amp;
            total += amp;
            freq *= 2;
            amp *= 0.5;
        }
        return sum / total;
    }

    @Override
    public String toString() {
        return "FractalSum[" + base + ", iterations=" + iterations + "]";
    }
}
