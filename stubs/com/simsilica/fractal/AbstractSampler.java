// Stand-in for com.simsilica.fractal.AbstractSampler: base for samplers that declare their output range.
package com.simsilica.fractal;

public abstract class AbstractSampler implements Sampler {

    private double min;
    private double max;

    protected AbstractSampler( double min, double max ) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + min + ", " + max + "]";
    }
}
