// Stand-in for the world engine's point mapping hook: maps a raw cell and its block type to a
// point index (filling target when given), or null for no point.
package com.simsilica.mworld.tile.pc;

public interface PointIndexFunction {
    public PointIndex getPointIndex( int rawType, int type, PointIndex target );
}
