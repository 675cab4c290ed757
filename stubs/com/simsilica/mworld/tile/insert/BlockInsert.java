// Stand-in for the world engine's block insert: a BlockData placed with its minimum corner at
// a world location. Carve flags say where the insert's empty cells clear the world.
package com.simsilica.mworld.tile.insert;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockDataId;

public class BlockInsert {
    /** Every empty insert cell clears the world cell. */
    public static final int CARVE_ALL = 1;
    /** Empty insert cells at or above the ground level clear the world cell. */
    public static final int CARVE_ABOVE_GROUND = 2;

    private final Vec3i location;
    private final BlockDataId blockDataId;
    private final int carveFlags;
    private final int xSize, ySize, zSize;
    private final boolean aboveGround;
    private final int groundLevel;
    private final long sourceId;

    /**
     *  groundLevel is the insert-local y of its ground floor; sourceId is the id of whatever
     *  placed the insert, -1 for generated ones.
     */
    public BlockInsert( Vec3i location, BlockDataId blockDataId, int carveFlags, int xSize, int ySize,
                        int zSize, boolean aboveGround, int groundLevel, long sourceId ) {
        this.location = location;
        this.blockDataId = blockDataId;
        this.carveFlags = carveFlags;
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.aboveGround = aboveGround;
        this.groundLevel = groundLevel;
        this.sourceId = sourceId;
    }

    public Vec3i getLocation() {
        return location;
    }

    public BlockDataId getBlockDataId() {
        return blockDataId;
    }

    public int getCarveFlags() {
        return carveFlags;
    }

    public int getSizeX() {
        return xSize;
    }

    public int getSizeY() {
        return ySize;
    }

    public int getSizeZ() {
        return zSize;
    }

    public boolean isAboveGround() {
        return aboveGround;
    }

    public int getGroundLevel() {
        return groundLevel;
    }

    public long getSourceId() {
        return sourceId;
    }

    /** True when an empty insert cell at insert-local y clears the world cell. */
    public boolean carves( int y ) {
        return (carveFlags & CARVE_ALL) != 0 || ((carveFlags & CARVE_ABOVE_GROUND) != 0 && y >= groundLevel);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("location", location).add("blockDataId", blockDataId)
                .add("size", xSize + "x" + ySize + "x" + zSize).add("carveFlags", carveFlags).toString();
    }
}
