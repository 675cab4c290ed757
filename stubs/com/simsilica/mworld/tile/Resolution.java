// Stand-in for the world engine's tile image resolution: samples per side of a tile image.
// High samples every world unit of the 1024x1024 tile.
package com.simsilica.mworld.tile;

public enum Resolution {
    High(1024);

    private final int samples;

    private Resolution( int samples ) {
        this.samples = samples;
    }

    /** Samples per image side; 1024 / getSamples() is the world units per sample. */
    public int getSamples() {
        return samples;
    }
}
